package moscow.business.school;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

/**
 * Shows one video course loaded from the API by the id passed as the "entity_id" extra, with
 * collapsible results, program and price sections and an order button.
 */
public class ActivityVideocourse extends BaseActivity{

    public String tag = "Videocourse single";

    // Id of the video course to show
    private String videocourseId;

    // loader layout
    private LinearLayout loadLayout;

    // Activity layout
    private WebView teaserWebview;
    private WebView resultsWebview;
    private WebView programWebview;
    private TextView priceTextview;
    private TextView oldPriceTextview;

    // API-related vars
    private final String API_REQUEST_URI = "https://school.example/api/online/";
    private final String API_ORDER_URI = "https://school.example/api/online_order.json?webinar_nid=";

    /**
     * The !important rules force black, left-aligned text on a white background, overriding colour
     * and alignment styles inside the HTML that comes from the API.
     */
    private final String HTML_WRAPPER_LEFT = "<html><body style=\"background:#fff; color:#000;\"><style>" +
                                             "html, body, p, div, font, u, b, i, li, a, table, h1, h2, h3, h4, h5, h6{" +
                                             "color:#000 !important;" +
                                             "text-align:left !important;" +
                                             "}</style>";
    private final String HTML_WRAPPER_RIGHT = "</body></html>";

    // API's response string constants
    private final String API_WEBINAR = "webinar";
    private final String API_TITLE = "title";
    private final String API_IMAGE = "image";
    private final String API_TEASER = "teaser";
    private final String API_PROGRAM = "program";
    private final String API_IN_RESULTS = "in_results";

    private final String API_PRICE = "price";
    private final String API_OLD_PRICE = "old_price";
    private final String API_CURRENCY = "currency";

    private final String API_TIME = "time";

    // These vars are intended to parse and keep response data
    // webinar
    private String videoTitle;
    private String videoTeaser;
    private String videoProgram;
    private String videoResults;
    private String videoLength;
    // price:
    private String videoPrice;
    private String videoOldPrice;
    private String videoCurrency;

    // Expanders' vars declaration
    private LinearLayout resultsExpander;
    private LinearLayout programExpander;
    private LinearLayout priceExpander;

    // Here we have TextView for video duration info on Video Course Page
    private TextView lengthTextView;

    // Here we have TextView for course title on Video Course Page
    private TextView courseTitle;

    // Button "Order" by Video Course detail page
    private Button btnOrder;

    private ImageView refresher; // R.id.button_refresh

    private DisplayImageOptions options;
    private ImageLoader imageLoader;

    // Flag for first loading
    private boolean firstLoading = true;

    // Flag for expander if expanded or not
    private boolean isResultsExp = false;
    private boolean isProgramExp = false;
    private boolean isPriceExp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init UIL:
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        this.options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_action_picture)
                .showImageForEmptyUri(R.drawable.ic_action_picture)
                .showImageOnLoading(R.drawable.ic_action_picture)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // We get videocourse page Id from intent extra
        this.videocourseId = this.getIntent().getStringExtra("entity_id");
        // finish() does not end onCreate, so the layout is still set up below, and the API request
        // is guarded by its own null check.
        if (this.videocourseId == null) {
            finish();
        }
        // Set Video Course Page layout
        setContentView(R.layout.activity_videocourses_single);

        // Finding "Video Course" page layout elements
        ((TextView) findViewById(R.id.activity_title)).setText(R.string.activity_videocourses_single_title);

        // Finding button to refresh - "view restart" button
        this.refresher = (ImageView) findViewById(R.id.button_refresh);
        // Wrapper of "view restart" button
        this.updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);
        // Wrapper of loader layout
        this.loadLayout = (LinearLayout) findViewById(R.id.load_layout);
        // Rendered teaser (webinar description) from API response
        this.teaserWebview = (WebView) findViewById(R.id.webview_teaser);
        // Rendered Results in putting into practice, shown ON button click
        this.resultsWebview = (WebView) findViewById(R.id.webview_results);
        // Rendered Course program, shown ON button click
        this.programWebview = (WebView) findViewById(R.id.webview_program);
        // TextView for webinar price, ON button click
        this.priceTextview = (TextView) findViewById(R.id.textview_price);
        // Old (struck-through) price
        this.oldPriceTextview = (TextView) findViewById(R.id.textview_old_price);

        // Getting reference to layouts of expanders
        this.resultsExpander = (LinearLayout) findViewById(R.id.results_exp);
        this.programExpander = (LinearLayout) findViewById(R.id.program_exp);
        this.priceExpander = (LinearLayout) findViewById(R.id.price_exp);

        // TextView for webinar duration on interface:
        this.lengthTextView = (TextView) findViewById(R.id.length);
        // TextView for course title  on interface:
        this.courseTitle = (TextView) findViewById(R.id.title);

        // Button for ordering online course page:
        this.btnOrder = (Button) findViewById(R.id.button_order);

        // Common WebViewClient for a bunch of webviews
        WebViewClient wvc = (new WebViewClient(){
            // Overriding WebViewClient's method to
            // set whether a location should be handled
            // by interapplication intent or displayed on
            // WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Getting Url from the client requests
                Uri uri = Uri.parse(url);

                // Only target=_blank or a mail or phone (opaque) link hands the link to another
                // app; any other target, or none, opens it in ActivityWeb.
                if (uri.isOpaque() || uri.getQueryParameter("target") != null){
                    // If there is "target" parameter in URL, or it is a mail or phone link:
                    if (uri.isOpaque() || uri.getQueryParameter("target").equals("_blank")) {
                        // We start a new activity that can handle the URL
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        // In other case - load URL in new WebView Activity
                        Intent intent = new Intent(ActivityVideocourse.this, ActivityWeb.class);
                        intent.putExtra("activity_param", url);
                        startActivity(intent);
                    }
                } else {
                    // if target parameter does not exist in url we
                    // load url in new WebView Activity
                    Intent intent = new Intent(ActivityVideocourse.this, ActivityWeb.class);
                    intent.putExtra("activity_param", url);
                    startActivity(intent);
                }

                // Returning true means these WebViews never navigate away from the loaded HTML
                // themselves.
                return true;
            }
        });

        // Setting up WebViewClient for the teaser WebView
        this.teaserWebview.setWebViewClient(wvc);
        // Caching is turned off so each load shows the current API content rather than a stored
        // copy.
        this.teaserWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.teaserWebview.getSettings().setAppCacheEnabled(false);

        // Setting up WebViewClient for the Results WebView
        this.resultsWebview.setWebViewClient(wvc);
        this.resultsWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.resultsWebview.getSettings().setAppCacheEnabled(false);

        // Setting up WebViewClient for the Program WebView
        this.programWebview.setWebViewClient(wvc);
        this.programWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.programWebview.getSettings().setAppCacheEnabled(false);

        // Here we send request to API and load HTML into
        // WebViews
        if (this.videocourseId != null){
            AsyncApiRequest aar = new AsyncApiRequest();
            aar.execute(API_REQUEST_URI + this.videocourseId + ".json");
        }

    }

    // Hides the "view restart" wrapper if the reminder says so
    @Override
    protected void onResume() {
        super.onResume();
        // Hides the "view restart" wrapper when the saved reminder is "hide"; refresh() saves
        // "show".
        if (loadReminder().equals("hide")) {
            this.updaterWrapper.setVisibility(View.GONE);
        }

    }

    /**
     * Called by the "view restart" button. It saves "show" and reloads the course only when an id
     * is present.
     */
    public void refresh(View v) {
        saveReminder("show");
        if (this.videocourseId != null) {
            AsyncApiRequest aar = new AsyncApiRequest();
            aar.execute(API_REQUEST_URI + this.videocourseId + ".json");
        }
        // Every time we reload the activity we must render expanded
        // webviews to un-expanded state
        this.isResultsExp = false;
        this.isProgramExp = false;
        this.isPriceExp = false;
    }

    // Listener for order button. Starting ActivityFormapi for current
    // video course.
    public void openOrderForm(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityFormapi.class);
        // The course id is appended as webinar_nid, so the form always refers to the course shown
        // here.
        intent.putExtra("url", this.API_ORDER_URI + this.videocourseId);
        startActivity(intent);
    }

    /*
    * Here we put asynchronous http request to API
    * */
    class AsyncApiRequest extends AsyncTask<String, Boolean, Boolean> {

        /**
         * Disables refresh while a request runs and hides all content, so nothing from a previous
         * load stays on screen during loading or after a failure.
         */
        @Override
        protected void onPreExecute() {
            refresher.setEnabled(false);
            loadLayout.setVisibility(View.VISIBLE);
            loadLayout.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
            loadLayout.findViewById(R.id.try_reload).setVisibility(View.GONE);
            teaserWebview.setVisibility(View.GONE);
            resultsWebview.setVisibility(View.GONE);
            programWebview.setVisibility(View.GONE);

            priceTextview.setVisibility(View.GONE);
            oldPriceTextview.setVisibility(View.GONE);

            resultsExpander.setVisibility(View.GONE);
            programExpander.setVisibility(View.GONE);
            priceExpander.setVisibility(View.GONE);

            lengthTextView.setVisibility(View.GONE);
            courseTitle.setVisibility(View.GONE);

            btnOrder.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Any failure in fetching or parsing is caught below and returns false, which
                // shows the retry view.
                String apiResponse = Functions.getApiJsonString(ActivityVideocourse.this, params[0]);
                JSONObject mainJson = new JSONObject(apiResponse);
                // A missing "api" object throws and fails the whole load, just like a missing
                // "webinar" object.
                initApiParams(mainJson.getJSONObject("api"));
                JSONObject webinarObject = mainJson.optJSONObject(API_WEBINAR);
                if (webinarObject == null) return false;
                videoTitle = webinarObject.optString(API_TITLE);
                videoLength = webinarObject.optString(API_TIME);
                // optString gives "" for a missing key, so the label is added only when a duration
                // exists. For example, "3 часа" becomes "Продолжительность курса: 3 часа".
                if (!videoLength.isEmpty()) {
                    videoLength = "Продолжительность курса: " + videoLength;
                }
                videoTeaser = webinarObject.optString(API_TEASER);
                videoResults = webinarObject.optString(API_IN_RESULTS);
                videoProgram = webinarObject.optString(API_PROGRAM);
                JSONObject priceJson = webinarObject.optJSONObject(API_PRICE);
                if (priceJson != null){
                    videoPrice = priceJson.optString(API_PRICE);
                    videoOldPrice = priceJson.optString(API_OLD_PRICE);
                    videoCurrency = priceJson.optString(API_CURRENCY);
                } else {
                    // Without a price object, a placeholder text is shown instead. It is not
                    // empty, so the price section still appears, and the empty old price stays
                    // hidden when it is expanded.
                    videoPrice = "Стоимость не указана";
                    videoOldPrice = "";
                    videoCurrency = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The content views stay hidden from onPreExecute. Only the retry view replaces the
            // progress bar.
            if (!result) {
                refresher.setEnabled(true);
                loadLayout.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
                loadLayout.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
            } else {
                Tracker t = ((MBSApplication) getApplication()).getTracker();
                // A screen view is sent only after a successful load.
                t.setScreenName(trackerString);
                t.send(new HitBuilders.ScreenViewBuilder().build());

                if (firstLoading) {
                    firstLoading = false;
                }

                // Rendering title:
                courseTitle.setText(videoTitle);

                // Rendering video duration text
                lengthTextView.setText(videoLength);

                // Rendering teaser
                teaserWebview.loadDataWithBaseURL(null, HTML_WRAPPER_LEFT + videoTeaser + HTML_WRAPPER_RIGHT, "text/html", "utf-8", null);

                // Here we render results HTML data and setup expander for Results WebView
                if (!videoResults.isEmpty()) {
                    // Empty results leave the expander hidden as set in onPreExecute. Each load
                    // sets a new click listener, which replaces the previous one.
                    resultsWebview.loadDataWithBaseURL(null, HTML_WRAPPER_LEFT + videoResults + HTML_WRAPPER_RIGHT, "text/html", "utf-8", null);
                    ((TextView) resultsExpander.findViewById(R.id.expander_title)).setText(R.string.activity_videocourses_single_results_title);
                    ((ImageView) resultsExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_open);
                    // The expander is shown but its WebView stays hidden until tapped, which
                    // matches the reset flag.
                    resultsExpander.setVisibility(View.VISIBLE);
                    // Here is listener for Results Expander:
                    resultsExpander.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isResultsExp){
                                // Setting Results Webview GONE
                                resultsWebview.setVisibility(View.GONE);
                                ((ImageView) resultsExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_open);
                                isResultsExp = false;
                            } else {
                                // Setting Results Webview VISIBLE
                                resultsWebview.setVisibility(View.VISIBLE);
                                ((ImageView) resultsExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_close);
                                isResultsExp = true;
                            }
                        }
                    });
                }

                // Here we render program HTML data and setup expander for Program WebView
                if (!videoProgram.isEmpty()) {
                    // Same rules as the results section: nothing is shown when the program is
                    // empty.
                    programWebview.loadDataWithBaseURL(null, HTML_WRAPPER_LEFT + videoProgram + HTML_WRAPPER_RIGHT, "text/html", "utf-8", null);
                    ((TextView) programExpander.findViewById(R.id.expander_title)).setText(R.string.activity_videocourses_single_programm_title);
                    ((ImageView) programExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_open);
                    programExpander.setVisibility(View.VISIBLE);
                    programExpander.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isProgramExp){
                                // Setting Program Webview GONE
                                programWebview.setVisibility(View.GONE);
                                ((ImageView) programExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_open);
                                isProgramExp = false;
                            } else {
                                // Setting Program Webview VISIBLE
                                programWebview.setVisibility(View.VISIBLE);
                                ((ImageView) programExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_close);
                                isProgramExp = true;
                            }
                        }
                    });
                }

                // Here we set up Price Expander --without- html render
                if (!videoPrice.isEmpty()) {
                    // The currency is appended with a space, for example "4900" and "RUB" give
                    // "4900 RUB". With the placeholder and an empty currency, only a trailing
                    // space is added.
                    priceTextview.setText(videoPrice + " " + videoCurrency);
                    oldPriceTextview.setText(videoOldPrice + " " + videoCurrency);
                    // OR keeps the existing paint flags, so repeating this on every reload gives
                    // the same result.
                    oldPriceTextview.setPaintFlags(oldPriceTextview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    ((TextView) priceExpander.findViewById(R.id.expander_title)).setText(R.string.activity_videocourses_single_price_title);
                    ((ImageView) priceExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_open);
                    priceExpander.setVisibility(View.VISIBLE);
                    priceExpander.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isPriceExp){
                                priceTextview.setVisibility(View.GONE);
                                oldPriceTextview.setVisibility(View.GONE);
                                ((ImageView) priceExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_open);
                                isPriceExp = false;
                            } else {
                                priceTextview.setVisibility(View.VISIBLE);
                                // The struck-through old price is shown only when the API gave
                                // one.
                                if (!videoOldPrice.isEmpty()){
                                    oldPriceTextview.setVisibility(View.VISIBLE);
                                } else {
                                    oldPriceTextview.setVisibility(View.GONE);
                                }
                                ((ImageView) priceExpander.findViewById(R.id.expander_image)).setImageResource(R.drawable.arrow_close);
                                isPriceExp = true;
                            }
                        }
                    });
                }

                // Making course description webview visible
                teaserWebview.setVisibility(View.VISIBLE);

                // making Video Course page header elements visible
                lengthTextView.setVisibility(View.VISIBLE);
                courseTitle.setVisibility(View.VISIBLE);

                // Making payment button visible
                btnOrder.setVisibility(View.VISIBLE);

                // Finishing all UI things:
                refresher.setEnabled(true);
                // The loader is hidden last, once all content and the refresh button are ready.
                loadLayout.setVisibility(View.GONE);
            }
        }
    }
}
