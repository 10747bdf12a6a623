/*
 * Shows a paged list of news items fetched as JSON from the API and marks which ones the user has
 * already opened. Each Loading task downloads one page, turns each item into a map, looks its nid
 * up in the mbs_news_read table to choose an unread indicator, and appends it to
 * newsArrayListHelper. onPostExecute then copies the helper into newsArrayList, which backs the
 * adapter. A fresh load clears the helper first, while a load-more keeps it, so pages accumulate.
 * Tapping an item records it as read and opens ActivityNewsSingle, and a first-page load saves the
 * newest timestamp and nids to SharedPreferences.
 */
package moscow.business.school;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import moscow.business.school.adapters.AdapterNewsList;
import moscow.business.school.adapters.DBNews;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityNewsList extends BaseActivity {
    public String tag = "NewsActivity";

    /**
     * Preference key under which the newest item's timestamp is stored after a first-page load.
     */
    private String LAST_NEWS_TIMESTAMP = "last_news_timestamp";

    /**
     * Preference key for the nid string of the newest items; several nids are joined with "::"
     * when they share the newest timestamp.
     */
    private String LAST_NEWS_NID = "last_news_nid";
    private String lastNewsTimestamp = "";
    private String lastNewsNid = "";

    LinearLayout loadLayout, loadMoreContainer;
    ImageView buttonRefresh;
    ProgressBar loadmoreProgress;
    Button loadmoreButton;
    ListView newsLV;
    /**
     * currentPage is the page to request and, after each successful load, the page number the
     * server reports; totalPages comes from the same response and decides whether the load-more
     * footer is shown.
     */
    int currentPage, totalPages;

    /**
     * Backing list handed to AdapterNewsList; it is refilled in place from the helper rather than
     * replaced, so the adapter keeps seeing the same list object.
     */
    ArrayList<HashMap<String, Object>> newsArrayList = new ArrayList<HashMap<String, Object>>();
    /**
     * Accumulates parsed items on the background thread across load-more pages; it is emptied only
     * when a load starts with loadmoreChecker false.
     */
    ArrayList<HashMap<String, Object>> newsArrayListHelper = new ArrayList<HashMap<String, Object>>();

    /**
     * True while a load-more request is pending; it tells onPreExecute to keep earlier pages and
     * to skip the full-screen loading layout.
     */
    boolean loadmoreChecker = false;

    DBNews mbsDataBase;

    // адаптер для новостей
    AdapterNewsList nlAdapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.activity_news_list);
        // лайаут для индикатора загрузки и кнопки повторной попытки
        loadLayout = (LinearLayout) findViewById(R.id.load_layout);
        // лайаут для кнопки Загрузить еще
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it is attached to and removed from the list as a
        // footer view rather than placed in the layout.
        loadMoreContainer = (LinearLayout) inflater.inflate(R.layout.loading, null);
        // прогрессбар для подгрузки новых новостей
        loadmoreProgress = (ProgressBar) loadMoreContainer.findViewById(R.id.load_more_progress);
        // кнопка подгрузки новых новостей
        loadmoreButton = (Button) loadMoreContainer.findViewById(R.id.load_more_button);
        // список новостей
        newsLV = (ListView) findViewById(R.id.news_list);
        // кнопка обновления данных
        buttonRefresh = (ImageView) findViewById(R.id.button_refresh);
        // заголовок Activity
        ((TextView) findViewById(R.id.activity_title)).setText(R.string.activity_news_title);
        // обертка layout для оповещения о новой версии API
        updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);

        // параметр текущей страницы для подгрузки новых новостей
        currentPage = 1;

        loadmoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so repeated taps cannot start several page loads at once; it is enabled
                // again only after a successful load.
                v.setEnabled(false);

                ActivityNewsList.this.loadmoreChecker = true;
                // Asks for the next page, e.g. with page 1 shown the request is for page 2, the
                // number being substituted into the news_list_url format string.
                ActivityNewsList.this.currentPage++;

                Loading newsList = new Loading();
                newsList.execute(String.format(getApplicationContext().getString(R.string.news_list_url), currentPage));
            }
        });

        // Opened before the task starts, as doInBackground reads mbsDataBase.
        mbsDataBase = new DBNews(this);

        // Initial load of page 1; it runs as a fresh load because loadmoreChecker is still false.
        Loading newsList = new Loading();
        newsList.execute(String.format(getApplicationContext().getString(R.string.news_list_url), currentPage));
    }

    /**
     * Reloads from scratch: the update reminder is set back to show, loadmoreChecker is cleared so
     * onPreExecute empties the helper, and the request is sent with page 0 in the URL.
     */
    public void refresh(View v) {
        saveReminder("show");

        currentPage = 0;
        loadmoreChecker = false;
        Loading newsList = new Loading();
        newsList.execute(String.format(getApplicationContext().getString(R.string.news_list_url), currentPage));
    }

    protected void onDestroy() {
        super.onDestroy();
        // The load tasks and the item taps share this one database, so it is closed only here.
        mbsDataBase.close();
    }

    protected void onResume() {
        super.onResume();
        // если напоминание стоит hide, то прячем обертку
        if (loadReminder().equals("hide")) updaterWrapper.setVisibility(View.GONE);
    }

    /**
     * Fetches one page of news on a worker thread and applies it to the list on the UI thread; the
     * string constants are the JSON keys read from the response and also the keys of each item
     * map.
     */
    class Loading extends AsyncTask<String, Integer, Boolean> {
        private static final String CURRENT_PAGE = "currentPage";
        private static final String TOTAL_PAGES = "pagesCount";
        private static final String NEWS_ARRAY = "items";
        private static final String NEWS_INDICATOR = "indicator";
        private static final String NEWS_NID = "nid";
        private static final String NEWS_DATE = "date";
        private static final String NEWS_TIMESTAMP = "timestamp";
        private static final String NEWS_TITLE = "title";
        private static final String NEWS_TEASER = "teaser";
        private static final String NEWS_IMAGE = "image";

        protected void onPreExecute() {
            super.onPreExecute();
            ActivityNewsList.this.buttonRefresh.setEnabled(false);

            // Only a fresh load covers the screen with the progress layout and discards earlier
            // items; a load-more keeps them and relies on the footer progress.
            if (!ActivityNewsList.this.loadmoreChecker) {
                ActivityNewsList.this.loadLayout.setVisibility(View.VISIBLE);
                ActivityNewsList.this.loadLayout.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
                ActivityNewsList.this.loadLayout.findViewById(R.id.try_reload).setVisibility(View.GONE);

                ActivityNewsList.this.newsArrayListHelper.clear();
            }

            // The footer is taken off during every load and added back in onPostExecute only if
            // more pages remain.
            ActivityNewsList.this.newsLV.removeFooterView(loadMoreContainer);
            if (ActivityNewsList.this.currentPage > 1)
                ActivityNewsList.this.loadmoreProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Any failure here or below, whether network, parsing or a missing key, falls to
                // the catch and makes the task return false.
                String newsString = Functions.getApiJsonString(ActivityNewsList.this, params[0]);

                JSONObject mainJSObject = new JSONObject(newsString);
                ActivityNewsList.this.initApiParams(mainJSObject.getJSONObject("api"));
                // Getting Array of News
                JSONArray jsarray = new JSONArray(mainJSObject.getString(NEWS_ARRAY));

                SQLiteDatabase db = ActivityNewsList.this.mbsDataBase.getWritableDatabase();

                HashMap<String, Object> hm;
                JSONObject jsobject;
                Cursor c;
                // Each item becomes a map of its fields as strings; image is optional and stored
                // only when the item has it.
                for (int i = 0; i < jsarray.length(); i++) {
                    jsobject = jsarray.getJSONObject(i);
                    hm = new HashMap<String, Object>();
                    hm.put(NEWS_NID, jsobject.get(NEWS_NID).toString());
                    hm.put(NEWS_DATE, jsobject.get(NEWS_DATE).toString());
                    hm.put(NEWS_TIMESTAMP, jsobject.get(NEWS_TIMESTAMP).toString());
                    hm.put(NEWS_TITLE, jsobject.get(NEWS_TITLE).toString());
                    hm.put(NEWS_TEASER, jsobject.get(NEWS_TEASER).toString());

                    // Проверяем, есть ли у новости preview image. Если да, добавляем его к списку
                    if (jsobject.has(NEWS_IMAGE)) {
                        hm.put(NEWS_IMAGE, jsobject.get(NEWS_IMAGE).toString());
                    }
                    // A row for this nid in mbs_news_read means the item was opened before, so its
                    // indicator is set to hide; no row means show.
                    c = db.query("mbs_news_read", null, "nid = ?", new String[]{jsobject.get(NEWS_NID).toString()}, null, null, null);

                    if (c.moveToFirst())
                        hm.put(NEWS_INDICATOR, "hide");
                    else
                        hm.put(NEWS_INDICATOR, "show");
                    c.close();

                    ActivityNewsList.this.newsArrayListHelper.add(hm);
                }

                // Taken from the response, so the footer check and the page-1 branch in
                // onPostExecute use the server's page numbering.
                ActivityNewsList.this.currentPage = mainJSObject.getInt(CURRENT_PAGE);
                ActivityNewsList.this.totalPages = mainJSObject.getInt(TOTAL_PAGES);
            } catch (Exception je) {
                Log.e("Exception", "Ошибка обработки JSON: " + je + ". Класс: ActivityNewsList.");
                return false;
            }
            return  true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure the list is left as it was and the loading layout switches from the
            // progress bar to the retry control.
            if (!result) {
                ActivityNewsList.this.buttonRefresh.setEnabled(false);

                ActivityNewsList.this.loadLayout.setVisibility(View.VISIBLE);
                ActivityNewsList.this.loadLayout.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
                ActivityNewsList.this.loadLayout.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
            }
            else {
                // A screen view is sent to the analytics tracker on each successful load,
                // including load-more pages.
                MBSApplication application = (MBSApplication) ActivityNewsList.this.getApplication();
                Tracker mTracker = application.getTracker();
                mTracker.setScreenName(ActivityNewsList.this.trackerString);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                // если текущая страница меньше общего кол-ва страниц. отображаем кнопку загрузки следующей партии новостей
                if (ActivityNewsList.this.currentPage < ActivityNewsList.this.totalPages) {
                    ActivityNewsList.this.newsLV.addFooterView(loadMoreContainer);
                    ActivityNewsList.this.loadmoreProgress.setVisibility(View.GONE);
                    ActivityNewsList.this.loadmoreButton.setVisibility(View.VISIBLE);
                }
                else ActivityNewsList.this.newsLV.removeFooterView(loadMoreContainer);


                // The list is cleared and refilled with every item in the helper, so after a
                // load-more of page 2 it holds the items of pages 1 and 2 in order.
                ActivityNewsList.this.newsArrayList.clear();
                for (int i = 0; i < ActivityNewsList.this.newsArrayListHelper.size(); i++)
                    ActivityNewsList.this.newsArrayList.add(ActivityNewsList.this.newsArrayListHelper.get(i));

                // The adapter is created only for page 1; later pages reuse it and only notify it
                // that the shared list changed.
                if (ActivityNewsList.this.currentPage == 1) {
                    // инициализация адаптера для listview со списком новостей
                    ActivityNewsList.this.nlAdapter = new AdapterNewsList(getApplicationContext(), newsArrayList);
                    ActivityNewsList.this.newsLV.setAdapter(nlAdapter);

                    // запоминаем timestamp и NID первой новости для сохранения в SharedPreferences
                    ActivityNewsList.this.lastNewsTimestamp = ActivityNewsList.this.newsArrayList.get(0).get("timestamp").toString();
                    ActivityNewsList.this.lastNewsNid = newsArrayList.get(0).get("nid").toString();

                    // формируем строку с NID новостей, которые имеют такое же время публикации, чтобы потом сравнивать с ней последующие обновления
                    int newsIter = 1;
                    // Example: first three items with timestamps T, T, U and nids 10, 11, 12 give
                    // lastNewsNid "10::11"; the loop stops at the first different timestamp or at
                    // the end of the list.
                    while (ActivityNewsList.this.newsArrayList.size() > newsIter && ActivityNewsList.this.newsArrayList.get(0).get("timestamp").toString().equals(ActivityNewsList.this.newsArrayList.get(newsIter).get("timestamp").toString())) {
                        ActivityNewsList.this.lastNewsNid += "::" + ActivityNewsList.this.newsArrayList.get(newsIter).get("nid").toString();
                        newsIter++;
                    }

                    SharedPreferences sPref = ActivityNewsList.this.getSharedPreferences(ActivityNewsList.this.PREFS_FILE_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor ed = sPref.edit();

                    ed.putString(ActivityNewsList.this.LAST_NEWS_TIMESTAMP, ActivityNewsList.this.lastNewsTimestamp);
                    ed.putString(ActivityNewsList.this.LAST_NEWS_NID, ActivityNewsList.this.lastNewsNid);

                    // commit writes the preferences synchronously, on the UI thread.
                    ed.commit();
                }
                else ActivityNewsList.this.nlAdapter.notifyDataSetChanged();

                // The listener is set again after each successful load; it reads newsArrayList at
                // tap time, so position indexes the current combined list.
                ActivityNewsList.this.newsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        SQLiteDatabase db = mbsDataBase.getWritableDatabase();
                        Cursor c = db.query("mbs_news_read", null, "nid = ?", new String[]{newsArrayList.get(position).get("nid").toString()}, null, null, null);

                        // The nid is inserted only when no row exists yet, so repeated taps on one
                        // item add no duplicate rows; Integer.parseInt throws if the nid string is
                        // not numeric.
                        if (!c.moveToFirst()) {
                            ContentValues cv = new ContentValues();
                            cv.put("nid", Integer.parseInt(newsArrayList.get(position).get("nid").toString()));
                            db.insert("mbs_news_read", null, cv);
                        }
                        c.close();

                        // Both the map and the visible row are updated, so the unread marker
                        // disappears at once and stays off when the row is redrawn from the map.
                        newsArrayList.get(position).put("indicator", "hide");
                        ((ImageView) view.findViewById(R.id.news_indicator)).setImageResource(R.drawable.news_indicator_off);

                        Intent intent = new Intent(ActivityNewsList.this, ActivityNewsSingle.class);
                        intent.putExtra("newsId", newsArrayList.get(position).get("nid").toString());
                        startActivity(intent);
                    }
                });

                // The update banner is shown only when the reminder is show and checkApiVersion
                // returns false.
                if (ActivityNewsList.this.loadReminder().equals("show"))
                    if (!ActivityNewsList.this.checkApiVersion()) ActivityNewsList.this.updaterWrapper.setVisibility(View.VISIBLE);

                // Reset on success here and by refresh, so a fresh load after a failed load-more
                // clears the helper again.
                ActivityNewsList.this.loadmoreChecker = false;

                ActivityNewsList.this.buttonRefresh.setEnabled(true);
                ActivityNewsList.this.loadmoreButton.setEnabled(true);

                ActivityNewsList.this.loadLayout.setVisibility(View.GONE);
            }
        }
    }
}
