/*
 * Loads one video's JSON from a URL built by formatting the "nid" extra into
 * R.string.youtube_single_url, then shows its title, description and picture and a watch button.
 * LoadVideo reads the "api" block, the video fields and an optional "share_params" object into
 * fields of the activity in the background, and onPostExecute fills the views from them on the UI
 * thread. The header button does two jobs: it reloads until a load has set shareURL, and after
 * that it shares. openVideo and the image loader work from what the last successful load stored.
 */
package moscow.business.school;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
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
 * Shows one video loaded from the URL in R.string.youtube_single_url by the "nid" extra: its title,
 * picture and description, and a button that opens the video's URL in an outside app.
 */
public class ActivityYoutubeSingle extends BaseActivity {

	public String tag = "YoutubeSingle";
	ImageView refreshButton;

	String videoId;

	TextView titleTV;
	TextView descriptionTV;
	ImageView videoImage;
	Button watchButton;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	/**
	 * These are keys of the optional share block in the JSON answer, not intent extras.
	 */
	private String
		SHARE_PARAMS = "share_params",
		SHARE_TITLE = "title",
		SHARE_URL = "url";

	/**
	 * Only a load that finds a "share_params" object sets these; nothing here sets them back to
	 * null.
	 */
	private String
		shareTitle = null,
		shareURL = null;

	/**
	 * doInBackground writes these and onPostExecute and openVideo read them; videoUrl is null
	 * until a load succeeds.
	 */
	private String
		videoTitle,
		videoDescription,
		videoImageUrl,
		videoUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.activity_youtube_single);

		loadingLayout = (LinearLayout) findViewById(R.id.load_layout);
		updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);
		refreshButton = (ImageView) findViewById(R.id.button_refresh);
		titleTV = (TextView) findViewById(R.id.youtube_single_title);
		descriptionTV = (TextView) findViewById(R.id.youtube_single_description);
		videoImage = (ImageView) findViewById(R.id.youtube_single_image);
		watchButton = (Button) findViewById(R.id.youtube_single_watch);

		((TextView) findViewById(R.id.activity_title)).setText(R.string.activity_youtube_single_title);

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// One placeholder picture covers loading, failure and an empty URI, and loaded images are
		// cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ic_action_picture)
				.showImageForEmptyUri(R.drawable.ic_action_picture)
				.showImageOnLoading(R.drawable.ic_action_picture)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();

		videoId = getIntent().getStringExtra("nid");

		LoadVideo lv = new LoadVideo();
		// videoId fills the first format argument of the URL string resource.
		lv.execute(String.format(getResources().getString(R.string.youtube_single_url), videoId));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(loadReminder().equals("hide")){
			updaterWrapper.setVisibility(View.GONE);
		}
	}

	/**
	 * Shares the video once a load has set shareURL, otherwise reloads it.
	 */
	public void refresh(View v){
		// shareURL can be "" when share_params lacks "url", because optString returns ""; sharing
		// is still chosen then, and the text is the title followed by a space.
		if (shareURL != null) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle + " " + shareURL);
			startActivity(Intent.createChooser(sendIntent, getText(R.string.menu_share)));
		} else {
			// Saving "show" lets the update banner reappear after this load when the versions
			// differ.
			saveReminder("show");
			LoadVideo lv = new LoadVideo();
			lv.execute(String.format(getResources().getString(R.string.youtube_single_url), videoId));
		}
	}

	/**
	 * Bound from the layout (picture and watch button): opens the video's URL in an app that can
	 * play it.
	 */
	public void openVideo(View v){
		// Nothing happens when videoUrl is null (no successful load yet) or "" (the answer had no
		// video_url).
		if (videoUrl != null && !videoUrl.equals("")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
			startActivity(intent);
		}
	}

	class LoadVideo extends AsyncTask<String, Boolean, Boolean> {

		private final static String YOUTUBE_VIDEO = "video";
		private final static String YOUTUBE_VIDEO_TITLE = "title";
		private final static String YOUTUBE_VIDEO_TEASER = "description";
		private final static String YOUTUBE_VIDEO_IMAGE = "image";
		private final static String YOUTUBE_VIDEO_URL = "video_url";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling the button stops it from starting a second load while this one runs.
			refreshButton.setEnabled(false);
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
			loadingLayout.findViewById(R.id.try_reload).setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				JSONObject mainJSObject = new JSONObject(Functions.getApiJsonString(ActivityYoutubeSingle.this, params[0]));
				// A missing "api" block or any of its keys throws and fails the whole load.
				initApiParams(mainJSObject.getJSONObject("api"));
				// The video object and its title are required; the other keys may be absent.
				JSONObject videoJSObject = mainJSObject.getJSONObject(YOUTUBE_VIDEO);
				videoTitle = videoJSObject.getString(YOUTUBE_VIDEO_TITLE);
				// optString gives "" for a missing key, and onPostExecute relies on that when it
				// compares the image and video URLs with "".
				videoDescription = videoJSObject.optString(YOUTUBE_VIDEO_TEASER);
				videoImageUrl = videoJSObject.optString(YOUTUBE_VIDEO_IMAGE);
				videoUrl = videoJSObject.optString(YOUTUBE_VIDEO_URL);
				// optJSONObject is null when the key is missing or is not an object, so only an
				// object turns sharing on.
				if (mainJSObject.optJSONObject(SHARE_PARAMS) != null) {
					shareTitle = mainJSObject.getJSONObject(SHARE_PARAMS).optString(SHARE_TITLE);
					shareURL = mainJSObject.getJSONObject(SHARE_PARAMS).optString(SHARE_URL);
				}
			} catch (Exception je) {
				Log.e("Exception", "Ошибка обработки JSON: "+ je.getMessage() +". Класс: ActivityYoutubeSingle, подкласс: LoadVideo, метод: doInBackground.");
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On failure the overlay stays up with the retry block in place of the progress bar.
			if(!result) {
				refreshButton.setEnabled(true);
				loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
				loadingLayout.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
			} else {
				// The share icon goes with refresh() now sharing instead of reloading.
				if (shareURL != null) {
					refreshButton.setBackgroundResource(R.drawable.states_button_share);
				}
				refreshButton.setVisibility(View.VISIBLE);

				Tracker t = ((MBSApplication) getApplication()).getTracker();
				t.setScreenName(trackerString);
				t.send(new HitBuilders.ScreenViewBuilder().build());

				// Title and description are parsed as HTML; a missing description becomes "" and
				// shows empty.
				titleTV.setText(Html.fromHtml(videoTitle));
				descriptionTV.setText(Html.fromHtml(videoDescription));
				if (!videoImageUrl.equals("")) {
					imageLoader.displayImage(videoImageUrl, videoImage, options);
					videoImage.setVisibility(View.VISIBLE);
				} else {
					videoImage.setVisibility(View.GONE);
				}
				// Without a video URL there is nothing to watch, so the button is hidden.
				if (!videoUrl.equals("")) {
					watchButton.setVisibility(View.VISIBLE);
				} else {
					watchButton.setVisibility(View.GONE);
				}

				// The banner appears only when "show" is saved and the API version differs from
				// this app's versionCode.
				if(loadReminder().equals("show") && !checkApiVersion()){
					updaterWrapper.setVisibility(View.VISIBLE);
				}

				loadingLayout.setVisibility(View.GONE);
				refreshButton.setEnabled(true);
			}
		}
	}
}
