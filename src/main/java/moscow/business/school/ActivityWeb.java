package moscow.business.school;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the web page given in the "activity_param" extra. When the "title" and "url" extras are
 * given, the header's refresh button becomes a share button for them.
 */
public class ActivityWeb extends BaseActivity {
    public String tag = "ActivityWeb";

    private ImageView buttonRefresh;
    private TextView activityTitle;

    private WebView webView;

    /**
     * Intent extra keys: the page to load, and the optional share pair.
     */
    private String ACTIVITY_PARAM = "activity_param";
    private String SHARE_TITLE = "title";
    private String SHARE_URL = "url";

    private String pageUrl;

    /**
     * Both stay null unless the caller passed them, and together they decide whether sharing is
     * offered.
     */
    private String shareTitle = null;
    private String shareURL = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.activity_web);
        loadingLayout = (LinearLayout) findViewById(R.id.load_layout);
        webView = (WebView) findViewById(R.id.web_webview);
        buttonRefresh = (ImageView) findViewById(R.id.button_refresh);
        activityTitle = (TextView) findViewById(R.id.activity_title);

        // Null when the caller gave no "activity_param" extra.
        pageUrl = getIntent().getStringExtra(ACTIVITY_PARAM);
        shareTitle = getIntent().getStringExtra(SHARE_TITLE);
        shareURL = getIntent().getStringExtra(SHARE_URL);

        // Sharing needs both extras. With only one, the header shows the page's title and the
        // button keeps calling refresh.
        if (shareTitle != null && shareURL != null) {
            activityTitle.setText(shareTitle);
            // Here the header button means share; the retry button still calls refresh(View).
            buttonRefresh.setBackgroundResource(R.drawable.states_button_share);
            buttonRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share();
                }
            });
        }
        // Selection is what lets the TextView run its marquee scrolling when the layout enables
        // it.
        activityTitle.setSelected(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Without a share title the header shows the page's own title.
                if (shareTitle == null && view.getTitle() != null) {
                    activityTitle.setText(view.getTitle());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // After a load error the overlay returns showing the retry block rather than the
                // progress bar.
                loadingLayout.setVisibility(View.VISIBLE);
                loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
                loadingLayout.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
            }
        });

        // The page shows itself as it loads; the overlay only holds the retry block after an error.
        loadingLayout.setVisibility(View.GONE);
        webView.loadUrl(pageUrl);
    }

    /**
     * Tied to the header's refresh button (when it is no share button) and to the retry button by
     * the layouts: loads the page again.
     */
    public void refresh(View v) {
        // The overlay is hidden before reloading. A new error brings it back through
        // onReceivedError.
        loadingLayout.setVisibility(View.GONE);
        webView.reload();
    }

    private void share() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        // The subject carries the title alone for apps that use one. The text joins title and URL
        // with a space.
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle + " " + shareURL);
        // A chooser lets the user pick the target app on every share.
        startActivity(Intent.createChooser(shareIntent, getText(R.string.menu_share)));
    }
}
