/*
 * Shows a form built from JSON fetched from the URL in the launching intent, reports the page view
 * to analytics services, and may offer an app update. onCreate and refresh start a Loading task.
 * Its background step reads the api, android and title data, and its UI step either shows a retry
 * panel or calls generateForm and then looks its views up again. The update banner's state, "show"
 * or "hide", is kept under update_reminder in a private preferences file: later and update write
 * "hide", refresh writes "show", and onResume and the load result read it. The fields response,
 * version, updateLink, analyticEvent and title are written on the background thread and read on
 * the UI thread once the task finishes.
 */
package moscow.business.school;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.vk.sdk.VKUIHelper;
import com.yandex.metrica.Counter;

import form.generator.drupal.FormActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Form screen that also passes lifecycle and activity results to the VK, Yandex counter and
 * Facebook session helpers.
 */
public class ActivityFormapi extends FormActivity{
	private static final String API = "api";
	private static final String ANDROID = "android";
	private static final String VERSION = "version";
	private static final String UPDATE_URL = "update_url";
	private static final String GOOGLE_ANALYTICS = "analytic";
	/**
	 * Compared for plain string equality with the server's android.version, so any different value
	 * shows the banner, not only a higher one.
	 */
	private String API_VERSION = "1.7"; // версия API
	/**
	 * Holds "show" or "hide"; a missing entry is read as "hide".
	 */
	private String UPDATE_REMINDER = "update_reminder"; // параметр хранения
														// уведомления (скрыть
														// или показать)
	private String PREFS_FILE_NAME = "mbs_prefs"; // имя файла
													// сохраненных
													// настроек
	private String url;
	private String updateLink;
	private String version;
	private String analyticEvent;
	private String title;
	private LinearLayout loadLayout;
	private LinearLayout updaterWrapper;
	/**
	 * The raw JSON is kept so onPostExecute can hand the whole document to generateForm.
	 */
	private String response;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.activity_formapi);

		loadLayout = (LinearLayout) findViewById(R.id.load_layout);
		loadLayout.setBackgroundColor(Color.WHITE);
		updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);

		// Скрываем кнопку обновления страницы
		ImageView ivRefresh = (ImageView) findViewById(R.id.button_refresh);
		ivRefresh.setVisibility(View.GONE);
		// Получаем URL для загрузки
		url = getIntent().getStringExtra("url");
		// Запускаем загрузку
		Loading l = new Loading();
		// Loading ignores its parameters, so it is started with none.
		l.execute();

	}
	public void back(View v) {
		finish();
	}
	
	/**
	 * Writing "show" before reloading lets a successful load show the banner again if the versions
	 * still differ.
	 */
	public void refresh(View v) {
		
		// Сохраняем параметр
		saveReminder("show");
		// Загружаем
		Loading l = new Loading();
		l.execute();
	}

	/**
	 * The "hide" choice is saved at once, but the banner is set to GONE only when the slide-out
	 * animation ends.
	 */
	public void later(View v) {
		//анимация скрытия блока обновления
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.updater_out);
		anim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				updaterWrapper.setVisibility(View.GONE);
			}
		});
		// Сохраняем параметры 
		saveReminder("hide");
		
		updaterWrapper.startAnimation(anim);
		
	}

	/**
	 * Same hiding as later, then opens updateLink in a viewer; updateLink has a value only after a
	 * successful load.
	 */
	public void update(View v) {
		//анимация скрытия блока обновления
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.updater_out);
		anim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				updaterWrapper.setVisibility(View.GONE);
			}
		});
		// Сохраняем параметры 
		saveReminder("hide");
		
		updaterWrapper.startAnimation(anim);

		// Переходим по ссылке обновления
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(updateLink));
		startActivity(i);

	}

	void saveReminder(String checker) {
		SharedPreferences sPref = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putString(UPDATE_REMINDER, checker); // Сохраняем
		// commit writes synchronously, so a following loadReminder sees the new value.
		ed.commit();
	}

	String loadReminder() {
		SharedPreferences sPref = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		// With "hide" as the default, a fresh install sees no banner until refresh stores "show".
		return sPref.getString(UPDATE_REMINDER, "hide"); // Загружаем
	}

	@Override
	protected void onResume() {
		super.onResume();
		VKUIHelper.onResume(this);
		
		// onResume can only hide the banner; it is made visible only after a successful load.
		if (loadReminder().equals("hide")) {
			updaterWrapper.setVisibility(View.GONE);
		}
		Counter.sharedInstance().onResumeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Counter.sharedInstance().onPauseActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		VKUIHelper.onDestroy(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Продолжаем сессию после возврата из авторизации
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
		VKUIHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Loads the page data off the UI thread; the parameter and progress types go unused and the
	 * result is the success flag.
	 */
	class Loading extends AsyncTask<String, Boolean, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// While loading, the overlay shows the progress bar and hides the retry panel.
			loadLayout.setVisibility(View.VISIBLE);
			LinearLayout progressbar = (LinearLayout) loadLayout
					.findViewById(R.id.progressbar_bg);
			progressbar.setVisibility(View.VISIBLE);
			LinearLayout refresh = (LinearLayout) loadLayout
					.findViewById(R.id.try_reload);
			refresh.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(String... params) {			
			
			try {
				// Получаем JSON строку с данными
				response = Functions.getApiJsonString(ActivityFormapi.this, url);
				// Получаем данные
				JSONObject mainJSon = new JSONObject(response);

				// Each nested level is read with getString and parsed again, so the value may be
				// an object or a string holding one; a missing key throws and the task returns
				// false.
				JSONObject apijson = new JSONObject(mainJSon.getString(API));
				analyticEvent = apijson.getString(GOOGLE_ANALYTICS);

				JSONObject androidjson = new JSONObject(apijson.getString(ANDROID));
				version = androidjson.getString(VERSION);
				updateLink = androidjson.getString(UPDATE_URL);
				// title is optional; if it is absent the field keeps its earlier value.
				if (mainJSon.has("title")) {
					title = mainJSon.getString("title");
				}

			} catch (Exception e) {
				Log.e("Exception", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd JSON: " + e
						+ ". \ufffd\ufffd\ufffd\ufffd\ufffd: ActivityFormapi.");
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			// On failure the overlay stays up and the progress bar is swapped for the try_reload
			// panel, whose button can start refresh.
			if (!success) {
				loadLayout.setVisibility(View.VISIBLE);
				LinearLayout progressbar = (LinearLayout) loadLayout
						.findViewById(R.id.progressbar_bg);
				progressbar.setVisibility(View.GONE);
				LinearLayout refresh = (LinearLayout) loadLayout
						.findViewById(R.id.try_reload);
				refresh.setVisibility(View.VISIBLE);
			}else {

				// Run view setup
				generateForm(response, url, R.layout.activity_formapi, R.id.container);
				// generateForm set the layout again: take its overlay and update banner.
				loadLayout = (LinearLayout) findViewById(R.id.load_layout);
				updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);

				// The same analyticEvent value is sent as the Google Analytics screen name, as a
				// Yandex event and as the MobileAppTracker attribute and item name.
				Tracker t = ((MBSApplication) getApplication()).getTracker();
				t.setScreenName(analyticEvent); // Установка имени в событии
				t.send(new HitBuilders.ScreenViewBuilder().build()); // отправка
																		// даннных

				Counter.sharedInstance().reportEvent(
						analyticEvent);

				// Отслеживание MobileAppTracker
				MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
				mobileAppTracker.setEventAttribute1(analyticEvent);
				mobileAppTracker.setInstallReferrer(mobileAppTracker.getInstallReferrer());
				List<MATEventItem> eventItems = new ArrayList<MATEventItem>();
				// Название события
				MATEventItem eventItem = new MATEventItem(analyticEvent, null, null, null, null, null);

				eventItems.add(eventItem);
				// Reports a "View Page" action worth 1.0 in "rub", tagged with the tracker's
				// reference id.
				mobileAppTracker.measureAction("View Page", eventItems, 1.0,
						"rub", mobileAppTracker.getRefId());

				TextView activityTitle = (TextView) findViewById(R.id.activity_title);
				activityTitle.setText(title);
				activityTitle.setSelected(true);

				// For example, a stored "show" with a server version of "1.8" against "1.7" shows
				// the banner, while "1.7" or a stored "hide" leaves it hidden.
				if (loadReminder().equals("show") && !version.equals(API_VERSION)) {
					updaterWrapper.setVisibility(View.VISIBLE);
				}

				// Скрываем кнопку обновления страницы
				ImageView ivRefresh = (ImageView) findViewById(R.id.button_refresh);
				ivRefresh.setVisibility(View.GONE);

				// The overlay is hidden last, once the form, title and banner are in place.
				loadLayout.setVisibility(View.GONE);
			}

		}
	}
	/**
	 * Wraps a context so a caller can show a short toast with the given text.
	 */
	public class JavaScriptInterface {
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    JavaScriptInterface(Context c) {
	        mContext = c;
	    }

	    /** Show a toast from the web page */
	    public void showToast(String toast) {
	        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	    }
	}

}
