/*
 * Shows one seminar's details in three tabs (about, tutors, reviews) built from a JSON API
 * response, and lets the user page through more reviews. onCreate binds the views, builds the tabs
 * with an analytics hook, routes every HTML link through one WebViewClient, and then starts a
 * Loader for the seminar named by the "seminar_nid" extra. Loader clears the shared lists and row
 * containers and parses the response on a background thread into string fields and three lists of
 * maps. Its onPostExecute then builds the date chips, the collapsible sections, the tutor rows and
 * the first reviews on the UI thread. MoreLoader reuses reviewsArray as a buffer for one page and
 * appends its rows to the same reviewsList, while refresh reruns Loader, which resets paging.
 */
package moscow.business.school;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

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

import moscow.business.school.adapters.ShiftDelScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields such as loadingLayout, updaterWrapper and trackerString, and helpers such as
 * initApiParams, checkApiVersion, saveReminder and loadReminder, are not declared here, so they
 * come from BaseActivity or its ancestors.
 */
public class ActivitySeminarsSingle extends BaseActivity {
	
    public String tag = "SeminarsSingle";

    /**
     * JSON key names read from the API response. The same constants are also the keys of the
     * HashMaps built for dates, tutors and reviews, so parsing and rendering must use the same
     * constant for a value to be found again.
     */
    String
            SEMINAR = "seminar",
            DATES_ARRAY = "dates",
            REVIEWS_ARRAY = "reviews",
            TUTORS_ARRAY = "tutors",
            TITLE = "title",
            LOCATION = "location",
            BODY = "body",
            FOR = "for",
            RESULTS = "results",
            PRICE = "price",
            DISCOUNT = "discount",
            PROGRAMM = "program",
            REVIEWS_COUNT = "reviews_count",
            DATE_END = "date_end",
            DATE_START = "date_start",
            TEASER = "teaser",
            IMAGE = "image",
            SCHEDULE = "schedule",
            TUTORS_COUNT = "tutors_count",
            TYPES = "types",
            CREATED = "created",
            CHANGED = "changed",
            NID = "nid",
            PARAMS = "params",
            REVIEW_CURRENT_PAGE = "page",
    		REVIEW_TOTAL_PAGES = "pages_count",
            CURRENCY = "currency";
    /**
     * horisontalScrollViewContainer receives the generated date chips, and tutorsList and
     * reviewsList receive inflated rows. Each expander is a header row whose click toggles the
     * content views under it.
     */
    LinearLayout
    		horisontalScrollViewContainer,
            tutorsList,
            reviewsList,
            tab1, tab2, tab3,
            resultExpander,
            priceExpander,
            programmExpander,
            forExpander;
    ScrollView mainSV;
    
    Button
    	orderButton,
    	loadMoreReviewsButton,
    	tutorAskButton,
    	tutorOrderButton;
    /**
     * These WebViews render HTML fragments from the API, and all of them share the single
     * link-handling client set up in onCreate.
     */
    WebView
    	bodyWV,
    	resultWV,
    	discountWV,
    	programmWV,
    	forWV;
    TextView reviewsCountTV, singleSeminarTitle, priceTV;

    /**
     * Written by Loader.doInBackground on a worker thread and read by its onPostExecute on the UI
     * thread; AsyncTask runs the two steps in that order. reviewsCount stays a string but must
     * hold an integer, because onPostExecute passes it to Integer.parseInt.
     */
    String  	seminarId,
                seminarTitle,
                seminarLocation,
                seminarBody,
                seminarFor,
                seminarResult,
                seminarPrice,
                seminarDiscount,
                seminarProgramm,
                reviewsCount;

    /**
     * A process-wide singleton taken and initialised in onCreate; it loads the tutor photos.
     */
    private ImageLoader imageLoader;
    /**
     * Uses the ic_action_person drawable while an image loads, when it fails and when the URL is
     * empty, and caches images both in memory and on disk.
     */
    private DisplayImageOptions options;

    /**
     * Each map holds string values stored under the JSON key constants. Loader.onPreExecute clears
     * all three lists, and MoreLoader.onPreExecute clears reviewsArray again, so at that point it
     * holds only the latest page.
     */
    ArrayList<HashMap<String, Object>>

            datesArray = new ArrayList<HashMap<String, Object>>(),
            reviewsArray = new ArrayList<HashMap<String, Object>>(),
            tutorsArray = new ArrayList<HashMap<String, Object>>();

    TabHost tabHost;
    int webviewFontSize;

    boolean firstLoading = true;
    /**
     * Open or closed state of each collapsible section, read and flipped by that section's click
     * handler.
     */
    boolean
            forExpanderExpanded = false,
            resultExpanderExpanded = false,
            priceExpanderExpanded = false,
            programmExpanderExpanded = false;
    
    /**
     * currentPage is reset to 1 on every Loader run and is later overwritten from each MoreLoader
     * response. pageLimit is both the page size sent in the reviews URL and the threshold that
     * decides whether the load-more button is shown. totalPages comes from MoreLoader's
     * "pages_count".
     */
    int
    	currentPage = 1,
    	totalPages,
    	pageLimit = 10;
    
    /**
     * refreshButton is disabled while either loader runs. left and right are arrows that show
     * whether more date chips lie off-screen on either side.
     */
    ImageView refreshButton, left, right;

    /**
     * Wraps the date strip and is hidden when the seminar has no dates.
     */
    RelativeLayout container;
    
    /**
     * Scroll view around the date chips; it reports scroll and measure events to the listener
     * installed after each successful load.
     */
    ShiftDelScrollView sdsv;
    
    /**
     * Spinner shown only while MoreLoader runs.
     */
    ProgressBar moreReviewsProgress;

    /**
     * Binds the views and sets up the tabs and the link handling before it starts the first
     * Loader. That order is required, because Loader.onPreExecute touches refreshButton,
     * loadingLayout and the row containers, and these must already be found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // задаем формат Bitmap
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.activity_seminars_single);

        Intent intent = getIntent();
        // The seminar id is used in every API URL, in the analytics screen names and in the intent
        // to the tutor screen. If the extra is absent, the value is null.
        seminarId = intent.getStringExtra("seminar_nid");

        singleSeminarTitle = (TextView)findViewById(R.id.seminars_single_title);
        
        loadingLayout = (LinearLayout)findViewById(R.id.load_layout);
        mainSV = (ScrollView)findViewById(R.id.seminars_single_main_scrolview);
        
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        
        tab1 = (LinearLayout)findViewById(R.id.tab1);
        tab2 = (LinearLayout)findViewById(R.id.tab2);
        tab3 = (LinearLayout)findViewById(R.id.tab3);
        
        tutorsList = (LinearLayout)findViewById(R.id.tutor_list);
        reviewsList = (LinearLayout)findViewById(R.id.reviews_list);
        horisontalScrollViewContainer = (LinearLayout)findViewById(R.id.horizontal_scrollview_container);
        bodyWV = (WebView)findViewById(R.id.article_start);
        forWV = (WebView)findViewById(R.id.seminars_single_for_wv);
        resultWV = (WebView)findViewById(R.id.seminars_single_result_wv);
        priceTV = (TextView)findViewById(R.id.seminars_single_price_tv);
        discountWV = (WebView)findViewById(R.id.seminars_single_discount_wv);
        programmWV = (WebView)findViewById(R.id.seminars_single_program_wv);
        forExpander = (LinearLayout)findViewById(R.id.seminars_single_for_exp);
        resultExpander = (LinearLayout)findViewById(R.id.seminars_single_result_exp);
        priceExpander = (LinearLayout)findViewById(R.id.seminars_single_price_exp);
        programmExpander = (LinearLayout)findViewById(R.id.seminars_single_program_exp);
        orderButton = (Button)findViewById(R.id.button_order);
        loadMoreReviewsButton = (Button)findViewById(R.id.button_review_load_more);
        moreReviewsProgress = (ProgressBar)findViewById(R.id.load_more_review_progress);
        container = (RelativeLayout) findViewById(R.id.dates_container);
        left = (ImageView) findViewById(R.id.dates_left);
        right = (ImageView) findViewById(R.id.dates_right);
        sdsv = (ShiftDelScrollView) findViewById(R.id.OLF_ScrollView);
        

        // Banner that is shown after a load when the stored reminder is "show" and checkApiVersion
        // returns false.
        updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);
        
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float ds = dm.scaledDensity;
        // Text size is 15 scaled pixels, truncated to int. For example, a scaledDensity of 2.0
        // gives 30, and 1.5 gives 22.5, which becomes 22.
        webviewFontSize =  (int)(ds * 15);

        refreshButton = (ImageView)findViewById(R.id.button_refresh);
        
        loadingLayout = (LinearLayout)findViewById(R.id.load_layout);

        // Create global configuration and initialize ImageLoader with this configuration
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        // The same placeholder drawable covers the loading, failed and empty-URL cases, so a tutor
        // row always shows some picture.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_action_person)
                .showImageForEmptyUri(R.drawable.ic_action_person)
                .showImageOnLoading(R.drawable.ic_action_person)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        TextView aTitlTV = (TextView)findViewById(R.id.activity_title);
        aTitlTV.setText(R.string.activity_seminars_single_title);


        LayoutInflater ltInflater = getLayoutInflater();
        
        // setup() must be called before addTab when the TabHost is found by id rather than hosted
        // by a TabActivity.
        tabHost.setup();

        TabHost.TabSpec tabSpec;

        tabSpec = tabHost.newTabSpec("about");
        // Inside onCreate the local views tab1, tab2 and tab3 are the inflated tab indicators;
        // they shadow the LinearLayout fields of the same names, which hold the tab content.
        View tab1 = ltInflater.inflate(R.layout.tab_item_seminar_about, null);
        tabSpec.setIndicator(tab1);
        tabSpec.setContent(R.id.tab1);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tutors");
        View tab2 = ltInflater.inflate(R.layout.tab_item_seminar_tutors, null);
        tabSpec.setIndicator(tab2);
        tabSpec.setContent(R.id.tab2);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("reviews");
        View tab3 = ltInflater.inflate(R.layout.tab_item_seminar_reviews, null);
        // The review count lives inside the reviews tab indicator, so onPostExecute's "(n)" text
        // shows up on the tab label itself.
        reviewsCountTV = (TextView)tab3.findViewById(R.id.seminar_tab_item_review_count);
        tabSpec.setIndicator(tab3);
        tabSpec.setContent(R.id.tab3);
        tabHost.addTab(tabSpec);
        
        // Each tab change scrolls the page back to the top and reports the same path to three
        // analytics libraries. The path is "seminar/" plus the id plus the tab tag, so for id 42
        // on the reviews tab it is "seminar/42/reviews".
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				
				mainSV.smoothScrollTo(0, 0);

                Tracker t = ((MBSApplication) getApplication()).getTracker();
                t.setScreenName("seminar/" + seminarId + "/" + tabId);
                t.send(new HitBuilders.ScreenViewBuilder().build());

                Counter.sharedInstance().reportEvent("seminar/" + seminarId + "/" + tabId);

                MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();

                mobileAppTracker.setEventAttribute1("seminar/" + seminarId + "/" + tabId);

                mobileAppTracker.setInstallReferrer(mobileAppTracker.getInstallReferrer());
                List<MATEventItem> eventItems = new ArrayList<MATEventItem>();
                MATEventItem eventItem = new MATEventItem(
                        "seminar/" + seminarId + "/" + tabId,
                        null,
                        null,
                        null,
                        null,
                        null);
                eventItems.add(eventItem);
                // Records a "View Page" action with one item named by that path, a revenue of 1.0
                // and the currency code "rub".
                mobileAppTracker.measureAction("View Page", eventItems, 1.0, "rub", mobileAppTracker.getRefId());
			}
		});

        // Every link tapped in any of the five WebViews is handled here, and returning true stops
        // the WebView from loading the link itself. A URL whose query has target=_blank goes to
        // the system with ACTION_VIEW. Every other URL, whether it has no target or a different
        // target value, opens ActivityWeb with the URL in the "activity_param" extra.
        WebViewClient wvc = new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Uri.parse(url).getQueryParameter("target") != null) {
                    if (Uri.parse(url).getQueryParameter("target").equals("_blank")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    } else {
                        final Intent intent = new Intent(ActivitySeminarsSingle.this, ActivityWeb.class);
                        intent.putExtra("activity_param", url);
                        startActivity(intent);
                    }
                } else {
                    final Intent intent = new Intent(ActivitySeminarsSingle.this, ActivityWeb.class);
                    intent.putExtra("activity_param", url);
                    startActivity(intent);
                }
                return true;
            }
        };

        bodyWV.setWebViewClient(wvc);
        // LOAD_NO_CACHE, together with the app cache turned off, makes resources referenced by the
        // loaded HTML come from the network rather than from a cache; the same settings are
        // applied to each WebView below.
        bodyWV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        bodyWV.getSettings().setAppCacheEnabled(false);

        forWV.setWebViewClient(wvc);
        forWV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        forWV.getSettings().setAppCacheEnabled(false);

        resultWV.setWebViewClient(wvc);
        resultWV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        resultWV.getSettings().setAppCacheEnabled(false);

        discountWV.setWebViewClient(wvc);
        discountWV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        discountWV.getSettings().setAppCacheEnabled(false);

        programmWV.setWebViewClient(wvc);
        programmWV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        programmWV.getSettings().setAppCacheEnabled(false);

        Loader mtask = new Loader();
        // The seminar URL is the seminars_single_url resource formatted with seminarId.
        mtask.execute(String.format(getResources().getString(R.string.seminars_single_url), seminarId));
    }

    /**
     * Has the public (View) signature that android:onClick handlers need. It opens ActivityFormapi
     * with the seminar_order resource, formatted with seminarId, as the "url" extra.
     */
    public void openOrderForm(View v) {
        final Intent intent = new Intent(getApplicationContext(), ActivityFormapi.class);
        intent.putExtra("url", getResources().getString(R.string.seminar_order,  seminarId));
        startActivity(intent);
    }

    /**
     * Same as openOrderForm, except that it uses the seminar_order_review resource, so the form
     * opened is the review form.
     */
    public void openReviewForm(View v) {
        final Intent intent = new Intent(getApplicationContext(), ActivityFormapi.class);
        intent.putExtra("url", getResources().getString(R.string.seminar_order_review,  seminarId));
        startActivity(intent);
    }

    /**
     * Stores "show" so the update banner may appear again after this reload. It then runs a new
     * Loader, because an AsyncTask instance can be executed only once.
     */
    public void refresh(View v) {
    	saveReminder("show");
        Loader mtask = new Loader();
        mtask.execute(String.format(getResources().getString(R.string.seminars_single_url), seminarId));
    }

    
    // Асинхронная загрузка данных семинара
    class Loader extends AsyncTask<String, Boolean, Boolean> {

        /**
         * Runs on the UI thread before the fetch. It shows the loading overlay with its progress
         * bar and hides the retry view. It clears the three lists and their row views so that a
         * reload rebuilds them instead of appending duplicates.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshButton.setEnabled(false);
            
            loadingLayout.setVisibility(LinearLayout.VISIBLE);
            loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(LinearLayout.VISIBLE);
            loadingLayout.findViewById(R.id.try_reload).setVisibility(LinearLayout.GONE);
            
            datesArray.clear();
            tutorsArray.clear();
            reviewsArray.clear();
            
            horisontalScrollViewContainer.removeAllViews();
            
            tutorsList.removeAllViews();
            reviewsList.removeAllViews();
            
            // Reviews that come with the main response count as the first page, so paging restarts
            // from there.
            currentPage = 1;
            
            // A previous load may have hidden the button, so it is shown and enabled again here;
            // onPostExecute decides whether it stays.
            loadMoreReviewsButton.setVisibility(Button.VISIBLE);
            loadMoreReviewsButton.setEnabled(true);
            
        }

        /**
         * Fetches the JSON with Functions.getApiJsonString, hands its "api" object to
         * initApiParams, then reads the "seminar" object. A missing key, malformed JSON or failed
         * fetch throws, is logged and makes the method return false. In that case the lists may
         * already be partly filled, and onPostExecute shows only the retry view.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {

            	JSONObject mainJSONObject = new JSONObject(Functions.getApiJsonString(ActivitySeminarsSingle.this, params[0]));
				
				initApiParams(mainJSONObject.getJSONObject("api"));
				
            	
                // With org.json, getString returns the text of a nested value, so re-parsing it
                // accepts the seminar either as a nested object or as a JSON string. The arrays
                // below are read the same way.
                JSONObject mainJSObject = new JSONObject(mainJSONObject.getString(SEMINAR));
                seminarTitle = mainJSObject.getString(TITLE);
                seminarLocation = mainJSObject.getString(LOCATION);
                seminarBody = mainJSObject.getString(BODY);
                seminarFor = mainJSObject.getString(FOR);
                seminarResult = mainJSObject.getString(RESULTS);
                seminarPrice = mainJSObject.getString(PRICE);
                seminarDiscount = mainJSObject.getString(DISCOUNT);
                seminarProgramm = mainJSObject.getString(PROGRAMM);
                reviewsCount = mainJSObject.getString(REVIEWS_COUNT);
                
                JSONArray datesJSonArray = new JSONArray(mainJSObject.getString(DATES_ARRAY));
                JSONArray tutorsJSonArray = new JSONArray(mainJSObject.getString(TUTORS_ARRAY));
                JSONArray reviewsJSonArray = new JSONArray(mainJSObject.getString(REVIEWS_ARRAY));
                HashMap<String, Object> hm;

                int i;
                
                // Values are stored with toString, so numbers become strings. For example, a
                // date_start of 1000 is stored as "1000" and is parsed back to a number in
                // onPostExecute.
                for ( i=0; i<datesJSonArray.length(); i++ ) {
                    JSONObject jsobject = datesJSonArray.getJSONObject(i);
                    hm = new HashMap<String, Object>();
                    hm.put(DATE_START, jsobject.get(DATE_START).toString());
                    hm.put(DATE_END, jsobject.get(DATE_END).toString());
                    datesArray.add(hm);
                }

                for ( i=0; i<tutorsJSonArray.length(); i++ ) {
                    JSONObject jsobject = tutorsJSonArray.getJSONObject(i);
                    hm = new HashMap<String, Object>();
                    hm.put(NID, jsobject.get(NID).toString());
                    hm.put(TITLE, jsobject.get(TITLE).toString());
                    hm.put(IMAGE, jsobject.get(IMAGE).toString());
                    hm.put(TEASER, jsobject.get(TEASER).toString());
                    tutorsArray.add(hm);
                }

                for ( i=0; i<reviewsJSonArray.length(); i++ ) {
                    JSONObject jsobject = reviewsJSonArray.getJSONObject(i);
                    hm = new HashMap<String, Object>();
                    hm.put(NID, jsobject.get(NID).toString());
                    hm.put(TITLE, jsobject.get(TITLE).toString());
                    hm.put(BODY, jsobject.get(BODY).toString());
                    reviewsArray.add(hm);
                }


            } catch (Exception je) {
                Log.e("Exception", "Ошибка обработки JSON: " + je.getMessage() + ". Класс: ActivitySeminarsSingle, подкласс: Loader, метод: doInBackground. Описание используемых констант можно найти в классе ActivitySeminarsSingle.");
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(!result){
            	refreshButton.setEnabled(true);
            	loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(LinearLayout.GONE);
                loadingLayout.findViewById(R.id.try_reload).setVisibility(LinearLayout.VISIBLE);
            } else {

                Tracker t = ((MBSApplication) getApplication()).getTracker();
                t.setScreenName(trackerString);
                t.send(new HitBuilders.ScreenViewBuilder().build());

                singleSeminarTitle.setText(seminarTitle);
                ViewGroup.LayoutParams layoutParams;
                LinearLayout dateLayout;
                TextView dateTextview;

                // All five formatters use the fixed offset GMT+4:00, so the days shown do not
                // depend on the device's time zone. Month names come from the default locale.
                final SimpleDateFormat dateFormatfull = new SimpleDateFormat("dd MMM yyyy");
                dateFormatfull.setTimeZone(TimeZone.getTimeZone("GMT+4:00"));
                final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM");
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+4:00"));
                final SimpleDateFormat dateFormatD = new SimpleDateFormat("dd");
                dateFormatD.setTimeZone(TimeZone.getTimeZone("GMT+4:00"));
                final SimpleDateFormat dateFormatMMM = new SimpleDateFormat("MMM");
                dateFormatMMM.setTimeZone(TimeZone.getTimeZone("GMT+4:00"));
                final SimpleDateFormat dateFormatYYYY = new SimpleDateFormat("yyyy");
                dateFormatYYYY.setTimeZone(TimeZone.getTimeZone("GMT+4:00"));

                // One vertical chip is built per date entry and tagged with its index. The
                // background depends on position: a single entry gets gradient_dates_bg, and with
                // several entries the first gets gradient_dates_first, the last gets
                // gradient_dates_last and the rest get gradient_dates. With three entries, for
                // example, that gives first, middle, last, and the four conditions never overlap.
                if (datesArray.size() != 0) {
                	
                	for (int i=0;i<datesArray.size();i++ ) {
                		layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        dateLayout = new LinearLayout(ActivitySeminarsSingle.this);
                        dateLayout.setTag(i);
                        
                        dateLayout.setLayoutParams(layoutParams);
                        dateLayout.setOrientation(LinearLayout.VERTICAL);
                                        
                        if (i == 0 && datesArray.size() == 1) {
                        	dateLayout.setBackgroundResource(R.drawable.gradient_dates_bg);
                        }
                        
                        if (i == 0 && datesArray.size() != 1) {
                            dateLayout.setBackgroundResource(R.drawable.gradient_dates_first);
                        }

                        if (i == datesArray.size()-1 && datesArray.size() != 1) {
                            dateLayout.setBackgroundResource(R.drawable.gradient_dates_last);
                        }

                        if (i > 0 && i < datesArray.size()-1 && datesArray.size() != 1) {
                            dateLayout.setBackgroundResource(R.drawable.gradient_dates);
                        }
                        
                        // The padding is 10 raw pixels, not density-independent units.
                        dateLayout.setPadding(10, 10, 10, 10);

                        dateTextview = new TextView(ActivitySeminarsSingle.this);
                        
                        // The API sends timestamps in seconds; they are parsed as int and then
                        // widened to long before being multiplied to milliseconds. For example,
                        // "1000" becomes 1000000. The values must fit an int, or parseInt throws.
                        long dateStart = Long.valueOf(Integer.parseInt(datesArray.get(i).get(DATE_START).toString()))*1000;
                        long dateEnd = Long.valueOf(Integer.parseInt(datesArray.get(i).get(DATE_END).toString()))*1000;
                        String dateRangeText = "";
                        // Range text drops repeated parts. Same month gives "05-07 Jun 2014", same
                        // year gives "30 May-02 Jun 2014", otherwise both dates are full. Equal
                        // raw strings give a single date. The month check needs the same year too.
                        if(!datesArray.get(i).get(DATE_START).toString().equals(datesArray.get(i).get(DATE_END).toString())) {
                            if(dateFormatMMM.format(dateStart).equals(dateFormatMMM.format(dateEnd)) && dateFormatYYYY.format(dateStart).equals(dateFormatYYYY.format(dateEnd))){
                                dateRangeText = dateFormatD.format(dateStart) + "-" + dateFormatfull.format(dateEnd);
                            } else if(dateFormatYYYY.format(dateStart).equals(dateFormatYYYY.format(dateEnd))){
                                dateRangeText = dateFormat.format(dateStart) + "-" + dateFormatfull.format(dateEnd);
                            } else {
                                dateRangeText = dateFormatfull.format(dateStart) + "-" + dateFormatfull.format(dateEnd);
                            }
                        } else {
                            dateRangeText = dateFormatfull.format(dateStart);
                        }
                        dateTextview.setText(dateRangeText);
                        
                        TextView locationTextview = new TextView(ActivitySeminarsSingle.this);
                        // Every chip shows the same seminarLocation, because the location is read
                        // once per seminar and not per date.
                        locationTextview.setText(seminarLocation);
                        
                        dateTextview.setTextColor(Color.BLACK);
                        locationTextview.setTextColor(Color.BLACK);
                        
                        dateLayout.addView(dateTextview);
                        dateLayout.addView(locationTextview);
                       
                        dateLayout.setClickable(true);
                        
                        horisontalScrollViewContainer.addView(dateLayout);
                    }
                    // Drives the two arrows from the strip's scroll position. A new listener, with
                    // its flag set to false again, is installed on every successful load.
                    sdsv.setScrollViewListener(new ShiftDelScrollView.OnShiftDelScrollView() {

                        // После первой прокрутки результаты onMeasure больше не учитываются
                        protected boolean _block_measure = false;

                        @Override
                        public void onScrollChanged(ShiftDelScrollView scrollView, int x, int y, int oldx, int oldy) {
                            int width_layout = scrollView.findViewById(R.id.horizontal_scrollview_container).getWidth();
                            int width_scroll = scrollView.getWidth();
                            if (x == 0)     // Если на левом краю
                                left.setVisibility(View.GONE);
                            else if (width_scroll + x != width_layout) {
                                // Если не на правом краю то показываем обе
                                right.setVisibility(View.VISIBLE);
                                left.setVisibility(View.VISIBLE);
                            }
                            else if (width_scroll + x == width_layout) { // Если на правом краю то скрываем правую
                                right.setVisibility(View.GONE);
                            }
                            _block_measure = true;
                        }

                        @Override
                        public void onMeasure(ShiftDelScrollView scrollView, int widthMeasureSpec, int heightMeasureSpec){
                            if (!_block_measure){
                                int width_layout = scrollView.findViewById(R.id.horizontal_scrollview_container).getMeasuredWidth();
                                int width_scroll = scrollView.getMeasuredWidth();
                                if (width_layout <= width_scroll) {
                                    right.setVisibility(View.GONE);
                                    left.setVisibility(View.GONE);
                                }
                                if (width_layout > width_scroll) {
                                    left.setVisibility(View.GONE);
                                    right.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                } else {
                    // With no dates, the whole strip and its arrows are hidden.
                    container.setVisibility(View.GONE);
                }

                // Заполняем описание
                if (!seminarBody.equals("")) {
                    // Wraps the body in a page with a white background. The style block forces
                    // black, left-aligned text on common tags with !important, which overrides
                    // inline styles in the API HTML. An empty body hides the WebView instead.
                    bodyWV.loadDataWithBaseURL(null, "<html><body style=\"background:#fff; color:#000;\"><style>html, body, p, div, font, u, b, i, li, a, table, h1, h2, h3, h4, h5, h6{color:#000 !important;text-align:left !important;}</style>" + seminarBody + "</body></html>", "text/html", "utf-8", null);
                    bodyWV.getSettings().setAppCacheEnabled(false);
                    
                } else {
                    bodyWV.setVisibility(WebView.GONE);
                }
                // The sections below are rebuilt collapsed. Resetting the flags keeps them in
                // step, so the first tap after a reload opens a section rather than trying to
                // close one that is already hidden.
                forExpanderExpanded = resultExpanderExpanded = priceExpanderExpanded = programmExpanderExpanded = false;
                //Заполняем Для кого
                if (!seminarFor.equals("")) {
                	((TextView)forExpander.findViewById(R.id.expander_title)).setText(R.string.activity_seminars_single_for_title);
					((ImageView)forExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_open);
					// When the text is not empty, the header gets its title and the open arrow and
					// the HTML is loaded into its WebView. When it is empty, both the header and
					// its content are hidden. The next three sections follow the same pattern.
					forWV.loadDataWithBaseURL(null, "<html><body style=\"background:#fff; color:#000;\">" + seminarFor + "</body></html>", "text/html", "utf-8", null);
					// Each section starts collapsed. Its click handler toggles the content and
					// swaps the arrow.
					forWV.setVisibility(WebView.GONE);
                    // The decision to open or close uses the stored flag, not the view's
                    // visibility. arrow_open marks a closed section and arrow_close an open one.
                    forExpander.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (forExpanderExpanded) {
		                		forWV.setVisibility(WebView.GONE);
		                		((ImageView)forExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_open);
		                		forExpanderExpanded = false;
		                	} else {
		                		forWV.setVisibility(WebView.VISIBLE);
		                		((ImageView)forExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_close);
		                		forExpanderExpanded = true;
		                	}
						}
					});
                } else {
                	forExpander.setVisibility(LinearLayout.GONE);
                	forWV.setVisibility(WebView.GONE);
                }
                //Заполняем Итог
                if (!seminarResult.equals("")) {
                	((TextView)resultExpander.findViewById(R.id.expander_title)).setText(R.string.activity_seminars_single_results_title);
					((ImageView)resultExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_open);
					// Same pattern as the "for" section, with its own flag resultExpanderExpanded.
					resultWV.loadDataWithBaseURL(null, "<html><body style=\"background:#fff; color:#000;\">" + seminarResult + "</body></html>", "text/html", "utf-8", null);
					resultWV.setVisibility(WebView.GONE);
					resultExpander.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (resultExpanderExpanded) {
		                		resultWV.setVisibility(WebView.GONE);
		                		((ImageView)resultExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_open);
		                		resultExpanderExpanded = false;
		                	} else {
		                		resultWV.setVisibility(WebView.VISIBLE);
		                		((ImageView)resultExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_close);
		                		resultExpanderExpanded = true;
		                	}
						}
					});
                } else {
                	resultExpander.setVisibility(LinearLayout.GONE);
                	resultWV.setVisibility(WebView.GONE);
                }
                //Заполняем Стоимость
                if (!seminarPrice.equals("")) {
                	((TextView)priceExpander.findViewById(R.id.expander_title)).setText(R.string.activity_seminars_single_price_title);
					((ImageView)priceExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_open);
					// The price goes through Html.fromHtml into a TextView, while the discount is
					// a WebView; one flag toggles both views together. The discount is only loaded
					// when the price is not empty, so a discount without a price is never shown.
					priceTV.setText(Html.fromHtml(seminarPrice));
					discountWV.loadDataWithBaseURL(null, "<html><body style=\"background:#fff; color:#000;\">" + seminarDiscount + "</body></html>", "text/html", "utf-8", null);
					priceTV.setVisibility(TextView.GONE);
	                discountWV.setVisibility(WebView.GONE);
	                priceExpander.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (priceExpanderExpanded) {
								priceTV.setVisibility(TextView.GONE);
								discountWV.setVisibility(WebView.GONE);
		                		((ImageView)priceExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_open);
		                		priceExpanderExpanded = false;
		                	} else {
		                		priceTV.setVisibility(TextView.VISIBLE);
		                		discountWV.setVisibility(WebView.VISIBLE);
		                		((ImageView)priceExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_close);
		                		priceExpanderExpanded = true;
		                	}
						}
					});
                } else {
                	priceExpander.setVisibility(LinearLayout.GONE);
                	discountWV.setVisibility(WebView.GONE);
                    priceTV.setVisibility(TextView.GONE);
                }
                //Заполняем Программа семинара
                if (!seminarProgramm.equals("")) {
                	((TextView)programmExpander.findViewById(R.id.expander_title)).setText(R.string.activity_seminars_single_programm_title);
					((ImageView)programmExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_open);
					// Same pattern again, with its own flag programmExpanderExpanded.
					programmWV.loadDataWithBaseURL(null, "<html><body style=\"background:#fff; color:#000;\">" + seminarProgramm + "</body></html>", "text/html", "utf-8", null);
					programmWV.setVisibility(WebView.GONE);
					programmExpander.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (programmExpanderExpanded) {
		                		programmWV.setVisibility(WebView.GONE);
		                		((ImageView)programmExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_open);
		                		programmExpanderExpanded = false;
		                	} else {
		                		programmWV.setVisibility(WebView.VISIBLE);
		                		((ImageView)programmExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_close);
		                		programmExpanderExpanded = true;
		                	}
						}
					});
                } else {
                	programmExpander.setVisibility(LinearLayout.GONE);
                	programmWV.setVisibility(WebView.GONE);
                }
                //Заполняем Лекторы
                LayoutInflater ltInflater = getLayoutInflater();
                
                // Each row is inflated with tutorsList as parent so it gets proper layout params,
                // but with attachToRoot false, and is then added explicitly. The tutor nid goes
                // into the row tag, so the click handler reads the id from the tapped view instead
                // of capturing the loop index.
                for ( int i=0; i<tutorsArray.size(); i++ ) {
                    View tutorItem = ltInflater.inflate(R.layout.list_item_tutors_list, tutorsList, false);
                    tutorItem.setTag(tutorsArray.get(i).get(NID).toString());

                    TextView tutName = (TextView)tutorItem.findViewById(R.id.tutorsTutName);
                    tutName.setText(Html.fromHtml(tutorsArray.get(i).get(TITLE).toString()));

                    TextView tutTizer = (TextView)tutorItem.findViewById(R.id.tutorsTutTiser);
                    tutTizer.setText(Html.fromHtml(tutorsArray.get(i).get(TEASER).toString()));

                    ImageView tImage = (ImageView)tutorItem.findViewById(R.id.tutorsTutImage);
                    imageLoader.displayImage(tutorsArray.get(i).get(IMAGE).toString(), tImage, options);

                    tutorItem.setClickable(true);
                    tutorItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the tutor screen with the tutor id from the tag and passes
                            // this seminar's id on as "seminar_nid".
                            Intent intent = new Intent(ActivitySeminarsSingle.this, ActivityTutorsTutor.class);
                            intent.putExtra("tutorId", v.getTag().toString());
                            intent.putExtra("seminar_nid",seminarId);
                            startActivity(intent);
                        }
                    });

                    tutorsList.addView(tutorItem);

                }

                // These are the first-page reviews from the main response; the title and body are
                // rendered from HTML through Html.fromHtml.
                for ( int i=0; i<reviewsArray.size(); i++ ) {
                    View reviewItem = ltInflater.inflate(R.layout.list_item_seminars_review, reviewsList, false);
                    reviewItem.setTag(reviewsArray.get(i).get(NID).toString());

                    TextView reviewBody = (TextView)reviewItem.findViewById(R.id.review_body);
                    reviewBody.setText(Html.fromHtml(reviewsArray.get(i).get(BODY).toString()));

                    TextView reviewTitle = (TextView)reviewItem.findViewById(R.id.review_title);
                    reviewTitle.setText(Html.fromHtml(reviewsArray.get(i).get(TITLE).toString()));

                    reviewsList.addView(reviewItem);

                }

                // With no reviews, one placeholder row shows the no-comments text centred, with
                // its body and image hidden.
                if (reviewsArray.size() == 0) {
                    View reviewItem = ltInflater.inflate(R.layout.list_item_seminars_review, reviewsList, false);

                    TextView reviewBody = (TextView)reviewItem.findViewById(R.id.review_body);
                    reviewBody.setVisibility(View.GONE);

                    TextView reviewTitle = (TextView)reviewItem.findViewById(R.id.review_title);
                    reviewTitle.setText(R.string.activity_seminars_single_no_comments_text);


                    ImageView revImage = (ImageView)reviewItem.findViewById(R.id.imageView1);
                    revImage.setVisibility(View.GONE);

                    reviewTitle.setGravity(Gravity.CENTER_HORIZONTAL);

                    reviewsList.addView(reviewItem);
                }

                // reviewsCount is the total number of reviews. When it is at most pageLimit,
                // everything fits on the first page and the button is hidden: 10 hides it, while
                // 11 keeps it and attaches the listener. Each tap formats
                // seminars_single_reviews_url with seminarId, currentPage as it stands at that
                // moment (1 right after a load) and pageLimit.
                if(Integer.parseInt(reviewsCount) <= pageLimit){
                    loadMoreReviewsButton.setVisibility(View.GONE);
                } else {
                    loadMoreReviewsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MoreLoader mtask = new MoreLoader();
                            mtask.execute(String.format(getResources().getString(R.string.seminars_single_reviews_url), seminarId, currentPage, pageLimit));
                        }
                    });
                }


                // Shows the total count on the reviews tab label, for example "(11)".
                reviewsCountTV.setText("(" + reviewsCount + ")");

                // The update banner appears only when the stored reminder is "show" and
                // checkApiVersion returns false.
                if(loadReminder().equals("show") && !checkApiVersion()){
                	updaterWrapper.setVisibility(View.VISIBLE);
                }
                
                // The content is revealed only now, after every section has been built, and the
                // overlay is removed and refresh re-enabled.
                mainSV.setVisibility(ScrollView.VISIBLE);
            	loadingLayout.setVisibility(LinearLayout.GONE);
            	refreshButton.setEnabled(true);
            	
            	mainSV.smoothScrollTo(0, 0);
            }
            
            
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each time the activity returns to the foreground, a stored "hide" hides the update banner. A
     * stored "show" does not reveal it here; only a successful Loader run does that.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(loadReminder().equals("hide")){
        	updaterWrapper.setVisibility(View.GONE);
        }
    }
    
    /**
     * Fetches one more page of reviews and appends it under the rows that are already shown.
     */
    class MoreLoader extends AsyncTask<String, Boolean, Boolean> {

        /**
         * Disables both load-more and refresh while the request runs, so that neither loader
         * starts on top of it. It clears reviewsArray so that the list holds only the new page;
         * earlier rows stay in reviewsList as views.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            moreReviewsProgress.setVisibility(View.VISIBLE);
            loadMoreReviewsButton.setEnabled(false);
            refreshButton.setEnabled(false);
            reviewsArray.clear();
        }

        /**
         * This response has "reviews" at its top level and a "params" object whose "page" and
         * "pages_count" values are parsed as ints. Any failure is logged and returns false, and a
         * partly filled reviewsArray is then neither rendered nor kept, because the next attempt
         * clears it.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            try {
            	JSONObject mainJSObject = new JSONObject(Functions.getApiJsonString(ActivitySeminarsSingle.this, params[0]));

				JSONArray reviewsJSonArray = new JSONArray(mainJSObject.getString(REVIEWS_ARRAY));

                HashMap<String, Object> hm;

                for ( int i=0; i<reviewsJSonArray.length(); i++ ) {

                    JSONObject jsobject = reviewsJSonArray.getJSONObject(i);

                    hm = new HashMap<String, Object>();
                    hm.put(NID, jsobject.get(NID).toString());
                    hm.put(TITLE, jsobject.get(TITLE).toString());
                    hm.put(BODY, jsobject.get(BODY).toString());
                    reviewsArray.add(hm);
                }

                JSONObject paramsObject = mainJSObject.getJSONObject(PARAMS);

                currentPage = Integer.parseInt(paramsObject.getString(REVIEW_CURRENT_PAGE));
                totalPages = Integer.parseInt(paramsObject.getString(REVIEW_TOTAL_PAGES));
             

            } catch (Exception je) {
                Log.e("Exception", "Ошибка обработки JSON: " + je.getMessage() + ". Класс: ActivitySeminarsSingle, подкласс: MoreLoader, метод: doInBackground. Описание используемых констант можно найти в классе ActivitySeminarsSingle.");
                return false;
            }

            return true;
        }

        /**
         * On failure it shows a connection toast and restores the spinner and both buttons.
         * currentPage is not incremented in that case, so a retry builds its URL from the same
         * page value.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(!result){
				Toast.makeText(ActivitySeminarsSingle.this, getString(R.string.connection_problem_message), Toast.LENGTH_SHORT).show();
				moreReviewsProgress.setVisibility(View.GONE);
				loadMoreReviewsButton.setEnabled(true);
				refreshButton.setEnabled(true);
			} else {
				
				LayoutInflater loadMoreInflater = getLayoutInflater();
				
				// Appends only the rows of the page just fetched, after the existing ones.
				for ( int i=0; i<reviewsArray.size(); i++ ) {
				    View reviewItem = loadMoreInflater.inflate(R.layout.list_item_seminars_review, reviewsList, false);
				    reviewItem.setTag(reviewsArray.get(i).get(NID).toString());

				    TextView reviewBody = (TextView)reviewItem.findViewById(R.id.review_body);
				    reviewBody.setText(Html.fromHtml(reviewsArray.get(i).get(BODY).toString()));

				    TextView reviewTitle = (TextView)reviewItem.findViewById(R.id.review_title);
				    reviewTitle.setText(Html.fromHtml(reviewsArray.get(i).get(TITLE).toString()));

				    reviewsList.addView(reviewItem);

				}
				// The check uses the page number the server reported. For example, page 1 of
				// pages_count 2 hides the button, while page 2 of 5 only re-enables it.
				if(currentPage+1==totalPages){
					loadMoreReviewsButton.setVisibility(View.GONE);
				} else {
					loadMoreReviewsButton.setEnabled(true);
				}
				moreReviewsProgress.setVisibility(View.GONE);
                refreshButton.setEnabled(true);
				// The increment comes after the check, so the next tap sends the reported page
				// plus one; a response with page 1 makes the next request use 2.
				currentPage++;
			}
            
            
        }
    }
}
