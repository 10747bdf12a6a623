/*
 * Shows one news item: the nid passed in the newsId extra is substituted into the news_single_url
 * format, the JSON reply is fetched and parsed by a Loading task, and its title and HTML body are
 * shown in a TextView and a WebView. The header button stays hidden unless the reply carries a
 * share url, in which case it becomes a share button handled by refresh. Links tapped in the body
 * never load inside the WebView; they go to another app or to ActivityWeb.
 */
package moscow.business.school;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

public class ActivityNewsSingle extends BaseActivity{
    public String tag = "NewsSingle";

    private LinearLayout loadLayout, newsContainer;
    private ImageView buttonRefresh;

    private WebView newsWebview;
    /**
     * title and body are written by the background task and read in onPostExecute, which runs only
     * after doInBackground finishes.
     */
    private String newsId, title, body;

    private String SHARE_PARAMS = "share_params";
    private String SHARE_TITLE = "title";
    private String SHARE_URL = "url";

    /**
     * Both stay null until a reply with share_params arrives; a non-null shareURL is what turns on
     * sharing.
     */
    private String shareTitle = null;
    private String shareURL = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.activity_news_single);
        loadLayout = (LinearLayout) findViewById(R.id.load_layout);
        newsContainer = (LinearLayout) findViewById(R.id.news_container);
        newsWebview =(WebView) findViewById(R.id.news_webview);
        buttonRefresh = (ImageView) findViewById(R.id.button_refresh);
        updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);

        // Hidden until a reply with a share url arrives.
        buttonRefresh.setVisibility(View.GONE);

        newsId = getIntent().getStringExtra("newsId");

        Loading newsSingle = new Loading();
        newsSingle.execute(String.format(getResources().getString(R.string.news_single_url), newsId));
    }

    /**
     * Tied by the layouts to the header button, which shares once shareURL is set, and to the
     * retry button, which loads the news item again.
     */
    public void refresh(View v){
        // When the header button is tapped before a share url is known, nothing happens.
        if (v != buttonRefresh) {
            new Loading().execute(String.format(getResources().getString(R.string.news_single_url), newsId));
        } else if (shareURL != null){
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            // The shared text is the title, a space and the url, with the title also sent as the
            // subject.
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle + " " + shareURL);
            startActivity(Intent.createChooser(shareIntent, getText(R.string.menu_share)));
        }
    }

    protected void onDestroy(){
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        // если напоминание стоит hide, то прячем обертку
        if (loadReminder().equals("hide")) updaterWrapper.setVisibility(View.GONE);
    }

    /**
     * Loads the single item; the boolean result chooses between the retry view and showing the
     * content.
     */
    class Loading extends AsyncTask<String, Boolean, Boolean>{

        protected void onPreExecute(){
            super.onPreExecute();
            buttonRefresh.setEnabled(false);
            loadLayout.setVisibility(View.VISIBLE);
            loadLayout.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
            loadLayout.findViewById(R.id.try_reload).setVisibility(View.GONE);
        }

        protected Boolean doInBackground(String... s) {
            try {
                String newsString = Functions.getApiJsonString(ActivityNewsSingle.this, s[0]);

                JSONObject jsobject = new JSONObject(newsString);
                initApiParams(jsobject.getJSONObject("api"));

                // getString throws if body or title is missing, which makes the load count as
                // failed.
                body = jsobject.getString("body");
                title = jsobject.getString("title");

                // optJSONObject returns null when share_params is absent or not an object, leaving
                // both share fields as they were; a missing title gives an empty shareTitle.
                if(jsobject.optJSONObject(SHARE_PARAMS) != null){
                        // A missing url field leaves shareURL null, so no share button is offered.
                        shareTitle = jsobject.getJSONObject(SHARE_PARAMS).optString(SHARE_TITLE);
                        shareURL = jsobject.getJSONObject(SHARE_PARAMS).optString(SHARE_URL, null);
                }

            } catch (Exception je) {
                Log.e("Exception", "Ошибка обработки JSON: " + je + ". Класс: ActivityNewsSingle.");
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // On failure the content stays hidden and the loading layout swaps its progress bar
            // for the retry control.
            if (!result) {
                buttonRefresh.setEnabled(false);
                loadLayout.setVisibility(View.VISIBLE);
                loadLayout.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
                loadLayout.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
            }
            else {

                if (shareURL != null){
                    buttonRefresh.setBackgroundResource(R.drawable.states_button_share);
                    buttonRefresh.setVisibility(View.VISIBLE);
                }

                MBSApplication application = (MBSApplication) getApplication();
                Tracker mTracker = application.getTracker();
                mTracker.setScreenName(trackerString);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                ((TextView) findViewById(R.id.activity_title)).setText(getString(R.string.activity_news_title));
                ((TextView) findViewById(R.id.news_single_title)).setText(title);
                ((TextView) findViewById(R.id.activity_title)).setSelected(true);

                // The body is loaded as HTML text with no base URL, and caching is turned off for
                // this view.
                newsWebview.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
                newsWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                newsWebview.getSettings().setAppCacheEnabled(false);
                newsWebview.setWebViewClient(new WebViewClient() {
                    // Every link is handled here and true is returned, so the WebView itself never
                    // navigates. Links with target=_blank and mail or phone links open in an
                    // outside app, and all others open in ActivityWeb.
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Uri uri = Uri.parse(url);
                        // isOpaque is tested first so getQueryParameter, which throws on opaque
                        // URIs, runs only for hierarchical ones; a target value other than _blank
                        // sends the link to ActivityWeb just like a link with no target.
                        if (uri.isOpaque() || uri.getQueryParameter("target") != null) {
                            if (uri.isOpaque() || uri.getQueryParameter("target").equals("_blank")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(ActivityNewsSingle.this, ActivityWeb.class);
                                intent.putExtra("activity_param", url);
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(ActivityNewsSingle.this, ActivityWeb.class);
                            intent.putExtra("activity_param", url);
                            startActivity(intent);
                        }
                        return true;
                    }
                });


                // The update banner appears only when the reminder is show and checkApiVersion
                // returns false.
                if (loadReminder().equals("show")) if (!checkApiVersion()) updaterWrapper.setVisibility(View.VISIBLE);

                // The content is revealed only after the title and body have been filled in.
                loadLayout.setVisibility(View.GONE);
                newsContainer.setVisibility(View.VISIBLE);

                buttonRefresh.setEnabled(true);
            }
        }
    }
}
