/*
 * Fetches a JSON list of video categories, shows it in a list, and opens a videos list for the
 * tapped category. Each load runs in a LoadCatsList task: it parses categories into
 * catsItemsHelper on a worker thread, then on the UI thread copies them into catsItems, builds a
 * new adapter and sets the click handler. loadRunning is set in onPreExecute and cleared in
 * onPostExecute, and onResume checks it before starting a load. shareTitle and shareURL come from
 * the response's optional share block and decide whether the header button shares or reloads.
 */
package moscow.business.school;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import moscow.business.school.adapters.AdapterYoutubeCatsList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists video categories loaded from the URL in R.string.youtube_cats_list_url. A new load starts
 * on every onResume while none is running, and on the refresh button when no share link is known.
 */
public class ActivityYoutube extends BaseActivity {
	
	public String tag = "YoutubeCatsList";
	LinearLayout loadingLayout;
	ImageView refreshButton;
	private AdapterYoutubeCatsList adapterYCL;
	
	boolean firstLoading = true;
	boolean loadRunning = false;
	
	/**
	 * catsItems backs the adapter and changes only on the UI thread, while catsItemsHelper is
	 * filled by the worker thread, so the shown list never changes mid-parse.
	 */
	ArrayList<HashMap<String,String>> catsItems 		= new ArrayList<HashMap<String,String>>();
    ArrayList<HashMap<String,String>> catsItemsHelper 	= new ArrayList<HashMap<String,String>>();
	
	ListView youtubeCatsListLV;
	
	/**
	 * Keys of the optional share object in the response and of the title and url inside it.
	 */
	private String
		SHARE_PARAMS = "share_params",
		SHARE_TITLE = "title",
		SHARE_URL = "url";
	
	/**
	 * Set only when a response has a share object and never cleared, so once a load sets shareURL
	 * the header button shares for the rest of this activity's life.
	 */
	private String 
		shareTitle = null,
		shareURL = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
        setContentView(R.layout.activity_youtube);
        
        loadingLayout = (LinearLayout) findViewById(R.id.load_layout);
        // Looked up here because onResume and onPostExecute toggle its visibility.
        updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);
        refreshButton = (ImageView) findViewById(R.id.button_refresh);
        youtubeCatsListLV = (ListView) findViewById(R.id.youtube_cats_list);
        
        ((TextView) findViewById(R.id.activity_title)).setText(R.string.activity_youtube_cats_title);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Проверяем, чтоб напоминалка загрузилась из файла и проверяем параметры
		if(loadReminder().equals("hide")){
			updaterWrapper.setVisibility(View.GONE);
		}
		// A load started before the pause still fills the list and shows it
		if (loadRunning) {
			return;
		}

		LoadCatsList lcl = new LoadCatsList();
		lcl.execute(getResources().getString(R.string.youtube_cats_list_url));
	}
	
	/**
	 * The header button has two roles. Once a load has set shareURL it opens a share chooser,
	 * otherwise it reloads the list and sets the reminder back to "show". The retry button
	 * always reloads.
	 */
	public void refresh(View v){
		// The comparison is by reference, so the retry view inside loadingLayout always falls
		// through to a reload.
		if (v == refreshButton && shareURL != null) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle + " " + shareURL);
			startActivity(Intent.createChooser(sendIntent, getText(R.string.menu_share)));
		} else {
			saveReminder("show");
			LoadCatsList lcl = new LoadCatsList();
			lcl.execute(getResources().getString(R.string.youtube_cats_list_url));
		}
	}
	
	@Override
	public void back(View v){
		// Any view other than button_back is ignored.
		switch (v.getId()) {
			case R.id.button_back:
				finish();
			break;
		}
	}
	
	/**
	 * Takes the URL as its single parameter. The result is true only if the whole response parsed.
	 */
	class LoadCatsList extends AsyncTask<String, Boolean, Boolean> {
		
		private final static String YOUTUBE_CATEGORIES = "categories";
		private final static String YOUTUBE_CAT_ID = "category_id";
		private final static String YOUTUBE_CAT_IMAGE = "image";
		private final static String YOUTUBE_CAT_TITLE = "name";
		private final static String YOUTUBE_CAT_COUNT = "count_video";
		private final static String YOUTUBE_NOT_VIEW = "not_view";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refreshButton.setEnabled(false);
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
			loadingLayout.findViewById(R.id.try_reload).setVisibility(View.GONE);
			loadRunning = true;
			// Cleared on the UI thread before parsing starts. No second load starts while this
			// one runs, so nothing else adds to the list.
			catsItemsHelper.clear();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// A missing "api" or "categories" key throws here and fails the whole load.
				JSONObject mainJSObject = new JSONObject(Functions.getApiJsonString(ActivityYoutube.this, params[0]));
				initApiParams(mainJSObject.getJSONObject("api"));
				JSONArray categoriesJsonArray = mainJSObject.getJSONArray(YOUTUBE_CATEGORIES);
				for(int i=0; i<categoriesJsonArray.length(); i++) {
					JSONObject jsobject = categoriesJsonArray.getJSONObject(i); 
					HashMap<String,String> hm = new HashMap<String,String>();
			    	// getString throws when a key is absent, so one category lacking id, image,
			    	// name or count fails every category. not_view alone is optional.
			    	hm.put(YOUTUBE_CAT_ID,   	jsobject.getString(YOUTUBE_CAT_ID));
			    	hm.put(YOUTUBE_CAT_IMAGE, 	jsobject.getString(YOUTUBE_CAT_IMAGE));
			    	hm.put(YOUTUBE_CAT_TITLE, 	jsobject.getString(YOUTUBE_CAT_TITLE));
			    	hm.put(YOUTUBE_CAT_COUNT, 	jsobject.getString(YOUTUBE_CAT_COUNT));
			    	if (jsobject.has(YOUTUBE_NOT_VIEW))
			    		hm.put(YOUTUBE_NOT_VIEW, jsobject.getString(YOUTUBE_NOT_VIEW));
			    	catsItemsHelper.add(hm);
				}
			    // Once the share object exists, both fields become non-null even if title or url
			    // is absent, because optString returns a default instead of null.
			    if (mainJSObject.optJSONObject(SHARE_PARAMS) != null) {
				    shareTitle = mainJSObject.getJSONObject(SHARE_PARAMS).optString(SHARE_TITLE);
			    	shareURL = mainJSObject.getJSONObject(SHARE_PARAMS).optString(SHARE_URL);
			    }
			} catch (Exception je) { 
				Log.e("Exception", "Ошибка обработки JSON: "+ je.getMessage() +". Класс: ActivityYoutube, подкласс: LoadCatsList, метод: doInBackground. Описание используемых констант можно найти в классе LoadCatsList.");
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadRunning = false;
			// The list keeps its previous contents. The loading layout stays up, showing the retry
			// view in place of the progress bar.
			if(!result) {  
				refreshButton.setEnabled(true);
				loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
				loadingLayout.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
			} else {
				// Both branches show the button, and only the share branch changes its look. That
				// look is never reset, which matches shareURL never being cleared.
				if (shareURL != null) {
					refreshButton.setBackgroundResource(R.drawable.states_button_share);
					refreshButton.setVisibility(View.VISIBLE);
				} else {
					refreshButton.setVisibility(View.VISIBLE);
				}
				// объект Tracker для Google Analytics
                Tracker t = ((MBSApplication) getApplication()).getTracker();
             	// A screen view is sent after every successful load, and onResume starts one on
             	// each return to the screen.
             	t.setScreenName(trackerString);
             	t.send(new HitBuilders.ScreenViewBuilder().build());
             	
             	// The old items are dropped, then the new ones are copied in by reference.
             	catsItems.clear();
             	
             	for(int i=0; i<catsItemsHelper.size(); i++) {
             		catsItems.add(catsItemsHelper.get(i));
	    		}
	            
	            // A new adapter is built on each load rather than reusing the old one.
	            adapterYCL = new AdapterYoutubeCatsList(getApplicationContext(), catsItems);
	    		youtubeCatsListLV.setAdapter(adapterYCL);
	    		adapterYCL.notifyDataSetChanged();
	    		
	    		 
	            /* Категории видео */
	            youtubeCatsListLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(ActivityYoutube.this, ActivityYoutubeVideosList.class);
						// position indexes catsItems, which matches the adapter's list until the
						// next successful load replaces it.
						intent.putExtra("category_id", catsItems.get(position).get(YOUTUBE_CAT_ID).toString());
						startActivity(intent);
					}
		    	});
	            
	            // Проверяем, чтоб напоминалка загрузилась из файла и проверяем версии
	    		if(loadReminder().equals("show") && !checkApiVersion()){
	    			updaterWrapper.setVisibility(View.VISIBLE);
	    		}
	    		
	    		// The refresh button becomes usable again only after the list, click handler and
	    		// prompt are all in place.
	    		loadingLayout.setVisibility(View.GONE);
	    		refreshButton.setEnabled(true);
			}
		}
	}
}
