/*
 * Drives the app's main screen: it fetches one JSON document from the main menu URL and turns it
 * into three things, a menu list sorted by weight, an auto-advancing banner pager with dot
 * indicators, and an optional notifications list. It then routes taps and incoming links to other
 * screens by a screen-name string. Each load runs through the inner Loading task: onPreExecute
 * empties the shared lists and locks the controls on the UI thread, doInBackground fills the
 * lists, and onPostExecute rebuilds the menu, banners and notifications views before calling
 * onIntentData. onResume and refresh start loads, and onResume skips starting one while
 * loadRunning is set. Banners advance through a java.util.Timer whose bannersSlidingTask posts to
 * the UI thread and obeys the sliding flag that onResume sets and onPause clears.
 */
package moscow.business.school;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import moscow.business.school.adapters.AdapterMainMenuList;
import moscow.business.school.adapters.MainPagerAdapter;
import moscow.business.school.adapters.NotificationsListView;
import moscow.business.school.adapters.NotificationsToggleButton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BaseActivity, which supplies the inherited fields and helpers used here without a
 * declaration, such as updaterWrapper, PREFS_FILE_NAME, trackerString, apiJsonUpdateUrl,
 * loadAppState, initApiParams, checkApiVersion and saveReminder.
 */
public class ActivityMainNew extends BaseActivity {
	public String tag = "MainActivity";
	/**
	 * Shared singleton; both the advertising-ID thread started in onCreate and onResume call into
	 * it.
	 */
	public MobileAppTracker mobileAppTracker = null; // Tracker
	private LinearLayout launchScreen;
	private LinearLayout loadingLayout;
	private LinearLayout mainWrapper;
	private ListView mainMenuLV;
	private ImageView buttonRefresh;
	private ViewPager bannersVP;
	private LinearLayout vpPaginator;
	private NotificationsToggleButton notificationsToggleButton;
	private NotificationsListView notificationsListView;
	// CONSTANTS
	private static final String ACTIVITY_NAME = "activity_name";
	/**
	 * Key for the target screen's argument; the parser stores an empty string when the JSON omits
	 * it, so the later toString calls on this map value never see null.
	 */
	private static final String ACTIVITY_PARAM = "activity_param";
	/**
	 * Optional top-level JSON key whose value replaces bannerDelay, in milliseconds.
	 */
	private static final String BANNER_DELAY = "banner_delay";
	// Reference to the pages in ViewPager
	private List<ImageView> pagesItems;
	// Image loader
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * SharedPreferences keys read by loadLastNews; this class reads them but never writes them.
	 */
	private String LAST_NEWS_TIMESTAMP = "last_news_timestamp";
	private String LAST_NEWS_NID = "last_news_nid";
	/**
	 * A load adds the last_timestamp and last_nid query parameters only when both of these are
	 * non-empty.
	 */
	private String lastNewsTimestamp = "";
	private String lastNewsNid = "";
	/**
	 * Screen names compared with activity_name values from links, menu rows and banners; each
	 * matching branch opens a different activity.
	 */
	String EXT_BROWSER = "shared_application";
	String NEWS = "news";
	String NEWS_SINGLE = "news_single";
	String SEMINARS = "seminars_categories";
	String SEMINARS_SINGLE = "seminars_single";
	String TUTORS = "tutors_list";
	String TUTORS_SINGLE = "tutors_single";
	String MAP = "map";
	String WEBVIEW = "webview";
	String INTERNATIONAL = "international";
	String FORM = "formActivity";
	String YOUTUBE_LIST = "youtube";
	String YOUTUBE_SINGLE = "youtube_single";
	String EVENTS = "events";
	String EVENTS_SINGLE = "events_single";
	String VIDEOCOURSES = "videocourses";
	String VIDEOCOURSE_SINGLE = "videocourse_single";
	String REMOTE_NOTIFICATIONS = "remote_notifications";
	/**
	 * Keys copied from each remote_notifications entry into notificationsArray; an entry whose
	 * read value prints as 0 counts toward activeNotificationsCount.
	 */
	String NOTIF_TITLE = "title";
	String NOTIF_CUSTOM_URI = "custom_url";
	String NOTIF_READ = "read";
	String NOTIF_DATE = "timeago";
	/**
	 * Auto-slide period in milliseconds, used both as the first delay and as the repeat interval:
	 * 7000 gives a first slide 7 s after scheduling and another every 7 s after that.
	 */
	long bannerDelay = 7000;
	/**
	 * True only between onResume and onPause; bannersSlidingTask moves nothing while it is false.
	 */
	boolean sliding = false;
	/**
	 * Set by doInBackground from whether the api object has remote_notifications, then read by
	 * onPostExecute.
	 */
	private boolean showNotificationsToggleButton = true;
	/**
	 * Replaced with a new Timer each time sliding restarts, because a cancelled java.util.Timer
	 * cannot schedule again.
	 */
	Timer timer = new Timer();
	/**
	 * Backs the menu adapter and is filled from menuArrayListHelper only after a successful load,
	 * so a failed parse leaves the shown menu as it was.
	 */
	private ArrayList<HashMap<String, Object>> menuArrayList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Cleared in onPreExecute and filled by doInBackground off the UI thread.
	 */
	private ArrayList<HashMap<String, Object>> menuArrayListHelper = new ArrayList<HashMap<String, Object>>();
	/**
	 * Parsed banners in weight order; each banner button stores its index into this list as its
	 * tag.
	 */
	private ArrayList<HashMap<String, Object>> bannersArray = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> notificationsArray = new ArrayList<HashMap<String, Object>>();
	/**
	 * Number of notifications with read equal to 0; onPreExecute resets it to zero.
	 */
	private int activeNotificationsCount;
	/**
	 * Inflated banner views handed to MainPagerAdapter, one per bannersArray entry and in the same
	 * order.
	 */
	private ArrayList<View> banners = new ArrayList<View>();
	private AdapterMainMenuList adapter;
	/**
	 * Link that opened the activity; onIntentData consumes it once and then sets it to null.
	 */
	private Uri data; // intent data
	/**
	 * Project number passed to GCMRegistrar.register when no registration ID exists.
	 */
	private String SENDER_ID = "YOUR_GCM_SENDER_ID"; // Google project number
	/**
	 * Stays true until the first successful load, so only loads before then hide mainWrapper while
	 * they run.
	 */
	private boolean firstLoading = true;
	/**
	 * Set in onPreExecute and cleared in onPostExecute on both outcomes.
	 */
	private boolean loadRunning = false;
	private DisplayMetrics dm; // Calculate diagonal
	/**
	 * Screen diagonal in inches; the banner layout picks one of three bands from it: 8 and above,
	 * 6 up to 8, and under 6.
	 */
	private double diagonal;
	/**
	 * Keys of the optional share_params object, also used as the share extras passed to
	 * ActivityWeb.
	 */
	private String SHARE_PARAMS = "share_params";
	private String SHARE_TITLE = "title";
	private String SHARE_URL = "url";
	private String shareTitle = null;
	private String shareURL = null;
	/**
	 * U+2060 word joiner, added around banner text only when fixString holds it.
	 */
	final String WORD_JOINER = "\u2060";
	/**
	 * Stays empty except on SDK levels HONEYCOMB_MR1 through ICE_CREAM_SANDWICH_MR1, where
	 * onCreate sets it to WORD_JOINER.
	 */
	private String fixString = "";

	/**
	 * Binds views, sets up the image loader, starts the advertising-ID lookup, decides on the
	 * launch screen, measures the diagonal and registers for GCM. It starts no data load; the
	 * onResume that follows onCreate does that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requests a 32-bit RGBA window surface before the layout is set.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.activity_main_new);
		data = getIntent().getData();
		launchScreen = (LinearLayout) findViewById(R.id.launch_screen);
		loadingLayout = (LinearLayout) findViewById(R.id.load_layout);
		mainWrapper = (LinearLayout) findViewById(R.id.main_wrapper);
		updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);
		mainMenuLV = (ListView) findViewById(R.id.main_menu_list);
		buttonRefresh = (ImageView) findViewById(R.id.button_refresh);
		bannersVP = (ViewPager) findViewById(R.id.view_pager_banners);
		vpPaginator = (LinearLayout) findViewById(R.id.view_pager_paginator);
		notificationsToggleButton = (NotificationsToggleButton) findViewById(R.id.mainpage_notif_toggle);
		notificationsListView = (NotificationsListView) findViewById(R.id.notif_lv);

		// Load Images
		imageLoader = ImageLoader.getInstance();
		// Initialises the shared ImageLoader with default settings; the banner images in
		// onPostExecute depend on this having run.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// Banner images are cached in memory and on disk, so later reloads can reuse downloaded
		// images.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

		// Set a Mobile App Tracker
		mobileAppTracker = MobileAppTracker.getInstance();

		// Get Google Advertising ID in thread
		new Thread(new Runnable() {
			// Runs off the UI thread because getAdvertisingIdInfo blocks. On any of the four
			// caught failures the tracker is given the Android ID instead of the advertising ID.
			public void run() {
				try {
					// [GoogleAID]
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(getApplicationContext());
					mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
				} catch (IOException e) {
					// Use alternative ID - Android ID (SSAID)
					mobileAppTracker.setAndroidId(
							Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
				} catch (GooglePlayServicesNotAvailableException e) {
					mobileAppTracker.setAndroidId(
							Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
				} catch (GooglePlayServicesRepairableException e) {
					mobileAppTracker.setAndroidId(
							Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
				} catch (NullPointerException e) {
					mobileAppTracker.setAndroidId(
							Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
				}

			}
		}).start();

		// Check first launch in app session
		String first_launch = loadAppState();
		// Hides the launch screen at once when the stored state reads "true"; this method then
		// stores "true" and onDestroy stores "false".
		if (first_launch.equals("true")) {
			launchScreen.setVisibility(View.GONE);
		}
		saveAppState("true");

		// Calculate screen diagonal
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Converts pixels to inches on each axis and applies Pythagoras: 1080x1920 px at 480 dpi
		// gives 2.25 and 4 inches, and sqrt(5.06 + 16) is about 4.59, which falls in the smallest
		// banner band.
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		diagonal = Math.sqrt(x + y);

		// GCM STUFF
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		// An empty registration ID makes the app register with SENDER_ID; otherwise it only logs.
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			// Automatically registers application on startup
			GCMRegistrar.register(this, SENDER_ID);
			Log.v("GCM", "Not registered yet");
		} else {
			Log.v("GCM", "Already registered");
		}
		// Only these SDK levels get the joiner; on all others fixString stays empty and banner
		// HTML is set unchanged.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
				&& (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
			fixString = WORD_JOINER;
		}
	}

	/**
	 * Click handler for the refresh button: it hides the update panel and starts a new Loading
	 * task. The button stays disabled from onPreExecute until onPostExecute, which blocks repeat
	 * taps while a load runs.
	 */
	public void refresh(View v) {
		updaterWrapper.setVisibility(View.GONE);
		// Проверяем, есть ли данные о последней новости
		loadLastNews();
		// With stored nid 42 and timestamp 1500 the URL is main_menu_url +
		// "?last_timestamp=1500&last_nid=42"; if either value is empty, the bare URL is used.
		if (!lastNewsNid.equals("") && !lastNewsTimestamp.equals("")) {
			Loading loading = new Loading();
			loading.execute(getApplicationContext().getString(R.string.main_menu_url) + "?last_timestamp=" + lastNewsTimestamp + "&last_nid=" + lastNewsNid);
		} else { // Если данных нет
			Loading loading = new Loading();
			loading.execute(getApplicationContext().getString(R.string.main_menu_url));
		}
	}
	
	/**
	 * Rereads both values from preferences on every call, so each load uses the latest stored
	 * pair; missing keys become empty strings.
	 */
	void loadLastNews() {
		SharedPreferences sPref = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		lastNewsNid = sPref.getString(LAST_NEWS_NID, "");
		lastNewsTimestamp = sPref.getString(LAST_NEWS_TIMESTAMP, "");
	}

	/**
	 * Clearing sliding turns the timer's ticks into no-ops while the screen is paused; the timer
	 * itself keeps running.
	 */
	protected void onPause() {
		sliding = false;
		super.onPause();
	}

	/**
	 * Every resume measures a tracker session and reloads the screen, so returning from any child
	 * screen fetches the JSON again.
	 */
	protected void onResume() {
		super.onResume();
		sliding = true;
		mobileAppTracker.setReferralSources(this);
		mobileAppTracker.measureSession();
		// A load started before the pause still fills the lists and shows them
		if (loadRunning) {
			return;
		}
		// Проверяем, есть ли данные о последней новости
		loadLastNews();
		// Chooses the URL the same way refresh does.
		if (!lastNewsNid.equals("") && !lastNewsTimestamp.equals("")) {
			Loading loading = new Loading();
			loading.execute(getApplicationContext().getString(R.string.main_menu_url) + "?last_timestamp=" + lastNewsTimestamp + "&last_nid=" + lastNewsNid);
		} else { // Если данных нет
			Loading loading = new Loading();
			loading.execute(getApplicationContext().getString(R.string.main_menu_url));
		}
	}

	@Override
	protected void onDestroy() {
		// Stores "false" for the launch-screen check in onCreate and cancels the slide timer,
		// letting its thread end with the activity.
		super.onDestroy();
		saveAppState("false");
		timer.cancel();
	}

	// /////////////////////////////// //
	// Обработка URL при открытии приложения по ссылке
	// ///////////////////////////////
	void onIntentData() {
		// Called at the end of each successful load. It acts only on a hierarchical link, routes
		// by the activity_name query parameter, and otherwise falls back to a form path or a
		// toast.
		if ((data != null) && data.isHierarchical()) {
			launchScreen.setVisibility(View.GONE);

			String activityName = data.getQueryParameter(ACTIVITY_NAME);
			String activityParam = data.getQueryParameter(ACTIVITY_PARAM);
			String formUrl = data.getLastPathSegment();
			String schemeSpecificPart = data.getSchemeSpecificPart();
			String query = data.getQuery();

			// With no activity_name but a path, only a first path segment of formActivity opens
			// ActivityFormapi, with the last segment and the raw query appended to the API base;
			// path /formActivity/apply?x=1 sends url .../api/apply?x=1.
			if ((activityName == null) && (formUrl != null)) {
				if (data.getPathSegments().get(0).equals(FORM)) {
					Intent intent = new Intent(this, ActivityFormapi.class);
					intent.putExtra("url", "http://academy.example/api/" + formUrl + "?" + query);
					startActivity(intent);
				} else {
					Toast.makeText(this, getApplicationContext().getText(R.string.no_service_found), Toast.LENGTH_LONG).show();
				}
			} else if (activityName != null) {
				// These single-item branches pass activityParam as it is, null included, under the
				// extra key each target screen reads.
				if (activityName.equals(SEMINARS_SINGLE)) {
					Intent intent = new Intent(this, ActivitySeminarsSingle.class);
					intent.putExtra("seminar_nid", activityParam);
					startActivity(intent);
				} else if (activityName.equals(TUTORS_SINGLE)) {
					Intent intent = new Intent(this, ActivityTutorsTutor.class);
					intent.putExtra("tutorId", activityParam);
					startActivity(intent);
				} else if (activityName.equals(NEWS_SINGLE)) {
					Intent intent = new Intent(this, ActivityNewsSingle.class);
					intent.putExtra("newsId", activityParam);
					startActivity(intent);
				} else if (activityName.equals(VIDEOCOURSE_SINGLE)) {
					Intent intent = new Intent(this, ActivityVideocourse.class);
					intent.putExtra("entity_id", activityParam);
					startActivity(intent);
				} else if (activityName.equals(NEWS)) {
					Intent intent = new Intent(this, ActivityNewsList.class);
					startActivity(intent);
				} else if (activityName.equals(SEMINARS)) {
					Intent intent = new Intent(this, ActivitySeminars.class);
					startActivity(intent);
				} else if (activityName.equals(VIDEOCOURSES)) {
					Intent intent = new Intent(this, ActivityVideocoursesList.class);
					startActivity(intent);
				} else if (activityName.equals(INTERNATIONAL)) {
					Intent intent = new Intent(this, ActivityInternationalSeminars.class);
					startActivity(intent);
				} else if (activityName.equals(TUTORS)) {
					Intent intent = new Intent(this, ActivityTutors.class);
					startActivity(intent);
				} else if (activityName.equals(MAP)) {
					Intent intent = new Intent(this, ActivityMap.class);
					startActivity(intent);
				} else if (activityName.equals(EVENTS)) {
					Intent intent = new Intent(this, ActivityEvents.class);
					startActivity(intent);
				} else if (activityName.equals(EVENTS_SINGLE)) {
					// The event, video and video-list branches check activityParam for null; a
					// youtube link without one opens ActivityYoutube instead of a category list.
					if (activityParam != null) {
						Intent intent = new Intent(this, ActivityEventsSingle.class);
						intent.putExtra("nid", activityParam);
						startActivity(intent);
					}
				} else if (activityName.equals(YOUTUBE_SINGLE)) {
					if (activityParam != null) {
						Intent intent = new Intent(this, ActivityYoutubeSingle.class);
						intent.putExtra("nid", activityParam);
						startActivity(intent);
					}
				} else if (activityName.equals(YOUTUBE_LIST)) {
					if (activityParam != null) {
						Intent intent = new Intent(this, ActivityYoutubeVideosList.class);
						intent.putExtra("category_id", activityParam);
						startActivity(intent);
					} else {
						Intent intent = new Intent(this, ActivityYoutube.class);
						startActivity(intent);
					}
				} else if (activityName.equals(WEBVIEW)) {
					// A webview link needs a non-empty activity_param; the share extras are added
					// only when both the title and url query parameters exist.
					if (activityParam == null || activityParam.equals("")) {
						Toast.makeText(this, getApplicationContext().getText(R.string.no_service_found), Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, ActivityWeb.class);
						intent.putExtra(ACTIVITY_PARAM, activityParam);
						if ((data.getQueryParameter(SHARE_TITLE) != null) && (data.getQueryParameter(SHARE_URL) != null)) {
							intent.putExtra(SHARE_TITLE, data.getQueryParameter(SHARE_TITLE));
							intent.putExtra(SHARE_URL, data.getQueryParameter(SHARE_URL));
						}
						startActivity(intent);
					}
				} else {
					Toast.makeText(this, getApplicationContext().getText(R.string.no_service_found), Toast.LENGTH_LONG).show();
				}
			} else {
				if ((schemeSpecificPart != null) && schemeSpecificPart.equals("//")) {
					// do nothing
				} else {
					Toast.makeText(this, getApplicationContext().getText(R.string.no_service_found), Toast.LENGTH_LONG).show();
				}
			}

			// Очищаем intent.data
			data = null;
		}
	}

	// /// Banners Sliding Task //////////
	class bannersSlidingTask extends TimerTask {
		/**
		 * Runs on the Timer thread and hops to the UI thread, since the ViewPager must be changed
		 * there. With 3 banners the pages go 0, 1, 2 and back to 0; nothing moves while paused or
		 * while the notifications toggle is on.
		 */
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					if ((bannersVP.getCurrentItem() < pagesItems.size() - 1) && (sliding) && (!notificationsToggleButton.isToggled())) {
						bannersVP.setCurrentItem(bannersVP.getCurrentItem() + 1, true);
					} else {
						if ((sliding) && (!notificationsToggleButton.isToggled())) {
							bannersVP.setCurrentItem(0, true);
						}
					}
				}
			});
		}
	}

	/**
	 * Takes one URL and reports whether the JSON parsed into the lists. A new instance is made for
	 * each load, since an AsyncTask instance runs only once.
	 */
	class Loading extends AsyncTask<String, Boolean, Boolean> {
		// Константы для отдельнных уровней массива JSON
		private static final String SERVICE_ITEMS = "menu";
		private static final String SERVICE_TITLE = "service_title";
		private static final String SERVICE_ICON = "service_icon";
		private static final String WEIGHT = "weight";
		private static final String BANNERS = "banners";
		private static final String BANNER_MAIN_BG = "banner_main_bg";
		private static final String BANNER_LEFT_BG = "banner_left_bg";
		private static final String BANNER_LEFT_BG_WIDTH = "banner_left_bg_width";
		private static final String BANNER_LEFT_BG_HEIGHT = "banner_left_bg_height";
		private static final String BANNER_RIGHT_BG = "banner_right_bg";
		private static final String BANNER_RIGHT_BG_WIDTH = "banner_right_bg_width";
		private static final String BANNER_RIGHT_BG_HEIGHT = "banner_right_bg_height";
		private static final String BANNER_PADDING_LEFT = "banner_padding_left";
		private static final String BANNER_PADDING_RIGHT = "banner_padding_right";
		private static final String BANNER_ALIGN = "banner_align";
		private static final String BANNER_TITLE = "banner_title";
		private static final String BANNER_TEXT = "banner_text";
		private static final String BANNER_BUTTON = "banner_button";
		private static final String BANNER_FONT_TITLE = "banner_font_title";
		private static final String BANNER_FONT_TEASER = "banner_font_teaser";
		private static final String BANNER_FONT_BUTTON = "banner_font_button";
		private static final String BANNER_HEIGHT_BUTTON_MIN = "banner_height_button_min";
		private static final String BANNER_HEIGHT_BUTTON_MAX = "banner_height_button_max";
		private static final String BANNER_SPACE_BETWEEN_TEASERBUTTON = "banner_space_between_teaserbutton";
		private static final String BANNER_SPACE_BETWEEN_TITLETEASER = "banner_space_between_titleteaser";
		private static final String NEW_VIDEOS = "new_videos";

		/**
		 * Runs on the UI thread before the fetch. It locks refresh and the toggle, shows the
		 * spinner, and empties the lists that doInBackground will fill. pagesItems gets a new list
		 * and the paginator dots are removed, so old and new dots never mix.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			loadRunning = true;
			buttonRefresh.setEnabled(false);
			notificationsToggleButton.setEnabled(false);
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
			loadingLayout.findViewById(R.id.try_reload).setVisibility(View.GONE);
			// After the first success, the old content stays visible during reloads; only loads
			// before then hide mainWrapper.
			if (firstLoading) {
				mainWrapper.setVisibility(View.GONE);
			}
			pagesItems = new ArrayList<ImageView>();
			vpPaginator.removeAllViews();
			menuArrayListHelper.clear();
			bannersArray.clear();
			notificationsArray.clear();
			activeNotificationsCount = 0;
		}

		/**
		 * Runs off the UI thread: it fetches through Functions.getApiJsonString, passes the api
		 * object to initApiParams, and parses the menu, banners and notifications. Any exception,
		 * whether from the network, the JSON or a non-numeric weight, returns false and can leave
		 * the lists partly filled.
		 */
		protected Boolean doInBackground(String... json) {
			try {
				JSONObject mainJSObject = new JSONObject(Functions.getApiJsonString(ActivityMainNew.this, json[0]));

				initApiParams(mainJSObject.getJSONObject("api"));

				// Overrides the 7000 ms default only when the key is present; the value then
				// persists into later loads that omit it.
				if (mainJSObject.has(BANNER_DELAY)) {
					bannerDelay = mainJSObject.getLong(BANNER_DELAY);
				}

				// menu is read as a string and parsed again; Android's getString coerces an array
				// value to its JSON text, so this accepts an array or a string holding one.
				JSONArray jsarray = new JSONArray(mainJSObject.getString(SERVICE_ITEMS));

				for (int i = 0; i < jsarray.length(); i++) {
					JSONObject jsobject = jsarray.getJSONObject(i);
					HashMap<String, Object> hm = new HashMap<String, Object>();

					// activity_name, service_title, service_icon and weight are required; get
					// throws on a missing one and the load fails.
					hm.put(ACTIVITY_NAME, jsobject.get(ACTIVITY_NAME).toString());

					hm.put(SERVICE_TITLE, jsobject.get(SERVICE_TITLE).toString());
					hm.put(SERVICE_ICON, jsobject.get(SERVICE_ICON).toString());
					hm.put(WEIGHT, jsobject.get(WEIGHT).toString());
					if (jsobject.has(ACTIVITY_PARAM)) {
						hm.put(ACTIVITY_PARAM, jsobject.get(ACTIVITY_PARAM).toString());
					} else {
						hm.put(ACTIVITY_PARAM, "");
					}
					// Видеосервисы
					if (jsobject.has(NEW_VIDEOS)) {
						// new_videos is copied only when present; otherwise the map has no such
						// key.
						hm.put(NEW_VIDEOS, jsobject.get(NEW_VIDEOS).toString());
					}

					// Share params
					if (jsobject.has(SHARE_PARAMS)) {
						// optString yields an empty string for a missing title or url, so both
						// keys exist whenever share_params does; the click handlers rely on this
						// when they check containsKey.
						hm.put(SHARE_TITLE, jsobject
								.getJSONObject(SHARE_PARAMS).optString(SHARE_TITLE));
						hm.put(SHARE_URL, jsobject
								.getJSONObject(SHARE_PARAMS).optString(SHARE_URL));
					}

					menuArrayListHelper.add(hm);

				}

				// Sort array
				Collections.sort(menuArrayListHelper, new Comparator<HashMap>() {

					// Weights compare as integers, so "2", "5" and "10" sort in that order rather
					// than in string order. Collections.sort is stable, so equal weights keep
					// their JSON order, and a non-numeric weight throws and fails the load.
					@Override
					public int compare(HashMap lhs, HashMap rhs) {

						return Integer.valueOf(lhs.get(WEIGHT).toString()).compareTo(Integer.valueOf(rhs.get(WEIGHT).toString()));
					}
				});

				// banners array
				JSONArray jsbannersarray = new JSONArray(mainJSObject.getString(BANNERS));

				// Every banner value is stored as a string; sizes, fonts and spacings are later
				// read with Integer.parseInt in onPostExecute, so they must be integer text.
				for (int i = 0; i < jsbannersarray.length(); i++) {
					JSONObject jsobject = jsbannersarray.getJSONObject(i);
					HashMap<String, Object> hm = new HashMap<String, Object>();
					hm.put(WEIGHT, jsobject.getString(WEIGHT));
					hm.put(BANNER_MAIN_BG, jsobject.getString(BANNER_MAIN_BG));
					hm.put(BANNER_LEFT_BG, jsobject.getString(BANNER_LEFT_BG));
					hm.put(BANNER_LEFT_BG_WIDTH, jsobject.getString(BANNER_LEFT_BG_WIDTH));
					hm.put(BANNER_LEFT_BG_HEIGHT, jsobject.getString(BANNER_LEFT_BG_HEIGHT));
					hm.put(BANNER_RIGHT_BG, jsobject.getString(BANNER_RIGHT_BG));
					hm.put(BANNER_RIGHT_BG_WIDTH, jsobject.getString(BANNER_RIGHT_BG_WIDTH));
					hm.put(BANNER_RIGHT_BG_HEIGHT, jsobject.getString(BANNER_RIGHT_BG_HEIGHT));
					hm.put(BANNER_PADDING_LEFT, jsobject.getString(BANNER_PADDING_LEFT));
					hm.put(BANNER_PADDING_RIGHT, jsobject.getString(BANNER_PADDING_RIGHT));
					hm.put(BANNER_ALIGN, jsobject.getString(BANNER_ALIGN));
					hm.put(BANNER_TITLE, jsobject.getString(BANNER_TITLE));
					hm.put(BANNER_TEXT, jsobject.getString(BANNER_TEXT));
					hm.put(BANNER_BUTTON, jsobject.getString(BANNER_BUTTON));
					hm.put(BANNER_FONT_TITLE, jsobject.getString(BANNER_FONT_TITLE));
					hm.put(BANNER_FONT_TEASER, jsobject.getString(BANNER_FONT_TEASER));
					hm.put(BANNER_FONT_BUTTON, jsobject.getString(BANNER_FONT_BUTTON));
					hm.put(BANNER_HEIGHT_BUTTON_MIN, jsobject.getString(BANNER_HEIGHT_BUTTON_MIN));
					hm.put(BANNER_HEIGHT_BUTTON_MAX, jsobject.getString(BANNER_HEIGHT_BUTTON_MAX));
					hm.put(BANNER_SPACE_BETWEEN_TITLETEASER, jsobject.getString(BANNER_SPACE_BETWEEN_TITLETEASER));
					hm.put(BANNER_SPACE_BETWEEN_TEASERBUTTON, jsobject.getString(BANNER_SPACE_BETWEEN_TEASERBUTTON));

					hm.put(ACTIVITY_NAME, jsobject.getString(ACTIVITY_NAME));

					if (jsobject.has(ACTIVITY_PARAM)) {
						hm.put(ACTIVITY_PARAM, jsobject.getString(ACTIVITY_PARAM));
					} else {
						hm.put(ACTIVITY_PARAM, "");
					}

					// Share params
					if (jsobject.has(SHARE_PARAMS)) {

						hm.put(SHARE_TITLE, jsobject
								.getJSONObject(SHARE_PARAMS).optString(SHARE_TITLE));
						hm.put(SHARE_URL, jsobject
								.getJSONObject(SHARE_PARAMS).optString(SHARE_URL));
					}

					bannersArray.add(hm);
				}

				// Sort banners
				Collections.sort(bannersArray, new Comparator<HashMap>() {

					// Uses the same integer weight ordering as the menu.
					@Override
					public int compare(HashMap lhs, HashMap rhs) {

						return Integer.valueOf(lhs.get(WEIGHT).toString()).compareTo(Integer.valueOf(rhs.get(WEIGHT).toString()));
					}
				});

				// Notifications List
				if (mainJSObject.getJSONObject("api").has(REMOTE_NOTIFICATIONS)) {
					// The api object is looked up again for each read. Each entry needs title,
					// timeago, read and custom_url, and the values are stored as the JSON types
					// they arrived in, not as strings.
					for (int i = 0; i < mainJSObject.getJSONObject("api").getJSONArray(REMOTE_NOTIFICATIONS).length(); i++) {
						HashMap<String, Object> hm = new HashMap<String, Object>();
						hm.put(NOTIF_TITLE, mainJSObject.getJSONObject("api").getJSONArray(REMOTE_NOTIFICATIONS).getJSONObject(i).get(NOTIF_TITLE));
						hm.put(NOTIF_DATE, mainJSObject.getJSONObject("api").getJSONArray(REMOTE_NOTIFICATIONS).getJSONObject(i).get(NOTIF_DATE));
						hm.put(NOTIF_READ, mainJSObject.getJSONObject("api").getJSONArray(REMOTE_NOTIFICATIONS).getJSONObject(i).get(NOTIF_READ));
						hm.put(NOTIF_CUSTOM_URI,
								mainJSObject.getJSONObject("api").getJSONArray(REMOTE_NOTIFICATIONS).getJSONObject(i).get(NOTIF_CUSTOM_URI));

						notificationsArray.add(hm);

						// Entries whose read value prints as "0" are counted: read values 0, 1 and
						// 0 give a count of 2.
						if (mainJSObject.getJSONObject("api").getJSONArray(REMOTE_NOTIFICATIONS).getJSONObject(i).get(NOTIF_READ).toString().equals("0")) {
							activeNotificationsCount = activeNotificationsCount + 1;
						}
					}
					showNotificationsToggleButton = true;
				} else { // Если APИ не содержит ключа REMOTE_NOTIFICATIONS, ни
							// числа активных уведомлений, ни самих уведомлений
							// у нас нет
					showNotificationsToggleButton = false;
				}
			} catch (Exception je) {
				Log.e("Exception", "Ошибка обработки JSON: " + je + ". Класс: ActivityMainNew.");
				je.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Runs on the UI thread with the parse result. On failure it shows the retry view and
		 * keeps any earlier content; on success it rebuilds everything from the parsed lists.
		 */
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadRunning = false;
			// On failure firstLoading stays true and mainWrapper is not shown again, so a first
			// load that fails leaves only the retry view in place of the hidden launch screen.
			if (!result) {
				buttonRefresh.setEnabled(true);
				notificationsToggleButton.setEnabled(true);
				loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
				loadingLayout.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
				launchScreen.setVisibility(View.GONE);
			} else {
				// Tracker
				Tracker t = ((MBSApplication) getApplication()).getTracker();
				// Sends one screen view per successful load, using the screen name held in
				// trackerString.
				t.setScreenName(trackerString);
				t.send(new HitBuilders.ScreenViewBuilder().build());

				// Очищаем список баннеров
				banners.clear();
				// Заполняем в этом цикле массив из хэшмапов
				// Массив меню
				menuArrayList.clear();
				// Copies the sorted helper list into the adapter list only now, on the UI thread,
				// so the ListView never sees a half-filled list.
				for (int i = 0; i < menuArrayListHelper.size(); i++) {
					menuArrayList.add(menuArrayListHelper.get(i));
				}

				// A new adapter is built on each successful load.
				adapter = new AdapterMainMenuList(getApplicationContext(), menuArrayList);
				mainMenuLV.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				/// Set onItemClickListener
				mainMenuLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// Routes a tapped row by its view tag and takes activity_param from the map at
					// the same position. That value is never null, because the parser stores an
					// empty string when the key is absent.
					Intent intent;

					// position - номер нажатой строки (начиная с нуля)
					// view - та строка на которой произошло нажатие
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (view.getTag().toString().equals(NEWS)) {
							intent = new Intent(ActivityMainNew.this, ActivityNewsList.class);
							startActivity(intent);
						} else if (view.getTag().toString().equals(SEMINARS)) {
							intent = new Intent(ActivityMainNew.this, ActivitySeminars.class);
							startActivity(intent);
						} else if (view.getTag().toString().equals(VIDEOCOURSES)) {
							intent = new Intent(ActivityMainNew.this, ActivityVideocoursesList.class);
							startActivity(intent);
						} else if (view.getTag().toString().equals(INTERNATIONAL)) {
							intent = new Intent(ActivityMainNew.this, ActivityInternationalSeminars.class);
							startActivity(intent);
						} else if (view.getTag().toString().equals(TUTORS)) {
							intent = new Intent(ActivityMainNew.this, ActivityTutors.class);
							startActivity(intent);
						} else if (view.getTag().toString().equals(MAP)) {
							intent = new Intent(ActivityMainNew.this, ActivityMap.class);
							startActivity(intent);
						} else if (view.getTag().toString().equals(EVENTS)) {
							intent = new Intent(ActivityMainNew.this, ActivityEvents.class);
							startActivity(intent);
						} else if (view.getTag().toString().equals(EVENTS_SINGLE)) {
							intent = new Intent(ActivityMainNew.this, ActivityEventsSingle.class);
							intent.putExtra("nid", menuArrayList.get(position).get(ACTIVITY_PARAM).toString());
							startActivity(intent);
						} else if (view.getTag().toString().equals(YOUTUBE_LIST)) {
							// An empty activity_param opens ActivityYoutube; any other value is
							// passed as the category id.
							if (menuArrayList.get(position).get(ACTIVITY_PARAM).toString().equals("")) {
								intent = new Intent(ActivityMainNew.this, ActivityYoutube.class);
								startActivity(intent);
							} else {
								intent = new Intent(ActivityMainNew.this, ActivityYoutubeVideosList.class);
								intent.putExtra("category_id", menuArrayList.get(position).get(ACTIVITY_PARAM).toString());
								startActivity(intent);
							}
						} else if (view.getTag().toString().equals(YOUTUBE_SINGLE)) {
							intent = new Intent(ActivityMainNew.this, ActivityYoutubeSingle.class);
							intent.putExtra("nid", menuArrayList.get(position).get(ACTIVITY_PARAM).toString());
							startActivity(intent);
						} else if (view.getTag().toString().equals(WEBVIEW)) {
							// Web rows need a non-empty activity_param. The share extras go along
							// whenever share_params was in the JSON, since the parser then stores
							// both keys.
							if (menuArrayList.get(position).get(ACTIVITY_PARAM).toString().equals("")) {
								Toast.makeText(ActivityMainNew.this, getApplicationContext().getText(R.string.no_service_found), Toast.LENGTH_SHORT).show();
							} else {
								intent = new Intent(ActivityMainNew.this, ActivityWeb.class);
								intent.putExtra(ACTIVITY_PARAM, menuArrayList.get(position).get(ACTIVITY_PARAM).toString());
								if (menuArrayList.get(position).containsKey(SHARE_URL) && menuArrayList.get(position).containsKey(SHARE_TITLE)) {
									intent.putExtra(SHARE_TITLE, menuArrayList.get(position).get(SHARE_TITLE).toString());
									intent.putExtra(SHARE_URL, menuArrayList.get(position).get(SHARE_URL).toString());
								}
								startActivity(intent);
							}
						} else if (view.getTag().toString().equals(FORM)) {
							intent = new Intent(ActivityMainNew.this, ActivityFormapi.class);
							intent.putExtra("url", menuArrayList.get(position).get(ACTIVITY_PARAM).toString());
							startActivity(intent);
						} else if (view.getTag().toString().equals(EXT_BROWSER)) {
							// shared_application rows hand their activity_param URL to whichever
							// app handles ACTION_VIEW for it.
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(menuArrayList.get(position).get(ACTIVITY_PARAM).toString()));
							startActivity(intent);
						} else {
							Toast.makeText(ActivityMainNew.this, getApplicationContext().getText(R.string.no_service_found), Toast.LENGTH_SHORT).show();
						}
					}

				});

				// Заполняем в этом цикле массив из баннеров
				for (int i = 0; i < bannersArray.size(); i++) {
					// For each banner, the loop inflates the slide, loads its three images, sizes
					// its text by diagonal band, sets padding and alignment, wires its button and
					// adds a paginator dot.
					LayoutInflater ltInflater = getLayoutInflater();
					// Inflated with bannersVP as the parent for layout params but not attached
					// here.
					View banner = ltInflater.inflate(R.layout.banner_single, bannersVP, false);
					// Set background of banner
					ImageView bg = (ImageView) banner.findViewById(R.id.banner_main_bg);
					imageLoader.displayImage(bannersArray.get(i).get(BANNER_MAIN_BG).toString(), bg, options);

					// Set left and right background images
					ImageView left = (ImageView) banner.findViewById(R.id.banner_left_bg);
					imageLoader.displayImage(bannersArray.get(i).get(BANNER_LEFT_BG).toString(), left, options);
					ImageView right = (ImageView) banner.findViewById(R.id.banner_right_bg);
					imageLoader.displayImage(bannersArray.get(i).get(BANNER_RIGHT_BG).toString(), right, options);

					// Title, text, button setup
					TextView bannerTitle = (TextView) banner.findViewById(R.id.banner_title);
					TextView bannerText = (TextView) banner.findViewById(R.id.banner_text);
					Button bannerButton = (Button) banner.findViewById(R.id.banner_button);

					// Setup height of elements according to device's screen
					// diagonal
					if (diagonal >= 8) {
						Display display = getWindowManager().getDefaultDisplay();
						// Display.getWidth is in pixels; each banner in the loop resets the
						// pager's params to the same values.
						ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(display.getWidth(),
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics()));
						bannersVP.setLayoutParams(params);
						int bannerTextMaxHeight = 150 - Integer.parseInt(bannersArray.get(i).get(BANNER_SPACE_BETWEEN_TEASERBUTTON).toString())
								- Integer.parseInt(bannersArray.get(i).get(BANNER_SPACE_BETWEEN_TITLETEASER).toString());
						bannerTitle.setMaxHeight(
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
						bannerText.setMaxHeight(
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bannerTextMaxHeight, getResources().getDisplayMetrics()));
						bannerButton.setMaxHeight(
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
						bannerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(bannersArray.get(i).get(BANNER_FONT_TITLE).toString()));
						bannerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(bannersArray.get(i).get(BANNER_FONT_TEASER).toString()));
						bannerButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(bannersArray.get(i).get(BANNER_FONT_BUTTON).toString()));
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						// The top margin is the title-to-teaser spacing and the bottom margin the
						// teaser-to-button spacing, both converted from dp.
						lp.setMargins(0,
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										Integer.parseInt(bannersArray.get(i).get(BANNER_SPACE_BETWEEN_TITLETEASER).toString()),
										getResources().getDisplayMetrics()),
								0,
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										Integer.parseInt(bannersArray.get(i).get(BANNER_SPACE_BETWEEN_TEASERBUTTON).toString()),
										getResources().getDisplayMetrics()));
						bannerText.setLayoutParams(lp);
					} else if ((diagonal >= 6) && (diagonal < 8)) {
						Display display = getWindowManager().getDefaultDisplay();
						ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(display.getWidth(),
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics()));
						bannersVP.setLayoutParams(params);
						int bannerTextMaxHeight = 100 - Integer.parseInt(bannersArray.get(i).get(BANNER_SPACE_BETWEEN_TEASERBUTTON).toString())
								- Integer.parseInt(bannersArray.get(i).get(BANNER_SPACE_BETWEEN_TITLETEASER).toString());
						bannerTitle.setMaxHeight(
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
						bannerText.setMaxHeight(
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bannerTextMaxHeight, getResources().getDisplayMetrics()));
						bannerButton.setMaxHeight(
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
						bannerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(bannersArray.get(i).get(BANNER_FONT_TITLE).toString()));
						bannerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(bannersArray.get(i).get(BANNER_FONT_TEASER).toString()));
						bannerButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(bannersArray.get(i).get(BANNER_FONT_BUTTON).toString()));
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(0,
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										Integer.parseInt(bannersArray.get(i).get(BANNER_SPACE_BETWEEN_TITLETEASER).toString()),
										getResources().getDisplayMetrics()),
								0,
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										Integer.parseInt(bannersArray.get(i).get(BANNER_SPACE_BETWEEN_TEASERBUTTON).toString()),
										getResources().getDisplayMetrics()));
						bannerText.setLayoutParams(lp);
					} else {
						int bannerTextMaxHeight = 70 - Integer.parseInt(bannersArray.get(i).get(BANNER_SPACE_BETWEEN_TEASERBUTTON).toString())
								- Integer.parseInt(bannersArray.get(i).get(BANNER_SPACE_BETWEEN_TITLETEASER).toString());
						bannerTitle.setMaxHeight(
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
						bannerText.setMaxHeight(
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bannerTextMaxHeight, getResources().getDisplayMetrics()));
						bannerButton.setMaxHeight(
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
						bannerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(bannersArray.get(i).get(BANNER_FONT_TITLE).toString()));
						bannerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(bannersArray.get(i).get(BANNER_FONT_TEASER).toString()));
						bannerButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(bannersArray.get(i).get(BANNER_FONT_BUTTON).toString()));
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(0,
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										Integer.parseInt(bannersArray.get(i).get(BANNER_SPACE_BETWEEN_TITLETEASER).toString()),
										getResources().getDisplayMetrics()),
								0,
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										Integer.parseInt(bannersArray.get(i).get(BANNER_SPACE_BETWEEN_TEASERBUTTON).toString()),
										getResources().getDisplayMetrics()));
						bannerText.setLayoutParams(lp);
					}

					// By default fixString goes after the title and teaser and on both sides of
					// the button label. The right and center branches below replace the title and
					// teaser text.
					bannerTitle.setText(Html.fromHtml(bannersArray.get(i).get(BANNER_TITLE).toString() + fixString));
					bannerText.setText(Html.fromHtml(bannersArray.get(i).get(BANNER_TEXT).toString() + fixString));
					bannerButton.setText(Html.fromHtml(fixString + bannersArray.get(i).get(BANNER_BUTTON).toString() + fixString));
					bannerButton.setTag(i); // Set tags to buttons to get
											// position in array of hashmaps
											// banners

					// Set padding independend on density and screen resolution
					final float scale = getResources().getDisplayMetrics().density;
					// Banner height in px
					int pxHeight;
					// Uses the same bands as above, except that the small band uses 150 dp here, a
					// height the pager is not set to in that band.
					if (diagonal >= 8) {
						pxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
					} else if ((diagonal >= 6) && (diagonal < 8)) {
						pxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
					} else {
						pxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
					}
					// Set padding according to banner height
					int topBottomPadding = (int) (5 * scale + 0.5f);
					// Scales each side image's padding from that image's own pixel height to the
					// banner height, using integer division: at pxHeight 400, padding 100 and
					// image height 400 this gives 100 px. Both image heights must be nonzero
					// integers.
					int leftPadding = pxHeight * Integer.parseInt(bannersArray.get(i).get(BANNER_PADDING_LEFT).toString())
							/ Integer.parseInt(bannersArray.get(i).get(BANNER_LEFT_BG_HEIGHT).toString());
					int rightPadding = pxHeight * Integer.parseInt(bannersArray.get(i).get(BANNER_PADDING_RIGHT).toString())
							/ Integer.parseInt(bannersArray.get(i).get(BANNER_RIGHT_BG_HEIGHT).toString());
					LinearLayout textWrapper = (LinearLayout) banner.findViewById(R.id.text_wrapper);
					textWrapper.setPadding(leftPadding, topBottomPadding, rightPadding, topBottomPadding);

					// Text position
					if (bannersArray.get(i).get(BANNER_ALIGN).toString().equals("left")) {
						textWrapper.setGravity(Gravity.LEFT);
						bannerTitle.setGravity(Gravity.LEFT);
						bannerText.setGravity(Gravity.LEFT);
					} else if (bannersArray.get(i).get(BANNER_ALIGN).toString().equals("right")) {
						bannerTitle.setText(Html.fromHtml(fixString + bannersArray.get(i).get(BANNER_TITLE).toString()));
						bannerText.setText(Html.fromHtml(fixString + bannersArray.get(i).get(BANNER_TEXT).toString()));
						textWrapper.setGravity(Gravity.RIGHT);
						bannerTitle.setGravity(Gravity.RIGHT);
						bannerText.setGravity(Gravity.RIGHT);
					} else if (bannersArray.get(i).get(BANNER_ALIGN).toString().equals("center")) {
						bannerTitle.setText(Html.fromHtml(fixString + bannersArray.get(i).get(BANNER_TITLE).toString() + fixString));
						bannerText.setText(Html.fromHtml(fixString + bannersArray.get(i).get(BANNER_TEXT).toString() + fixString));
						textWrapper.setGravity(Gravity.CENTER);
						bannerTitle.setGravity(Gravity.CENTER);
						bannerText.setGravity(Gravity.CENTER);
					}

					// onClickListener
					bannerButton.setOnClickListener(new View.OnClickListener() {

						// The tag set above gives the banner's index. The lookup happens at tap
						// time, so it reads whatever bannersArray holds at that moment.
						@Override
						public void onClick(View v) {
							int id = Integer.parseInt(v.getTag().toString());
							// Banners accept a different set of names than menu rows: the news,
							// seminars, videocourses and tutors lists and map are not among them,
							// and an unmatched name shows a short toast.
							if (bannersArray.get(id).get(ACTIVITY_NAME).toString().equals(SEMINARS_SINGLE)) {
								Intent intent = new Intent(ActivityMainNew.this, ActivitySeminarsSingle.class);
								intent.putExtra("seminar_nid", bannersArray.get(id).get(ACTIVITY_PARAM).toString());
								startActivity(intent);
							} else if (bannersArray.get(id).get(ACTIVITY_NAME).toString().equals(TUTORS_SINGLE)) {
								Intent intent = new Intent(ActivityMainNew.this, ActivityTutorsTutor.class);
								intent.putExtra("tutorId", bannersArray.get(id).get(ACTIVITY_PARAM).toString());
								startActivity(intent);
							} else if (bannersArray.get(id).get(ACTIVITY_NAME).toString().equals(INTERNATIONAL)) {
								Intent intent = new Intent(ActivityMainNew.this, ActivityInternationalSeminars.class);
								startActivity(intent);
							} else if (bannersArray.get(id).get(ACTIVITY_NAME).toString().equals(NEWS_SINGLE)) {
								Intent intent = new Intent(ActivityMainNew.this, ActivityNewsSingle.class);
								intent.putExtra("newsId", bannersArray.get(id).get(ACTIVITY_PARAM).toString());
								startActivity(intent);
							} else if (bannersArray.get(id).get(ACTIVITY_NAME).toString().equals(EVENTS)) {
								Intent intent = new Intent(ActivityMainNew.this, ActivityEvents.class);
								startActivity(intent);
							} else if (bannersArray.get(id).get(ACTIVITY_NAME).toString().equals(EVENTS_SINGLE)) {
								Intent intent = new Intent(ActivityMainNew.this, ActivityEventsSingle.class);
								intent.putExtra("nid", bannersArray.get(id).get(ACTIVITY_PARAM).toString());
								startActivity(intent);
							} else if (bannersArray.get(id).get(ACTIVITY_NAME).toString().equals(YOUTUBE_LIST)) {
								if (!bannersArray.get(id).get(ACTIVITY_PARAM).toString().equals("")) {
									Intent intent = new Intent(ActivityMainNew.this, ActivityYoutubeVideosList.class);
									intent.putExtra("category_id", bannersArray.get(id).get(ACTIVITY_PARAM).toString());
									startActivity(intent);
								} else {
									Intent intent = new Intent(ActivityMainNew.this, ActivityYoutube.class);
									startActivity(intent);
								}
							} else if (bannersArray.get(id).get(ACTIVITY_NAME).toString().equals(YOUTUBE_SINGLE)) {
								Intent intent = new Intent(ActivityMainNew.this, ActivityYoutubeSingle.class);
								intent.putExtra("nid", bannersArray.get(id).get(ACTIVITY_PARAM).toString());
								startActivity(intent);
							} else if (bannersArray.get(id).get(ACTIVITY_NAME).toString().equals(WEBVIEW)) {
								Intent intent = new Intent(ActivityMainNew.this, ActivityWeb.class);
								intent.putExtra(ACTIVITY_PARAM, bannersArray.get(id).get(ACTIVITY_PARAM).toString());

								if (bannersArray.get(id).containsKey(SHARE_URL) && bannersArray.get(id).containsKey(SHARE_TITLE)) {
									intent.putExtra(SHARE_TITLE, bannersArray.get(id).get(SHARE_TITLE).toString());
									intent.putExtra(SHARE_URL, bannersArray.get(id).get(SHARE_URL).toString());
								}
								startActivity(intent);
							} else if (bannersArray.get(id).get(ACTIVITY_NAME).toString().equals(FORM)) {
								Intent intent = new Intent(ActivityMainNew.this, ActivityFormapi.class);
								intent.putExtra("url", bannersArray.get(id).get(ACTIVITY_PARAM).toString());
								startActivity(intent);
							} else if (bannersArray.get(id).get(ACTIVITY_NAME).toString().equals(EXT_BROWSER)) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannersArray.get(id).get(ACTIVITY_PARAM).toString()));
								startActivity(intent);
							} else {
								Toast.makeText(ActivityMainNew.this, getApplicationContext().getText(R.string.no_service_found), Toast.LENGTH_SHORT)
										.show();
							}

						}

					});

					banners.add(banner); // add inflate layout to PagerAdapter
											// array

					// Add paginating page items
					ImageView pageItem = new ImageView(ActivityMainNew.this);
					pageItem.setImageResource(R.drawable.page_item);
					// Page item size in dp
					int pageItemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
					int pageItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
					// Set margins in dp for page item
					LinearLayout.LayoutParams pageItemParams = new LinearLayout.LayoutParams(pageItemWidth, pageItemHeight);
					pageItemParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0,
							(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0);
					pageItem.setLayoutParams(pageItemParams);
					pageItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
					pagesItems.add(pageItem); // Add image view to list
					vpPaginator.addView(pageItem); // Add element to view

				}

				// The pager adapter takes the banners list built above, and the first page is
				// shown.
				MainPagerAdapter bannersPagerAdapter = new MainPagerAdapter(banners);
				bannersVP.setAdapter(bannersPagerAdapter);
				bannersVP.setCurrentItem(0);

				// The previous timer is cancelled before a new one is made, since a cancelled
				// Timer cannot be reused. The isDestroyed check stops a load that ends after
				// onDestroy from starting a timer that nothing would cancel.
				timer.cancel();
				if (!isDestroyed()) { // a screen closed while loading slides nothing
					timer = new Timer();
					timer.schedule(new bannersSlidingTask(), bannerDelay, bannerDelay);
				}

				// Make inactive all dot paginators except current item
				for (int i = 1; i < pagesItems.size(); i++) {
					// Dots after the first start dimmed to 30 of 255, and the first stays fully
					// opaque.
					pagesItems.get(i).setAlpha(30);
				}

				// Dot highlighting updates on scroll-state changes, not on page selection: all
				// dots dim, then the current page's dot turns opaque. The size check skips this
				// when there are no banners.
				bannersVP.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int page) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						for (int i = 0; i < pagesItems.size(); i++) {
							pagesItems.get(i).setAlpha(30);
						}
						if (pagesItems.size() != 0) {
							pagesItems.get(bannersVP.getCurrentItem()).setAlpha(255);
						}
					}
				});

				// Lets the pager's parent intercept touches again.
				bannersVP.requestDisallowInterceptTouchEvent(false);

				// Touching the pager stops auto sliding, and lifting or cancelling restarts it
				// with a full bannerDelay wait. Returning false leaves the event to the ViewPager,
				// so swipes still work.
				bannersVP.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Stop auto sliding while touched
							timer.cancel();
							break;
						case MotionEvent.ACTION_MOVE:
							break;
						case MotionEvent.ACTION_CANCEL:
							// Restart auto sliding
							timer.cancel();
							timer = new Timer();
							timer.schedule(new bannersSlidingTask(), bannerDelay, bannerDelay);
							break;
						case MotionEvent.ACTION_UP:
							timer.cancel();
							timer = new Timer();
							timer.schedule(new bannersSlidingTask(), bannerDelay, bannerDelay);
							break;
						}
						return false;
					}
				});

				
				// If remote notifications are present in API
				if (showNotificationsToggleButton) {
					// The list view is linked to the toggle first, then the toggle gets the unread
					// count and the list gets the parsed entries; without notifications both views
					// are hidden.
					notificationsToggleButton.setNotificationsListViewContainer(notificationsListView);
					notificationsToggleButton.setNotificationsCount(activeNotificationsCount);
					notificationsListView.setNotificationsListArray(getApplicationContext(), notificationsArray);
				} else {
					notificationsToggleButton.setVisibility(View.GONE);
					notificationsListView.setVisibility(View.GONE);
				}

				// When checkApiVersion returns false, the update panel slides in and "show" is
				// saved; otherwise "hide" is saved. refresh hides the panel again.
				if (!checkApiVersion()) {
					Animation anim = AnimationUtils.loadAnimation(ActivityMainNew.this, R.anim.updater_in);
					updaterWrapper.setVisibility(View.VISIBLE);
					updaterWrapper.startAnimation(anim);
					// Remember the update reminder state
					saveReminder("show");
				} else {
					saveReminder("hide");
				}

				// Saves apiJsonUpdateUrl under update_url with a synchronous commit after each
				// successful load.
				SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				ed.putString("update_url", apiJsonUpdateUrl);
				ed.commit();

				// From here on, reloads keep mainWrapper visible.
				firstLoading = false;

				// Reveals the content and unlocks the controls that onPreExecute disabled.
				launchScreen.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.GONE);
				mainWrapper.setVisibility(View.VISIBLE);
				buttonRefresh.setEnabled(true);
				notificationsToggleButton.setEnabled(true);

				// Link routing waits until the screen is built, so a link that opened the app
				// starts its target only after the main screen has loaded successfully once.
				onIntentData();
			}
		}
	}

}
