/*
 * Shows seminars in three tabs, all loaded from one JSON response whose URL comes from a string
 * resource. onCreate builds the tabs and starts a LoadSeminars task. The task clears the three
 * item lists and their layouts on the UI thread, then parses the response in the background into
 * lists of string maps, storing any share title and URL in fields. Back on the UI thread it
 * inflates one clickable row per item, or a placeholder row for an empty list. Each row opens
 * ActivitySeminarsSingle with the seminar's nid. The toolbar button reloads until a response
 * supplies share parameters, and shares the page after that.
 */
package moscow.business.school;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import moscow.business.school.adapters.StickyScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityInternationalSeminars extends BaseActivity {

	public String tag = "InternationalSeminarsList";
	LinearLayout loadingLayout;
	ImageView refreshButton;
	TabHost tabHost;
	LinearLayout seminarsOuterListLayout;
	LinearLayout seminarsMoscowListLayout;
	LinearLayout seminarsCorporateListLayout;
    StickyScrollView mainSSV;
	boolean firstLoading = true;
	/**
	 * Each list entry is a map keyed by the LoadSeminars key constants. Outer entries hold nid,
	 * title, date and city, Moscow entries hold nid, title and date, and corporate entries hold
	 * only nid and title. onPostExecute reads exactly these keys back when it builds the rows.
	 */
	ArrayList<HashMap<String, Object>> seminarsOuterItems = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> seminarsMoscowItems = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> seminarsCorporateItems = new ArrayList<HashMap<String, Object>>();

	private String SHARE_PARAMS = "share_params";
	private String SHARE_TITLE = "title";
	private String SHARE_URL = "url";
	
	/**
	 * Both stay null until a response contains share_params. Nothing shown resets them, so after
	 * one such response the button keeps sharing instead of reloading.
	 */
	private String shareTitle = null;
	private String shareURL = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.activity_seminars_international);
		
		updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);

		mainSSV = (StickyScrollView) findViewById(R.id.international_seminars_list_main_scrolview);
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
	    loadingLayout = (LinearLayout) findViewById(R.id.load_layout);

	    seminarsOuterListLayout = (LinearLayout) findViewById(R.id.int_seminars_outer);
	    seminarsMoscowListLayout = (LinearLayout) findViewById(R.id.int_seminars_moscow);
		seminarsCorporateListLayout = (LinearLayout) findViewById(R.id.int_seminars_corporate);

	    refreshButton = (ImageView) findViewById(R.id.button_refresh);
		((TextView) findViewById(R.id.activity_title)).setText(R.string.activity_international_seminars_title);

		// Hidden until the first successful load; onPostExecute makes it visible.
		refreshButton.setVisibility(View.GONE);
		
		LayoutInflater ltInflater = getLayoutInflater();
 		 
		// setup() is required before addTab when the TabHost is found by id rather than hosted by
		// a TabActivity.
		tabHost.setup();

		TabHost.TabSpec tabSpec;
		
 		// Each tab uses an inflated custom indicator view and one of the three list layouts as its
 		// content. The "tagN" strings only identify the tabs.
 		tabSpec = tabHost.newTabSpec("tag1");
 		View tab1 = ltInflater.inflate(R.layout.tab_item_int_seminars_outer, null);
 		tabSpec.setIndicator(tab1);
 		tabSpec.setContent(R.id.int_seminars_outer);
 		tabHost.addTab(tabSpec);

 		tabSpec = tabHost.newTabSpec("tag2");
 		View tab2 = ltInflater.inflate(R.layout.tab_item_int_seminars_moscow, null);
 		tabSpec.setIndicator(tab2);
 		tabSpec.setContent(R.id.int_seminars_moscow);
 		tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tag3");
        View tab3 = ltInflater.inflate(R.layout.tab_item_int_seminars_corporate, null);
        tabSpec.setIndicator(tab3);
        tabSpec.setContent(R.id.int_seminars_corporate);
        tabHost.addTab(tabSpec);

		
	    // All three tabs appear to share one scroll view, so each tab switch resets the scroll
	    // position.
	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
                mainSSV.smoothScrollTo(0, 0); //скролл наверх
			}
		});
		
    	LoadSeminars ls = new LoadSeminars();
	    ls.execute(getResources().getString(R.string.international_seminars_url));

	}
	
	/**
	 * If a share URL has arrived, the button shares it. With title "A" and URL "B", the subject is
	 * "A" and the text is "A B". Otherwise it starts a fresh load.
	 */
	public void refresh(View v) {
        if(shareURL != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle + " " + shareURL);
            startActivity(Intent.createChooser(shareIntent, getText(R.string.menu_share)));
        } else {
			// Storing "show" again lets onPostExecute display the updater banner after this reload
			// when checkApiVersion() fails.
			saveReminder("show");
			LoadSeminars ls = new LoadSeminars();
			ls.execute(getResources().getString(R.string.international_seminars_url));
        }

	}

	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

		// The banner stays hidden while the stored reminder is "hide".
		if (loadReminder().equals("hide")) {updaterWrapper.setVisibility(View.GONE);}
    }  
	
	/**
	 * Fetches and parses the seminars JSON from params[0]. Returns true only if every step of the
	 * parse succeeds. Any exception, whether from the network or from a missing or mistyped key,
	 * makes it return false.
	 */
	class LoadSeminars extends AsyncTask<String, Boolean, Boolean> {
		
		/**
		 * These names serve both as keys in the JSON and as keys in the item maps.
		 */
		private static final String NID = "nid";
		private static final String TITLE = "title";
		private static final String DATE = "date";
		private static final String CITY = "city";
        private static final String CATEGORY = "category";

		private static final String TABS = "tabs";		
		private static final String TAB_1 = "tab1";
		private static final String TAB_2 = "tab2";
		private static final String TAB_3 = "tab3";

		private static final String SEMINARS = "seminars";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Disabled until onPostExecute re-enables it, on both success and failure.
			refreshButton.setEnabled(false);

	    	loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
			loadingLayout.findViewById(R.id.try_reload).setVisibility(View.GONE);
			
			// The background parse appends to these lists, so they are emptied first; otherwise a
			// reload would duplicate every row.
			seminarsOuterItems.clear();
			seminarsMoscowItems.clear();
			seminarsCorporateItems.clear();
			
			seminarsOuterListLayout.removeAllViews();
			seminarsMoscowListLayout.removeAllViews();
			seminarsCorporateListLayout.removeAllViews();
			
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				
				JSONObject mainJSObject = new JSONObject(Functions.getApiJsonString(ActivityInternationalSeminars.this, params[0]));
				
				initApiParams(mainJSObject.getJSONObject("api"));

				// Each tab value is read as a string and parsed again into a JSONObject.
				JSONObject outerTabJsonObject = new JSONObject(mainJSObject.getJSONObject(TABS).getString(TAB_1));
				JSONObject moscowTabJsonObject = new JSONObject(mainJSObject.getJSONObject(TABS).getString(TAB_2));
				JSONObject corporateTabJsonObject = new JSONObject(mainJSObject.getJSONObject(TABS).getString(TAB_3));

                JSONObject jsobject;
				// In the outer and Moscow tabs, seminars is an object of objects.
				// toJSONArray(names()) turns its values into an array. For an empty object names()
				// is null and the result is null, which the loop condition checks, leaving the
				// list empty. For example, {"a":{..},"b":{..}} yields two items.
				JSONArray seminarsOuterJsonArray = outerTabJsonObject.getJSONObject(SEMINARS)
                                .toJSONArray(outerTabJsonObject.getJSONObject(SEMINARS).names());
				
		    	for (int i = 0; seminarsOuterJsonArray != null && i <  seminarsOuterJsonArray.length(); i++) {
		    		jsobject = seminarsOuterJsonArray.getJSONObject(i);
		    		
	       	     	HashMap<String, Object> hm = new HashMap<String, Object>();
	       	     	// get() throws when a key is missing, which aborts the whole load rather than
	       	     	// skipping the item. toString() stores numbers and strings alike as text.
	       	     	hm.put(NID, jsobject.get(NID).toString());
	       	     	hm.put(TITLE, jsobject.get(TITLE).toString());
	       	     	hm.put(DATE, jsobject.get(DATE).toString());
	       	     	hm.put(CITY, jsobject.get(CITY).toString());
	       	     	seminarsOuterItems.add(hm);
		    		
		    	}
		    	
		    	JSONArray seminarsMoscowJsonArray = moscowTabJsonObject.getJSONObject(SEMINARS)
                                .toJSONArray(moscowTabJsonObject.getJSONObject(SEMINARS).names());
				
				for (int i = 0; seminarsMoscowJsonArray != null && i <  seminarsMoscowJsonArray.length(); i++) {
					jsobject = seminarsMoscowJsonArray.getJSONObject(i);

					HashMap<String, Object> hm = new HashMap<String, Object>();
					hm.put(NID, jsobject.get(NID).toString());
					hm.put(TITLE, jsobject.get(TITLE).toString());
					hm.put(DATE, jsobject.get(DATE).toString());
					seminarsMoscowItems.add(hm);
					
				}

                // The corporate tab's seminars is already a JSON array, so it needs no names
                // conversion. If it is absent or not an array, the load fails.
                JSONArray seminarsCorporateJsonArray = corporateTabJsonObject.getJSONArray(SEMINARS);

                for (int i = 0; i <  seminarsCorporateJsonArray.length(); i++) {
                    jsobject = seminarsCorporateJsonArray.getJSONObject(i);

                    HashMap<String, Object> hm = new HashMap<String, Object>();
                    hm.put(NID, jsobject.get(NID).toString());
                    hm.put(TITLE, jsobject.get(TITLE).toString());
                    seminarsCorporateItems.add(hm);

                }
				
				// optJSONObject returns null when share_params is absent or not an object, and the
				// previous share values are then kept. optString yields an empty string for a
				// missing key, so shareURL can become non-null yet empty.
				if (mainJSObject.optJSONObject(SHARE_PARAMS) != null) {
					shareTitle = mainJSObject.getJSONObject(SHARE_PARAMS).optString(SHARE_TITLE);
					shareURL = mainJSObject.getJSONObject(SHARE_PARAMS).optString(SHARE_URL);
				}

				
			} catch (Exception je) {
				Log.e("Exception", "Ошибка обработки JSON: " + je.getMessage() +
						". Класс: ActivitySeminarsList, подкласс: LoadSeminars, метод: doInBackground." +
						" Описание используемых констант можно найти в классе LoadSeminars.");
				return false;
			}
			
			return true;
			
		}		
		
		@Override
	    protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// On failure the overlay stays up, with the progress bar swapped for the retry view.
			// The lists are not rendered, and they stay empty because onPreExecute cleared them.
			if (!result) {
				
	    		refreshButton.setEnabled(true);
				loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
				loadingLayout.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
				
			} else {
				
		        // Both branches make the button visible. Only the share case swaps its background
		        // to the share drawable.
		        if(shareURL != null) {
		        	refreshButton.setBackgroundResource(R.drawable.states_button_share);
		        	refreshButton.setVisibility(View.VISIBLE);
		        } else {
		        	refreshButton.setVisibility(View.VISIBLE);
		        }
				

				// One screen-view hit is sent for each successful load, named by the inherited
				// trackerString.
				Tracker t = ((MBSApplication) getApplication()).getTracker();
				t.setScreenName(trackerString);
				t.send(new HitBuilders.ScreenViewBuilder().build());

				
				LayoutInflater ltInflater = getLayoutInflater();
				View seminarItem;

		    	for (int i = 0; i <  seminarsOuterItems.size(); i++) {
		    		// Outer rows use the layout with title, city and date fields. Html.fromHtml
		    		// renders any markup or entities in the server text.
		    		seminarItem = ltInflater.inflate(R.layout.list_item_seminars_list_2, seminarsOuterListLayout, false);
		    		// The nid is kept as the view's tag so that the click listener can read the
		    		// tapped seminar from its View argument.
		    		seminarItem.setTag(seminarsOuterItems.get(i).get(NID).toString());

		    		((TextView) seminarItem.findViewById(R.id.seminar_title)).setText(Html.fromHtml(seminarsOuterItems.get(i).get(TITLE).toString()));
		    		((TextView) seminarItem.findViewById(R.id.seminar_city)).setText(Html.fromHtml(seminarsOuterItems.get(i).get(CITY).toString()));
		    		((TextView) seminarItem.findViewById(R.id.seminar_date)).setText(Html.fromHtml(seminarsOuterItems.get(i).get(DATE).toString()));
		    		
		    		seminarItem.setClickable(true);
		    		seminarItem.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {

				    		Intent intent = new Intent(ActivityInternationalSeminars.this, ActivitySeminarsSingle.class);
				    		intent.putExtra("seminar_nid", v.getTag().toString());
				    		startActivity(intent);
							
						}
					});
		    		
		    		
		    		
		    		seminarsOuterListLayout.addView(seminarItem);
		    	}

		    	// An empty list gets a single centred message row, with every field except the
		    	// title hidden.
		    	if (seminarsOuterItems.size() == 0) {

		    		seminarItem = ltInflater.inflate(R.layout.list_item_seminars_list, seminarsOuterListLayout, false);
		    		((TextView) seminarItem.findViewById(R.id.seminar_title)).setText(R.string.activity_seminars_list_no_seminars_date);
		    		((TextView) seminarItem.findViewById(R.id.seminar_title)).setGravity(Gravity.CENTER_HORIZONTAL);
		    		seminarItem.findViewById(R.id.seminar_city).setVisibility(View.GONE);
		    		seminarItem.findViewById(R.id.seminar_date).setVisibility(View.GONE);
		    		seminarItem.findViewById(R.id.imageView2).setVisibility(View.GONE);
		    		seminarsOuterListLayout.addView(seminarItem);

		    	}
				
		    	for (int i = 0; i <  seminarsMoscowItems.size(); i++) {
		    		// Moscow rows use the other list item layout, which has no city field filled
		    		// here.
		    		seminarItem = ltInflater.inflate(R.layout.list_item_seminars_list, seminarsMoscowListLayout, false);
		    		seminarItem.setTag(seminarsMoscowItems.get(i).get(NID).toString());
		    		

		    		((TextView) seminarItem.findViewById(R.id.seminar_title)).setText(Html.fromHtml(seminarsMoscowItems.get(i).get(TITLE).toString()));
		    		((TextView) seminarItem.findViewById(R.id.seminar_date)).setText(Html.fromHtml(seminarsMoscowItems.get(i).get(DATE).toString()));
		    		
		    		seminarItem.setClickable(true);
		    		seminarItem.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {

				    		Intent intent = new Intent(ActivityInternationalSeminars.this, ActivitySeminarsSingle.class);
				    		intent.putExtra("seminar_nid", v.getTag().toString());
				    		startActivity(intent);
							
						}
					});
		    		
		    		
		    		
		    		seminarsMoscowListLayout.addView(seminarItem);
		    	}

				if (seminarsMoscowItems.size() == 0) {
					
		    		// Only date and the image are hidden here; this layout's city view is not
		    		// touched.
		    		seminarItem = ltInflater.inflate(R.layout.list_item_seminars_list, seminarsMoscowListLayout, false);
		    		((TextView) seminarItem.findViewById(R.id.seminar_title)).setText(R.string.activity_seminars_list_no_seminars_date);
		    		((TextView) seminarItem.findViewById(R.id.seminar_title)).setGravity(Gravity.CENTER_HORIZONTAL);
		    		seminarItem.findViewById(R.id.seminar_date).setVisibility(View.GONE);
		    		seminarItem.findViewById(R.id.imageView2).setVisibility(View.GONE);
		    		seminarsMoscowListLayout.addView(seminarItem);

				}

                for (int i = 0; i <  seminarsCorporateItems.size(); i++) {
                    // Corporate rows reuse the three-field layout but hide city and date, since
                    // only a title is parsed.
                    seminarItem = ltInflater.inflate(R.layout.list_item_seminars_list_2, seminarsCorporateListLayout, false);
                    seminarItem.setTag(seminarsCorporateItems.get(i).get(NID).toString());

                    ((TextView) seminarItem.findViewById(R.id.seminar_title)).setText(Html.fromHtml(seminarsCorporateItems.get(i).get(TITLE).toString()));

                    seminarItem.findViewById(R.id.seminar_city).setVisibility(View.GONE);
                    seminarItem.findViewById(R.id.seminar_date).setVisibility(View.GONE);


                    seminarItem.setClickable(true);
                    seminarItem.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(ActivityInternationalSeminars.this, ActivitySeminarsSingle.class);
                            intent.putExtra("seminar_nid", v.getTag().toString());
                            startActivity(intent);

                        }
                    });



                    seminarsCorporateListLayout.addView(seminarItem);
                }

                if (seminarsCorporateItems.size() == 0) {

                    seminarItem = ltInflater.inflate(R.layout.list_item_seminars_list_2, seminarsCorporateListLayout, false);
                    ((TextView) seminarItem.findViewById(R.id.seminar_title)).setText(R.string.activity_seminars_list_no_seminars_date);
                    ((TextView) seminarItem.findViewById(R.id.seminar_title)).setGravity(Gravity.CENTER_HORIZONTAL);
                    seminarItem.findViewById(R.id.seminar_city).setVisibility(View.GONE);
                    seminarItem.findViewById(R.id.seminar_date).setVisibility(View.GONE);
                    seminarItem.findViewById(R.id.imageView2).setVisibility(View.GONE);
                    seminarsCorporateListLayout.addView(seminarItem);

                }

				// The updater banner appears only when the stored reminder is "show" and
				// checkApiVersion() returns false.
				if (loadReminder().equals("show") && !checkApiVersion()) {updaterWrapper.setVisibility(View.VISIBLE);}

	    		// The loading overlay is hidden and the button re-enabled only after all three
	    		// lists have been built.
	    		loadingLayout.setVisibility(View.GONE);
	    		refreshButton.setEnabled(true);			
				
				
			}
			
	    }
	}
	
}
