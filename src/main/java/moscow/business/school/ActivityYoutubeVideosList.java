/*
 * Shows the videos of one category, fetched from an API by category id, split into "new" and
 * "viewed" tabs, and lets the user subscribe to or unsubscribe from that category. LoadVideosList
 * fetches and parses the JSON in the background, fills the two shared lists and the category
 * fields, then builds one adapter per list and reveals the tabs. The tab listeners swap which
 * adapter the single ListView shows. SubscribeTask sends the subscription request and updates the
 * button and the shared subscription flag from the reply. The top-right button either shares the
 * category or reloads it, depending on whether a load has supplied share parameters.
 */
package moscow.business.school;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import moscow.business.school.adapters.AdapterYoutubeVideosList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in these fields and is rewritten by each LoadVideosList run, so a reload
 * replaces the lists, title, subscription flag and adapters together.
 */
public class ActivityYoutubeVideosList extends BaseActivity {
    private LinearLayout loadingLayout;
    private TextView catTitleTV;
    private LinearLayout catInfoContainer;
    private LinearLayout tabsContainer;
    private ListView videosListView;
    private TextView labelNoVideo;
    private Button tab1;
    private Button tab2;
    private Button subscribeButton;
    private ImageView refreshButton;

    String categoryId;
    String categoryTitle;
    /**
     * Subscription state from the last load or subscribe reply: 0 means not subscribed, and any
     * other value is treated as subscribed when labelling the button; a missing field parses as 0.
     */
    int subscription;
    public String tag = "YoutubeVideosList";
    boolean firstLoading = true;
    /**
     * Filled on a background thread by LoadVideosList and read by the adapters on the UI thread;
     * both lists are cleared in onPreExecute before every load, after the list view has let go of
     * its adapter.
     */
    ArrayList<HashMap<String, String>> videosItemsNew = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> videosItemsViewed = new ArrayList<HashMap<String, String>>();
    AdapterYoutubeVideosList adapterNewVideos;
    AdapterYoutubeVideosList adapterViewedVideos;

    /**
     * Key names inside the optional share_params object of the list response.
     */
    private String SHARE_PARAMS = "share_params";
    private String SHARE_TITLE = "title";
    private String SHARE_URL = "url";
    /**
     * Both stay null until a load response carries share_params; a later response without that
     * object leaves the previous values in place.
     */
    private String shareTitle = null;
    private String shareURL = null;

    @Override
public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.activity_youtube_videos_list);                

        loadingLayout = (LinearLayout) findViewById(R.id.load_layout);
        catInfoContainer = (LinearLayout) findViewById(R.id.cat_info_container);
        tabsContainer = (LinearLayout) findViewById(R.id.tabs_container);
        updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);
        refreshButton = (ImageView) findViewById(R.id.button_refresh);	
        videosListView = (ListView) findViewById(R.id.list_view);
        subscribeButton = (Button) findViewById(R.id.youtube_subscribe_button);
        catTitleTV = (TextView) findViewById(R.id.youtube_list_category_title);
        labelNoVideo = (TextView) findViewById(R.id.label_no_video);
        tab1 = (Button) findViewById(R.id.btn_tab_left);
        tab2 = (Button) findViewById(R.id.btn_tab_right);

        ((TextView) findViewById(R.id.activity_title)).setText(R.string.activity_youtube_cat_title);

        // The category id comes only from the launching intent and is reused for every reload and
        // subscribe request.
        categoryId = getIntent().getStringExtra("category_id");

        LoadVideosList lvl = new LoadVideosList();
        // The first load starts before the subscribe listener is attached, but the button stays
        // inside catInfoContainer, which is hidden until a load succeeds.
        lvl.execute(new String[]{String.format(getResources().getString(R.string.youtube_videos_list_url), categoryId)});

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubscribeTask st = new SubscribeTask();
                // The flag sent is "2" while subscribed and "1" otherwise; the reply's action
                // field, not this choice, decides what the button shows afterwards.
                if (subscription == 1) {
                    st.execute(new String[]{String.format(getResources().getString(R.string.youtube_cat_subscribe_url), categoryId, "2")});
                } else {
                    st.execute(new String[]{String.format(getResources().getString(R.string.youtube_cat_subscribe_url), categoryId, "1")});
                }
            }
        });
    }

    @Override
	protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hides the updater banner whenever the stored reminder is "hide", including on return
        // from another screen.
        if(loadReminder().equals("hide")){
        	updaterWrapper.setVisibility(View.GONE);
        }
    }
    
	/**
	 * Doubles as a share button: once any load has set shareURL, clicks open a share chooser with
	 * "title url" as text; until then each click resets the reminder to "show" and reloads the
	 * list.
	 */
	public void refresh(View v) {        
    	if (shareURL != null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
		    shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
		    shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle + " " + shareURL);
		    startActivity(Intent.createChooser(shareIntent, getText(R.string.menu_share)));	

		} else {
			// Storing "show" first lets a successful reload display the updater banner again if
			// the API version check fails.
			saveReminder("show");
	    	LoadVideosList lvl = new LoadVideosList();
	        lvl.execute(new String[]{String.format(getResources().getString(R.string.youtube_videos_list_url), categoryId)});
		}
    }

    @Override
    public void back(View v) {
        // Only the back button id finishes the screen; any other view passed in is ignored.
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
        }
    }

    /**
     * Expects one argument, the fully formatted list URL, and runs the callbacks on the UI thread
     * around the background parse.
     */
    class LoadVideosList extends AsyncTask<String, Boolean, Boolean> {
        private static final String YOUTUBE_CAT_ID = "category_id";
        private static final String YOUTUBE_CATEGORY = "category";
        private static final String YOUTUBE_CAT_SUBSCRIPTION = "subscription";
        private static final String YOUTUBE_VIDEOS = "videos";
        private static final String YOUTUBE_VIDEO_TITLE = "title";
        private static final String YOUTUBE_VIDEO_IMAGE = "image";
        private static final String YOUTUBE_VIDEO_ID = "nid";
        private static final String YOUTUBE_VIDEO_TEASER = "description";
        private static final String YOUTUBE_VIDEOS_INDICATOR = "viewed";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshButton.setEnabled(false);
            tabsContainer.setVisibility(View.GONE);
            catInfoContainer.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            labelNoVideo.setVisibility(View.GONE);
            loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
            loadingLayout.findViewById(R.id.try_reload).setVisibility(View.GONE);
            videosListView.setAdapter(null);
            videosItemsNew.clear();
            videosItemsViewed.clear();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                // Any failure, whether network, malformed JSON or a missing "api", "videos" or
                // "category" key, lands in the catch below and reports false.
                JSONObject mainJSObject = new JSONObject(Functions.getApiJsonString(ActivityYoutubeVideosList.this, params[0]));

                initApiParams(mainJSObject.getJSONObject("api"));

                JSONArray videosJsonArray = mainJSObject.getJSONArray(YOUTUBE_VIDEOS);

                // Each entry becomes a map of five strings; optString turns absent fields into
                // empty strings rather than throwing.
                for (int i = 0; i < videosJsonArray.length(); i++) {
                    JSONObject jsobject = videosJsonArray.getJSONObject(i);
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put(YOUTUBE_VIDEO_ID, jsobject.optString(YOUTUBE_VIDEO_ID));
                    hm.put(YOUTUBE_VIDEO_IMAGE, jsobject.optString(YOUTUBE_VIDEO_IMAGE));
                    hm.put(YOUTUBE_VIDEO_TITLE, jsobject.optString(YOUTUBE_VIDEO_TITLE));
                    hm.put(YOUTUBE_VIDEO_TEASER, jsobject.optString(YOUTUBE_VIDEO_TEASER));
                    hm.put(YOUTUBE_VIDEOS_INDICATOR, jsobject.optString(YOUTUBE_VIDEOS_INDICATOR));
                    // Only a viewed value of exactly "0" counts as new; "1", an empty string or
                    // any other value puts the video in the viewed list. For example, three
                    // entries with viewed "0", "1" and absent give one new and two viewed.
                    if (jsobject.optString(YOUTUBE_VIDEOS_INDICATOR).equals("0")) {
                        videosItemsNew.add(hm);
                    } else {
                        videosItemsViewed.add(hm);
                    }
                }
                // Read after the loop, so a missing category title fails the whole load even
                // though the lists were already filled.
                categoryTitle = mainJSObject.getString(YOUTUBE_CATEGORY);
                subscription = mainJSObject.optInt(YOUTUBE_CAT_SUBSCRIPTION);
                // Share values are replaced only when the response contains share_params.
                if (mainJSObject.optJSONObject(SHARE_PARAMS) != null) {
                	shareTitle = mainJSObject.getJSONObject(SHARE_PARAMS).optString(SHARE_TITLE);
                	shareURL = mainJSObject.getJSONObject(SHARE_PARAMS).optString(SHARE_URL);
                	
                }
            } catch (Exception je) {
                Log.e("Exception", "Ошибка обработки JSON: " + je.getMessage() + ". Класс: ActivityVideosList, подкласс: LoadVideosList, метод: doInBackground. Описание используемых констант можно найти в классе LoadVideosList.");
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure the partly filled lists are never attached; the progress bar gives way to
            // the retry view and the button is re-enabled so the user can reload.
            if (!result) {
            	refreshButton.setEnabled(true);
                loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
                loadingLayout.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
            } else {
            	
        		// With share data the button takes the share drawable, so a click shares instead
        		// of reloading.
        		if (shareURL != null) {
        	    	refreshButton.setBackgroundResource(R.drawable.states_button_share);
        	    	refreshButton.setVisibility(View.VISIBLE);
        	    	
        		} else {
        			refreshButton.setVisibility(View.VISIBLE);
        		}
            	
            	// The screen view is reported only after a successful load.
            	Tracker t = ((MBSApplication) getApplication()).getTracker();
                t.setScreenName(trackerString);
                t.send(new HitBuilders.ScreenViewBuilder().build());
                // New adapters are built on every successful load because the lists were cleared
                // and refilled.
                adapterNewVideos = new AdapterYoutubeVideosList(ActivityYoutubeVideosList.this, videosItemsNew);
                adapterViewedVideos = new AdapterYoutubeVideosList(ActivityYoutubeVideosList.this, videosItemsViewed);
                // Tab labels carry the list sizes, e.g. two new videos give the new-tab label
                // followed by " (2)".
                tab1.setText(getResources().getString(R.string.youtube_tab_new_label) + " (" + videosItemsNew.size() + ")");
                tab2.setText(getResources().getString(R.string.youtube_tab_viewed_label) + " (" + videosItemsViewed.size() + ")");

                tab1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

                catTitleTV.setText(categoryTitle);
                loadingLayout.setVisibility(View.GONE);
                refreshButton.setEnabled(true);
                // Any nonzero subscription value shows the unsubscribe label; 0 shows the
                // subscribe label.
                if (subscription == 0) {
                    subscribeButton.setText("Подписаться");
                } else {
                    subscribeButton.setText("Отписаться");
                }

                // After a load the list always opens on the new-videos adapter; labelNoVideo was
                // already hidden in onPreExecute, so only the empty case needs to show it.
                videosListView.setAdapter(adapterNewVideos);
                if (videosItemsNew.size() == 0) {
                    videosListView.setVisibility(View.GONE);
                    labelNoVideo.setVisibility(View.VISIBLE);
                } else {
                    videosListView.setVisibility(View.VISIBLE);
                }

                videosListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Reading the adapter currently set on the list lets this one listener
                        // serve both tabs, since the clicked position is resolved against
                        // whichever list is shown.
                        AdapterYoutubeVideosList adapter = (AdapterYoutubeVideosList) videosListView.getAdapter();
                        String videoId = adapter.getVideoId(i);
                        Intent intent = new Intent(ActivityYoutubeVideosList.this, ActivityYoutubeSingle.class);
                        // The detail screen receives the video's nid from the clicked row.
                        intent.putExtra("nid", videoId);
                        startActivity(intent);
                    }
                });

                tabsContainer.setVisibility(View.VISIBLE);
                catInfoContainer.setVisibility(View.VISIBLE);

				// The tab listeners are attached only here, after both adapters exist, so a tab
				// click never sets a null adapter.
				tab1.setOnClickListener(ClickListenerTab1);

                tab2.setOnClickListener(ClickListenerTab2);
                
                // The updater banner appears only if the reminder is "show" and checkApiVersion
                // returns false.
                if(loadReminder().equals("show") && !checkApiVersion()){
                	updaterWrapper.setVisibility(View.VISIBLE);
                }                
            }
        }
    }

    /**
     * Makes the new-videos tab look active, shows its adapter, and swaps between the list and the
     * empty label depending on whether that list has any items.
     */
    View.OnClickListener ClickListenerTab1 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            tab1.setBackgroundResource(R.drawable.gradient_tab_active);
            tab1.setTextColor(Color.parseColor("#ffffff"));
            tab2.setBackgroundResource(R.drawable.gradient_tab);
            tab2.setTextColor(Color.parseColor("#e83226"));
            videosListView.setAdapter(adapterNewVideos);
            if (videosItemsNew.size() == 0) {
                videosListView.setVisibility(View.GONE);
                labelNoVideo.setVisibility(View.VISIBLE);
            } else {
                videosListView.setVisibility(View.VISIBLE);
                labelNoVideo.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Same as the first tab listener, but for the viewed videos and with the two tab styles
     * reversed.
     */
    View.OnClickListener ClickListenerTab2 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            tab2.setBackgroundResource(R.drawable.gradient_tab_active);
            tab2.setTextColor(Color.parseColor("#ffffff"));
            tab1.setBackgroundResource(R.drawable.gradient_tab);
            tab1.setTextColor(Color.parseColor("#e83226"));
            videosListView.setAdapter(adapterViewedVideos);
            if (videosItemsViewed.size() == 0) {
                videosListView.setVisibility(View.GONE);
                labelNoVideo.setVisibility(View.VISIBLE);
            } else {
                videosListView.setVisibility(View.VISIBLE);
                labelNoVideo.setVisibility(View.GONE);
            }
        }
    };
    
    /**
     * Takes one argument, the formatted subscribe URL; the reply must contain both "status" and
     * "action" or the request counts as failed.
     */
    class SubscribeTask extends AsyncTask<String, Boolean, Boolean> {

        private static final String STATUS = "status";
        private static final String ACTION = "action";
        private String sStatus = null;
        private String sAction = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the button while a request runs keeps a second click from sending a
            // competing request.
            subscribeButton.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                JSONObject mainJSObject = new JSONObject(Functions.getApiJsonString(ActivityYoutubeVideosList.this, params[0]));

                sStatus = mainJSObject.getString(STATUS);
                sAction = mainJSObject.getString(ACTION);
            } catch (Exception je) {
                Log.e("Exception", "Ошибка обработки JSON: " + je.getMessage() + ". Класс: ActivityVideosList, подкласс: SubscribeTask, метод: doInBackground.");
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                // Network or parse failures show a connection error toast and leave the
                // subscription flag unchanged.
                Toast.makeText(ActivityYoutubeVideosList.this, "Ошибка подключения", Toast.LENGTH_SHORT).show();
                subscribeButton.setEnabled(true);
            } else {
                subscribeButton.setEnabled(true);
                // Only status "ok" together with action "subscribe" or "unsubscribe" changes the
                // label and the flag; for example, status "ok" with any other action falls through
                // to the generic error toast with nothing changed.
                if (sStatus.equals("ok") && sAction.equals("subscribe")) {
                    subscribeButton.setText("Отписаться");
                    Toast.makeText(ActivityYoutubeVideosList.this, "Теперь вы подписаны на данную категорию", Toast.LENGTH_SHORT).show();
                    subscription = 1;
                } else if (sStatus.equals("ok") && sAction.equals("unsubscribe")) {
                    subscribeButton.setText("Подписаться");
                    Toast.makeText(ActivityYoutubeVideosList.this, "Вы больше не подписаны на данную категорию", Toast.LENGTH_SHORT).show();
                    subscription = 0;
                } else {
                    Toast.makeText(ActivityYoutubeVideosList.this, "Ошибка. Не удалось выполнить операцию. Попробуйте позднее", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    
}
