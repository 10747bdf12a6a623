/*
 * Shows campus locations as markers on a map and offers an app-update banner. The inner Loading
 * task fetches the JSON at map_url in the background, fills campusItems and the apiVersion,
 * appUpdateLink and trackerString fields, and reports analytics; onPostExecute then builds the
 * markers on the UI thread, fits the map to them and decides on the banner. onPreExecute clears
 * the shared lists before each run, so every load starts empty. Banner visibility rests on a
 * "show"/"hide" string in shared preferences: refresh saves "show", later and update save "hide",
 * and onResume hides the banner whenever "hide" is stored.
 */
package moscow.business.school;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.vk.sdk.VKUIHelper;
import com.yandex.metrica.Counter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import moscow.business.school.adapters.MapCustomItemizedOverlay;
import moscow.business.school.adapters.MapCustomOverlayItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityMap extends MapActivity {

    /**
     * Log tag used when the package version cannot be read.
     */
    public String tag = "MapActivity";

    /**
     * Начало блока конфигурации
     */

    // Переменные с данными об обновлении
    private static final String API = "api",
            ANDROID = "android",
            VERSION = "version",
            UPDATE_URL = "update_url";

    /**
     * Key inside the "api" object holding the analytics screen name.
     */
    private static final String GOOGLE_ANALYTICS = "analytic";

    /**
     * Filled by doInBackground from the "api" object and read by onPostExecute and update; they
     * stay null until a load gets past the items array.
     */
    private String apiVersion, appUpdateLink, trackerString;
    /**
     * The reminder holds "show" or "hide"; since loadReminder defaults to "hide", the banner
     * cannot appear before refresh has saved "show".
     */
    private String UPDATE_REMINDER = "update_reminder", //Ключ на сохранение выбора об обновлении
            PREFS_FILE_NAME = "mbs_prefs"; //Имя файла, где хранятся настройки

    /**
     * Конец блока конфигурации
     */

    LinearLayout loadingLayout;
    ImageView refreshButton;
    MapView mapView;
    List<Overlay> mapOverlays;
    Drawable drawable;
    MapCustomItemizedOverlay<MapCustomOverlayItem> itemizedOverlay;
    LinearLayout updaterWrapper;
    /**
     * While true, onPreExecute hides the map until a successful load shows it again.
     */
    private boolean firstLoading = true;
    /**
     * Bounds of the current markers in microdegrees (degrees times one million), reset at the
     * start of each successful onPostExecute.
     */
    int maxLat, maxLon, minLat, minLon;


    /**
     * One map per campus keyed by the JSON field names, written by doInBackground and read by
     * onPostExecute; AsyncTask runs these in sequence, so the two threads never touch it at once.
     */
    ArrayList<HashMap<String, String>> campusItems = new ArrayList<HashMap<String, String>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.activity_map);

        loadingLayout = (LinearLayout) findViewById(R.id.load_layout);
        refreshButton = (ImageView) findViewById(R.id.button_refresh);

        //Настройки карты
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.setBuiltInZoomControls(true);

        ((TextView) findViewById(R.id.activity_title)).setText(R.string.activity_world_net_title);
        updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);

        // getOverlays returns the map's own overlay list, so clearing or adding to mapOverlays
        // changes what the map draws.
        mapOverlays = mapView.getOverlays();
        drawable = this.getResources().getDrawable(R.drawable.logo_mbs_geopoint);

        // First load starts as soon as the views are bound.
        Loading load = new Loading();
        load.execute(getString(R.string.map_url));
    }

    public void back(View v) {
        finish();
    }

    public void refresh(View v) {
        // Saving "show" lets the update banner come back after the user chose later.
        saveReminder("show");
        Loading load = new Loading();
        load.execute(getString(R.string.map_url));
    }

    /**
     * Takes the URL as params[0]; the Boolean result is true only when parsing and every analytics
     * call finish without an exception.
     */
    class Loading extends AsyncTask<String, Boolean, Boolean> {
        private final String CAMPUS_ARRAY = "items", LATITUDE = "latitude", LONGITUDE = "longitude", TITLE = "title", ADRESS = "address", PHONES = "phones", PHONE_TITLE = "phone_title", PHONE_NUMBER = "phone_number";

        private final String EXTRA_FOR_INFO = "extra";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Refresh stays disabled until onPostExecute enables it again on either outcome, so
            // the button cannot start a second load while one runs.
            refreshButton.setEnabled(false);
            loadingLayout.setVisibility(View.VISIBLE);
            if (firstLoading) {
                mapView.setVisibility(View.GONE);
            }
            loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
            loadingLayout.findViewById(R.id.try_reload).setVisibility(View.GONE);
            findViewById(R.id.helpText).setVisibility(View.GONE);
            // Both lists are emptied before the background thread refills them; otherwise markers
            // and items from the previous load would be shown twice.
            mapOverlays.clear();
            campusItems.clear();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The top-level object needs an "items" array and an "api" object; a missing key
                // throws and ends in the catch below.
                JSONObject mainJSONObj = new JSONObject(Functions.getApiJsonString(ActivityMap.this, params[0]));
                JSONArray jsarr = new JSONArray(mainJSONObj.getString(CAMPUS_ARRAY));
                for (int i = 0; i < jsarr.length(); i++) {
                    JSONObject jsobject = jsarr.getJSONObject(i);
                    HashMap<String, String> hm = new HashMap<String, String>();

                    hm.put(LATITUDE, jsobject.get(LATITUDE).toString());
                    hm.put(LONGITUDE, jsobject.get(LONGITUDE).toString());
                    hm.put(TITLE, jsobject.get(TITLE).toString());
                    hm.put(ADRESS, jsobject.get(ADRESS).toString());
                    // Keeps the raw text of the whole item, which is handed to the overlay item as
                    // its extra data.
                    hm.put(EXTRA_FOR_INFO, jsarr.getString(i));


                    // Joins the phone titles with "<br />" between them and none at the end:
                    // titles "Office" and "Desk" give "Office<br />Desk"; with no phones key the
                    // text stays empty.
                    String phonesText = "";
                    if (jsobject.opt(PHONES) != null) {
                        JSONArray phonesjsarray = new JSONArray(jsobject.get(PHONES).toString());
                        for (int j = 0; j < phonesjsarray.length(); j++) {
                            JSONObject jsphoneobject = phonesjsarray.getJSONObject(j);
                            if (j < phonesjsarray.length() - 1) {
                                phonesText = phonesText + jsphoneobject.get(PHONE_TITLE).toString() + "<br />";
                            } else {
                                phonesText = phonesText + jsphoneobject.get(PHONE_TITLE).toString();
                            }
                        }
                    }
                    hm.put(PHONES, phonesText);

                    campusItems.add(hm);
                }

                //Получаем данные об обновлении (рабочей версии API)


                JSONObject apijson = new JSONObject(mainJSONObj.getString(API));

                JSONObject androidjson = new JSONObject(apijson.getString(ANDROID));

                apiVersion = androidjson.getString(VERSION);
                appUpdateLink = androidjson.getString(UPDATE_URL);
                trackerString = apijson.getString(GOOGLE_ANALYTICS);

                // Reports the screen view to the analytics tracker, the Counter and
                // MobileAppTracker, the last as a "View Page" action of 1.0 in "rub" with the
                // screen name as its item.
                Tracker t = ((MBSApplication) getApplication()).getTracker();
                t.setScreenName(trackerString);
                t.send(new HitBuilders.ScreenViewBuilder().build());
                Counter.sharedInstance().reportEvent(trackerString);

                MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
                mobileAppTracker.setEventAttribute1(trackerString);
                mobileAppTracker.setInstallReferrer(mobileAppTracker.getInstallReferrer());
                List<MATEventItem> eventItems = new ArrayList<>();
                MATEventItem eventItem = new MATEventItem(trackerString, null, null, null, null, null);
                eventItems.add(eventItem);
                mobileAppTracker.measureAction("View Page", eventItems, 1.0, "rub", mobileAppTracker.getRefId());

            } catch (Exception je) {
                // Any exception, including one from the analytics calls, yields false; campusItems
                // may already be partly filled then, but the failure branch never draws it and the
                // next run clears it.
                Log.e("Exception", "Ошибка обработки JSON: " + je.toString() + ". Класс: ActivityMap");
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure the spinner is swapped for the reload prompt and refresh is enabled
            // again.
            if (result == false) {
                refreshButton.setEnabled(true);
                loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
                loadingLayout.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
            } else {
                //Вначале отправляем данные о переходе
                Tracker t = ((MBSApplication) getApplication()).getTracker();
                t.setScreenName(trackerString);
                t.send(new HitBuilders.ScreenViewBuilder().build());

                // A fresh overlay per load, so markers from earlier loads are not kept in it.
                itemizedOverlay = new MapCustomItemizedOverlay<MapCustomOverlayItem>(drawable, mapView);
                // Sentinels make the first point set both the minimum and the maximum.
                minLat = Integer.MAX_VALUE;
                maxLat = Integer.MIN_VALUE;
                minLon = Integer.MAX_VALUE;
                maxLon = Integer.MIN_VALUE;
                for (int i = 0; i < campusItems.size(); i++) {
                    // Degrees become integer microdegrees by scaling by one million and
                    // truncating: latitude 55.75 gives about 55750000.
                    GeoPoint point = new GeoPoint((int) (Float.parseFloat(campusItems.get(i).get(LATITUDE)) * 1E06), (int) (Float.parseFloat(campusItems.get(i).get(LONGITUDE)) * 1E06));
                    MapCustomOverlayItem overlayItem = new MapCustomOverlayItem(point, campusItems.get(i).get(TITLE), campusItems.get(i).get(ADRESS), campusItems.get(i).get(PHONES), campusItems.get(i).get(EXTRA_FOR_INFO));
                    itemizedOverlay.addOverlay(overlayItem);
                    mapOverlays.add(itemizedOverlay);

                    int lat = point.getLatitudeE6();
                    int lon = point.getLongitudeE6();

                    maxLat = Math.max(lat, maxLat);
                    minLat = Math.min(lat, minLat);
                    maxLon = Math.max(lon, maxLon);
                    minLon = Math.min(lon, minLon);
                }

                MapController mc = mapView.getController();
                // With one item the span is 0 in both directions. With no items the sentinels
                // stay and there are no bounds, so the map keeps its view.
                if (!campusItems.isEmpty()) {
                    mc.zoomToSpan(Math.abs(maxLat - minLat), Math.abs(maxLon - minLon));
                    // Centers on the midpoint of the bounds: lat 55000000 and 56000000 give
                    // 55500000.
                    mc.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
                }

                // The versionCode is compared as a string with api.android.version; if the package
                // lookup fails, vers stays "" and any non-empty API version counts as different.
                String vers = "";
                try {
                    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    vers = String.valueOf(pinfo.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(tag, "Не удалось получить версию АПИ. " + e.getMessage());
                }
                if (loadReminder().equals("show")) {
                    // The banner opens only when the reminder is "show" and the versions differ,
                    // e.g. API "12" against versionCode 11.
                    if (!apiVersion.equals(vers)) {
                        updaterWrapper.setVisibility(View.VISIBLE);
                    }
                }
                // Success path: enable refresh, show the help text and the map, hide the loading
                // layer.
                refreshButton.setEnabled(true);
                findViewById(R.id.helpText).setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                mapView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the VK SDK release what it holds for this activity.
        VKUIHelper.onDestroy(this);
    }

    /**
     * Начало блока метода обновления
     */
    public void later(View v) {
        // Dismisses the banner: "hide" is saved at once, while the view is only set to GONE when
        // the slide-out animation ends.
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
                updaterWrapper.setVisibility(View.GONE);
            }
        });
        saveReminder("hide");
        updaterWrapper.startAnimation(anim);
    }

    /**
     * Same dismissal as later, then opens appUpdateLink with ACTION_VIEW; the link is set by any
     * load that got far enough for the banner to show.
     */
    public void update(View v) {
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
                updaterWrapper.setVisibility(View.GONE);
            }
        });
        saveReminder("hide");
        updaterWrapper.startAnimation(anim);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(appUpdateLink));
        startActivity(intent);
    }

    /*
     * Метод создания и заполнения файла
     */
    void saveReminder(String checker) {
        // commit writes the preference synchronously before returning, so a following loadReminder
        // sees the new value.
        SharedPreferences sPref = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(UPDATE_REMINDER, checker);
        ed.commit();
    }

    /*
     * Метод чтения данных из основного файла
     */
    String loadReminder() {
        SharedPreferences sPref = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        // Returns "hide" when nothing was saved yet.
        return sPref.getString(UPDATE_REMINDER, "hide");
    }

    /**
     * Конец  блока метода обновления
     */

    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
        Counter.sharedInstance().onResumeActivity(this);
        // Keeps a dismissed banner hidden when the activity comes back, e.g. after returning from
        // the update link.
        if (loadReminder().equals("hide")) {
            updaterWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResumeActivity so the Counter can track time on this screen.
        Counter.sharedInstance().onPauseActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the VK SDK so its login or share flows can finish.
        VKUIHelper.onActivityResult(requestCode, resultCode, data);
    }

}
