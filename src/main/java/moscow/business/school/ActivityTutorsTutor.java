/*
 * Shows one tutor's profile. onCreate reads the tutor id (and optionally a seminar id) from the
 * launching intent, builds an about tab and a schedule tab, and starts AsyncLoading with the tutor
 * URL. AsyncLoading parses the JSON response on a background thread into the activity's tutor
 * fields, scheduleList and share fields; onPostExecute then fills the name, teaser, photo, HTML
 * body and one row per seminar. The refresh button depends on that state: once a share URL has
 * been loaded it shares the page, otherwise it reloads.
 */
package moscow.business.school;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.yandex.metrica.Counter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import moscow.business.school.adapters.StickyScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityTutorsTutor extends BaseActivity {
	
	/**
	 * Tutor id from the "tutorId" extra; it is put into the load URL, the order-form URL and every
	 * tab analytics name, and a missing extra makes each of them contain "null".
	 */
	String gettedTutor;
	/**
	 * Stays null unless the intent carries "seminar_nid"; openTutorForm uses it to choose which
	 * order-form URL to build.
	 */
	protected String gettedTutorSeminar = null;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	TabHost tabHost;
	
	/**
	 * JSON keys of the optional share block in the API response; whether SHARE_URL is present
	 * decides what the refresh button does.
	 */
	private String SHARE_PARAMS = "share_params";
	private String SHARE_TITLE = "title";
	private String SHARE_URL = "url";
	
	/**
	 * Set only by a successful load that finds share_params; while shareURL is null, refresh
	 * reloads instead of sharing.
	 */
	private String shareTitle = null;
	private String shareURL = null;

	
	StickyScrollView mainSSV;
	TextView singleTutorName;
	TextView singleTutorTeaser;
	ImageView singleTutorImage;
	WebView singleTutorArticle;
	
	ImageView refreshButton;
	Button tutorAskButton;
	
	LinearLayout scheduleLayout;
			
    /**
     * Written by doInBackground and read by onPostExecute, which the task runs afterwards on the
     * UI thread.
     */
    String tutorTitle;
    String tutorTeaser;
    String tutorImage;
    String tutorBody;
    
    boolean firstLoading = true;
    
    /**
     * One map per seminar, keyed by the SEMINAR_* names with string values; cleared in
     * onPreExecute and filled in doInBackground, so each load starts from an empty list.
     */
    ArrayList<HashMap<String, Object>> scheduleList = new ArrayList<HashMap<String, Object>>();
    
    @Override
    public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            getWindow().setFormat(PixelFormat.RGBA_8888);
            setContentView(R.layout.activity_tutors_tutor);
            
            Intent intent = getIntent();
            gettedTutor = intent.getStringExtra("tutorId");
            if(intent.hasExtra("seminar_nid"))
            	gettedTutorSeminar = intent.getStringExtra("seminar_nid");
            
            this.loadingLayout = (LinearLayout) findViewById(R.id.load_layout);
            this.mainSSV = (StickyScrollView) findViewById(R.id.tutors_single_main_scrolview);
            this.singleTutorImage = (ImageView) findViewById(R.id.tutors_single_image);
            this.singleTutorName = (TextView) findViewById(R.id.tutors_single_name);
            this.singleTutorTeaser = (TextView) findViewById(R.id.tutors_single_teaser);
            this.singleTutorArticle = (WebView) findViewById(R.id.tutors_single_body);
            this.refreshButton = (ImageView) findViewById(R.id.button_refresh);
            this.scheduleLayout = (LinearLayout) findViewById(R.id.schedule_tab);
            this.tutorAskButton = (Button) findViewById(R.id.button_ask_tutor);
            this.tabHost = (TabHost) findViewById(android.R.id.tabhost);
            this.updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);
            
            TextView activityTitle = (TextView) findViewById(R.id.activity_title);
            activityTitle.setText(R.string.tutors_single_title);
                        
            // Hidden until a load succeeds, so neither reload nor share can be tapped before there
            // is content; onPostExecute shows it.
            this.refreshButton.setVisibility(View.GONE);
            
            imageLoader = ImageLoader.getInstance();
        	imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        	// The person icon is shown while loading, on failure and for an empty image URL;
        	// loaded photos are cached in memory and on disk.
        	options = new DisplayImageOptions.Builder()
        	    .showImageOnFail(R.drawable.ic_action_person)
        		.showImageForEmptyUri(R.drawable.ic_action_person)
        		.showImageOnLoading(R.drawable.ic_action_person)
        		.cacheInMemory(true)
        		.cacheOnDisk(true)
        		.build();
                  
            /* TABS INIT */
            
            LayoutInflater ltInflater = getLayoutInflater();
            
            // setup() must come before addTab because this TabHost is looked up by id rather than
            // provided by a TabActivity.
            this.tabHost.setup();
            
            // The tab ids "about" and "schedule" are the tabId values that later appear in
            // analytics names.
            TabSpec tabSpec = this.tabHost.newTabSpec("about");
            View tab1 = ltInflater.inflate(R.layout.tab_item_tutor_info,null);
            tabSpec.setIndicator(tab1);
            tabSpec.setContent(R.id.info_tab);
            this.tabHost.addTab(tabSpec);
            
            tabSpec = this.tabHost.newTabSpec("schedule");
            View tab2 = ltInflater.inflate(R.layout.tab_item_tutor_schedule,null);
            tabSpec.setIndicator(tab2);
            tabSpec.setContent(R.id.schedule_tab);
            this.tabHost.addTab(tabSpec);
            
            
            this.tabHost.setOnTabChangedListener(new OnTabChangeListener()
	        {
	              public void onTabChanged(String tabId)
	              {
    				// Scrolls back to the top so the newly selected tab is seen from its start.
    				mainSSV.smoothScrollTo(0, 0);
	            	  
    				Tracker t = ((MBSApplication) ActivityTutorsTutor.this.getApplication()).getTracker();
	            	// For tutor id 15 on the second tab the name is "tutor/15/schedule"; the same
	            	// string is sent to Google Analytics, Yandex Metrica and MobileAppTracker.
	            	t.setScreenName("tutor/" + gettedTutor + "/" + tabId);
	            	t.send(new HitBuilders.ScreenViewBuilder().build());
	            	
	            	Counter.sharedInstance().reportEvent("tutor/" + gettedTutor + "/" + tabId);
	            	
	            	// - BEGIN - cpa
	            	MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
	            	mobileAppTracker.setEventAttribute1("tutor/" + gettedTutor + "/" + tabId);

	            	// Track all traffic from other referral sources
	            	mobileAppTracker.setInstallReferrer(mobileAppTracker.getInstallReferrer());

	            	
					List<MATEventItem> eventItems = new ArrayList<MATEventItem>();
                	// One event item carrying only the page name, with every other field left
                	// null.
                	MATEventItem eventItem = new MATEventItem("tutor/" + gettedTutor + "/" + tabId, null, null, null, null, null);
                    eventItems.add(eventItem);
				
                	// Reported as a "View Page" action with revenue 1.0 in "rub" and the tracker's
                	// own reference id.
                	mobileAppTracker.measureAction("View Page", eventItems, 1.0, "rub", mobileAppTracker.getRefId());
                	// - END - cpa
	              }  
	        });
            
        	/* tutors single */
			this.singleTutorArticle.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			// With caching off, resources that the body references are fetched from the network
			// instead of a cache.
			this.singleTutorArticle.getSettings().setAppCacheEnabled(false);
        	// Every link in the body leaves this WebView: target=_blank and mail or phone links
        	// open an external viewer and any other link opens ActivityWeb, and returning true
        	// keeps the page from navigating.
        	this.singleTutorArticle.setWebViewClient(new WebViewClient() {
        		   @Override
        		   public boolean shouldOverrideUrlLoading(WebView view, String url) {					
						Uri uri = Uri.parse(url);
						
						// Only an opaque (mail or phone) link or the exact value "_blank" goes
						// outside; any other target, or none, goes to ActivityWeb.
						if(uri.isOpaque() || uri.getQueryParameter("target") != null) {
							// isOpaque is tested first in both conditions because
							// getQueryParameter throws UnsupportedOperationException on an opaque
							// URI, and the short-circuit stops it from being reached.
							if(uri.isOpaque() || uri.getQueryParameter("target").equals("_blank")) {							       
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							} else {
								Intent intent = new Intent(ActivityTutorsTutor.this, ActivityWeb.class);
								
								intent.putExtra("activity_param", url);
								startActivity(intent);
							}
						} else {
							Intent intent = new Intent(ActivityTutorsTutor.this, ActivityWeb.class);
							
							intent.putExtra("activity_param", url);
							startActivity(intent);
						}
						
						return true;
        		   }
        	});
            
            AsyncLoading mainLoading = new AsyncLoading();
            // Loading starts at once; String.format puts the tutor id into the tutors_single_url
            // resource to form the request URL.
            mainLoading.execute(String.format(getApplicationContext().getString(R.string.tutors_single_url), gettedTutor));
    }
    
    /**
     * Opens ActivityFormapi with a form URL built from string resources: when a seminar id came
     * with the intent both ids are filled in, otherwise only the tutor id.
     */
    public void openTutorForm(View v) {
		Intent intent = new Intent(getApplicationContext(), ActivityFormapi.class);
		String str = null;
		if(gettedTutorSeminar != null)
			str = getResources().getString(R.string.seminar_order_tutor_withseminar, gettedTutor, gettedTutorSeminar);
		else
			str = getResources().getString(R.string.seminar_order_tutor, gettedTutor);
		
    	intent.putExtra("url", str);
        startActivity(intent);
    }
    
    @Override
    public void back(View v) {
    	
    	// Only the back button finishes the activity; any other view passed in does nothing.
    	switch(v.getId()) {
    		case R.id.button_back: finish(); break;
        }  	
    }
    
    /**
     * The same button does two jobs, decided by shareURL: after a load that returned a share URL
     * it opens a share chooser whose text is the title, a space and the URL; otherwise it retries
     * the load.
     */
    public void refresh(View v) {
    	if(shareURL != null) {
    		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
    		sharingIntent.setType("text/plain");
    		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareTitle);
    		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle + " " + shareURL);
    		startActivity(Intent.createChooser(sharingIntent, getText(R.string.menu_share)));
    	} else {
            // Storing "show" before reloading lets the new load display the update banner again if
            // checkApiVersion returns false.
            saveReminder("show");
    		AsyncLoading mainLoading = new AsyncLoading();
            mainLoading.execute(String.format(getApplicationContext().getString(R.string.tutors_single_url), gettedTutor));
    	}
    }
    
    @Override
    protected void onDestroy() {	
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
            super.onResume();
            // A stored "hide" keeps the update banner off each time the activity returns to the
            // foreground.
            if(loadReminder().equals("hide")) {
            	updaterWrapper.setVisibility(View.GONE);
            }
    }
        
    
    /**
     * Loads one tutor page in three steps: onPreExecute resets the UI and list on the UI thread,
     * doInBackground fetches and parses off it, onPostExecute renders or offers a retry. An
     * AsyncTask runs only once, so onCreate and refresh each create a new instance.
     */
    class AsyncLoading extends AsyncTask<String, Boolean, Boolean> {
    		
            /**
             * Keys read inside the "tutor" object of the response.
             */
            private final String TUTOR = "tutor";
            private final String TUTOR_TID = "nid";
            private final String TUTOR_TITLE = "title";
            private final String TUTOR_IMAGE = "image";
            private final String TUTOR_TEASER = "teaser";
            private final String TUTOR_BODY = "body";
            private final String TUTOR_SCHEDULE = "schedule";
            
            /**
             * Keys of each element of the "seminars" array; the same names serve as the keys of
             * the maps stored in scheduleList.
             */
            private final String SEMINARS_ARRAY = "seminars";
            private final String SEMINAR_ID = "nid";
            private final String SEMINAR_TITLE = "title";
            private final String SEMINAR_DATE_START = "nearest_date_start";
            private final String SEMINAR_DATE_END = "nearest_date_end";
            private final String SEMINAR_LOCATION = "location";
           
           AsyncLoading(){
                  super();
           }
           
           @Override
           protected void onPreExecute() {
                  super.onPreExecute();
                  
        		  // Disabled so a second tap cannot start an overlapping load while this one runs.
        		  refreshButton.setEnabled(false);
                  
          		  loadingLayout.setVisibility(View.VISIBLE);
          		  loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
          		  loadingLayout.findViewById(R.id.try_reload).setVisibility(View.GONE); 
          		  // Clearing here, before doInBackground starts adding, keeps a reload from
          		  // appending to the previous seminars and rows.
          		  scheduleList.clear();
          		  scheduleLayout.removeAllViews();
           }
           
            @Override
            protected Boolean doInBackground(String... params) {
            		try {
                		// Any exception from here on, whether the fetch, malformed JSON or a
                		// missing key, makes the task return false; fields assigned before the
                		// failure keep their new values but are not rendered.
                		JSONObject mainJsobj = new JSONObject(Functions.getApiJsonString(ActivityTutorsTutor.this, params[0]));
                       
                 		// A response without an "api" object fails the whole load.
                 		initApiParams(mainJsobj.getJSONObject("api"));
                 		
                 		// The "tutor" value is read as a string and parsed again, so it must hold
                 		// a JSON object; "seminars" below is handled the same way and must hold an
                 		// array.
                 		JSONObject jsobj = new JSONObject(mainJsobj.getString(TUTOR));
                        
                    	tutorTitle = jsobj.getString(TUTOR_TITLE);
                    	tutorTeaser = jsobj.getString(TUTOR_TEASER);
                    	tutorImage = jsobj.getString(TUTOR_IMAGE);
                    	tutorBody = jsobj.getString(TUTOR_BODY);
                        
                    	// An empty array leaves scheduleList empty, which onPostExecute turns into
                    	// the no-schedule row.
                    	JSONArray jsarr = new JSONArray(jsobj.getString(SEMINARS_ARRAY));          
                            
                            for (int i = 0; i < jsarr.length(); i++) {
                                JSONObject jsobject = jsarr.getJSONObject(i);
                                HashMap<String, Object> hm = new HashMap<String, Object>();
                                
                                // Each value is stored as a string; a seminar lacking any of these
                                // five keys throws and fails the whole load, not just that row.
                                hm.put(SEMINAR_ID, jsobject.get(SEMINAR_ID).toString());
                                hm.put(SEMINAR_TITLE, jsobject.get(SEMINAR_TITLE).toString());
                                hm.put(SEMINAR_LOCATION, jsobject.get(SEMINAR_LOCATION).toString());
                                hm.put(SEMINAR_DATE_START, jsobject.get(SEMINAR_DATE_START).toString());
                                hm.put(SEMINAR_DATE_END, jsobject.get(SEMINAR_DATE_END).toString());                              

                                scheduleList.add(hm);
                            }
                            
                            // optString with a null fallback keeps shareURL null when the url key
                            // is absent, so refresh stays a reload; a missing title becomes an
                            // empty string.
                            if(mainJsobj.optJSONObject(SHARE_PARAMS) != null) {
                                shareTitle = mainJsobj.getJSONObject(SHARE_PARAMS).optString(SHARE_TITLE);
                                shareURL = mainJsobj.getJSONObject(SHARE_PARAMS).optString(SHARE_URL, null);
                            }
                       
            		} catch (Exception e) {
            			return false;
                    }
            	
                 return true;
            }
           
           @Override
           protected void onPostExecute(Boolean result) {
                  super.onPostExecute(result);
                  // On failure the loading layout stays visible with its progress bar swapped for
                  // the retry view, and the re-enabled button lets refresh try again.
                  if(!result) {
                		refreshButton.setEnabled(true);
                  		loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
                  		loadingLayout.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
                  } else {
                	  
                	// Both branches show the button; only a loaded share URL swaps its image for
                	// the share drawable, matching what refresh will then do.
                	if(shareURL != null) {
                  		refreshButton.setBackgroundResource(R.drawable.states_button_share);
                  		refreshButton.setVisibility(View.VISIBLE);
                  	} else
                  		refreshButton.setVisibility(View.VISIBLE);
                	
                  	Tracker t = ((MBSApplication) ActivityTutorsTutor.this.getApplication()).getTracker();
                  	// trackerString is inherited from BaseActivity.
                  	t.setScreenName(trackerString);
                  	t.send(new HitBuilders.ScreenViewBuilder().build());

                	  
	                singleTutorName.setText(Html.fromHtml(tutorTitle));
		        	singleTutorTeaser.setText(Html.fromHtml(tutorTeaser));
		        	// The body is wrapped in a page with a white background and black text and
		        	// loaded with no base URL; taps on its links go through the WebViewClient set
		        	// in onCreate.
		        	singleTutorArticle.loadDataWithBaseURL(null, "<html><body style=\"background:#fff; color:#000;\">" + tutorBody + "</body></html>", "text/html", "utf-8", null);
	        	  		        	
		        	imageLoader.displayImage(tutorImage, singleTutorImage, options);
		        	
		        	// Each seminar becomes a row inflated into scheduleLayout; an empty list gets
		        	// a single placeholder row instead.
		        	if(scheduleList.size() != 0) {
		        		LayoutInflater ltInflater = getLayoutInflater();
		        		// Start times arrive as Unix seconds and are shown as day.month.year in
		        		// the fixed GMT+4 zone.
		        		SimpleDateFormat s = new SimpleDateFormat("dd.MM.yyyy");
						s.setTimeZone(TimeZone.getTimeZone("GMT+4:00"));
			        	
			        	for(int i=0; i<scheduleList.size(); i++) {
			        		View seminarItem = ltInflater.inflate(R.layout.list_item_seminars_list, scheduleLayout, false);
			        		
							// The tag carries the seminar id to the click listener, which reads it
							// back from the tapped view.
							seminarItem.setTag(scheduleList.get(i).get(SEMINAR_ID).toString());
							((TextView)(seminarItem.findViewById(R.id.seminar_title))).setText(Html.fromHtml(scheduleList.get(i).get(SEMINAR_TITLE).toString()));
							
							// An empty start shows only the location; otherwise the start must be
							// decimal seconds that fit in an int, multiplied by 1000L into
							// milliseconds, so 90 becomes 90000, and the row reads location, " - "
							// and the formatted date.
							if(!scheduleList.get(i).get(SEMINAR_DATE_START).toString().equals("")) {
								((TextView)(seminarItem.findViewById(R.id.seminar_date))).setText(scheduleList.get(i).get(SEMINAR_LOCATION).toString() + " - " + s.format(Long.valueOf((Long.valueOf(Integer.parseInt(scheduleList.get(i).get(SEMINAR_DATE_START).toString())) * 1000L))));
							} else {
								((TextView)(seminarItem.findViewById(R.id.seminar_date))).setText(scheduleList.get(i).get(SEMINAR_LOCATION).toString());
							}
						    
							seminarItem.setClickable(true);
						    seminarItem.setOnClickListener(new View.OnClickListener() {
									@Override
								    public void onClick(View v) {
										Intent intent = new Intent(ActivityTutorsTutor.this, ActivitySeminarsSingle.class);
										intent.putExtra("seminar_nid", v.getTag().toString());
							            startActivity(intent);
				            		}
				            });
						    
					        scheduleLayout.addView(seminarItem);
			        	}
		        	} else {
		        		LayoutInflater ltInflater = getLayoutInflater();
		        		// Placeholder row with the no-schedule text, its date and second image
		        		// hidden, and no tag or click listener.
		        		View seminarItem = ltInflater.inflate(R.layout.list_item_seminars_list, scheduleLayout, false);
						((TextView)(seminarItem.findViewById(R.id.seminar_title))).setText(R.string.tutors_single_noschedule_lable);
						seminarItem.findViewById(R.id.seminar_date).setVisibility(View.GONE);
						seminarItem.findViewById(R.id.imageView2).setVisibility(View.GONE);
					    scheduleLayout.addView(seminarItem);
		        	}
		        	
		        	// The update banner appears only when the stored reminder is "show" and
		        	// checkApiVersion returns false.
		        	if(loadReminder().equals("show") && !checkApiVersion())
	                	updaterWrapper.setVisibility(View.VISIBLE);
	                
	                // The content is revealed and the loading layout hidden only after every view
	                // has been filled.
	                mainSSV.setVisibility(View.VISIBLE);
	                loadingLayout.setVisibility(View.GONE);
	                
	                refreshButton.setEnabled(true);
                  }
           }
           
    }

}
