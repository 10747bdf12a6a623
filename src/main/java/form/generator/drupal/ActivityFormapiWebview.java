/*
 * Shows an HTML fragment from the launching intent's "htmlData" extra. The fragment is wrapped by
 * Functions.htmlTemplate and shown in a WebView that fills the container of the shared formapi
 * layout. The loading, updater and refresh views of that layout are hidden. back(View) has the
 * signature of a layout click handler and just finishes the activity.
 */
package form.generator.drupal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import moscow.business.school.Functions;
import moscow.business.school.R;

public class ActivityFormapiWebview extends Activity {

	protected WebView wv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_formapi);

		LinearLayout load_layout = (LinearLayout) findViewById(R.id.load_layout);
		load_layout.setVisibility(View.GONE);

		LinearLayout updater_wrapper = (LinearLayout) findViewById(R.id.updater_wrapper);
		updater_wrapper.setVisibility(View.GONE);

		Intent intent = getIntent();
		String htmlData = intent.getStringExtra("htmlData");
		
		RelativeLayout.LayoutParams MATCH_PARENT = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		// The WebView is made in code and added to R.id.container, so the layout file needs that
		// container but no WebView of its own.
		wv = new WebView(this);
		wv.setLayoutParams(MATCH_PARENT);
		// With a null base URL, relative links or images in the templated HTML have no page
		// address to resolve against.
		wv.loadDataWithBaseURL(null, Functions.htmlTemplate(htmlData), "text/html", "utf-8", null);
		wv.getSettings().setAppCacheEnabled(false);

		LinearLayout ll = (LinearLayout) findViewById(R.id.container);
		ll.setLayoutParams(MATCH_PARENT);
		ll.addView(wv);

		ImageView button_refresh = (ImageView) findViewById(R.id.button_refresh);
		button_refresh.setVisibility(View.GONE);
	}

	public void back(View v) {
		finish();
	}
}
