package moscow.business.school;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's screens: the "api" block every answer carries (analytics name, app version and
 * update link), the update banner with its later/update handlers, and the saved preferences.
 */
public class BaseActivity extends Activity {

	private static final String ANDROID = "android", VERSION = "version", UPDATE_URL = "update_url";
	private static final String GOOGLE_ANALYTICS = "analytic";
	private static final String UPDATE_REMINDER = "update_reminder"; // "show" or "hide"
	private static final String APP_STATE = "app_state"; // "true" while the app session runs
	protected static final String PREFS_FILE_NAME = "mbs_prefs";

	protected LinearLayout updaterWrapper;
	protected LinearLayout loadingLayout;
	protected String trackerString;
	protected String apiJsonVersion;
	protected String apiJsonUpdateUrl;

	/**
	 * Reads the "api" block: the screen name for analytics and api.android's version and update
	 * link. api.android may come as an object or as a JSON-encoded string.
	 */
	protected void initApiParams(JSONObject api) throws JSONException {
		trackerString = api.getString(GOOGLE_ANALYTICS);
		// getString returns an object value as its JSON text, so parsing it again accepts both
		// forms.
		JSONObject androidjson = new JSONObject(api.getString(ANDROID));
		apiJsonVersion = androidjson.getString(VERSION);
		apiJsonUpdateUrl = androidjson.getString(UPDATE_URL);
	}

	/**
	 * True when the API's version equals this app's versionCode, as ActivityMap compares them.
	 */
	protected boolean checkApiVersion() {
		// If the package lookup fails, the comparison uses "", and any non-empty API version
		// counts as a mismatch.
		String vers = "";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			vers = String.valueOf(pinfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("BaseActivity", "Не удалось получить версию приложения. " + e.getMessage());
		}
		// Before initApiParams runs, apiJsonVersion is null and the result is false.
		return vers.equals(apiJsonVersion);
	}

	public void back(View v) {
		finish();
	}

	public void later(View v) {
		hideUpdater();
	}

	public void update(View v) {
		hideUpdater();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(apiJsonUpdateUrl));
		startActivity(intent);
	}

	private void hideUpdater() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.updater_out);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE is set only when the out animation ends. Setting it earlier would cut the
				// animation.
				updaterWrapper.setVisibility(View.GONE);
			}
		});
		// Saved before the animation runs, so the choice holds even if the screen closes
		// mid-animation. Only a manual refresh writes "show" again.
		saveReminder("hide");
		updaterWrapper.startAnimation(anim);
	}

	void saveReminder(String checker) {
		savePref(UPDATE_REMINDER, checker);
	}

	String loadReminder() {
		// With nothing saved the banner counts as hidden.
		return getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE).getString(UPDATE_REMINDER, "hide");
	}

	void saveAppState(String state) {
		savePref(APP_STATE, state);
	}

	String loadAppState() {
		return getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE).getString(APP_STATE, "false");
	}

	private void savePref(String key, String value) {
		SharedPreferences.Editor ed = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE).edit();
		ed.putString(key, value);
		// commit writes on the calling thread and returns when done, so the next read sees the
		// value.
		ed.commit();
	}
}
