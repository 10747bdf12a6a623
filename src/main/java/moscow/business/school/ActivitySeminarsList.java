/*
 * Shows the seminars for one category and one location in two tabs: seminars with a schedule and
 * seminars with an open date. onCreate reads the category and location from the launching Intent,
 * fills the headers, builds both tabs and starts LoadSeminars. LoadSeminars clears both lists on
 * the UI thread, fills them from the API JSON on a background thread, then inflates one clickable
 * row per seminar or a retry panel on failure. The top-right button stays hidden until a load
 * succeeds; from then on refresh either shares the page, if the response carried share parameters,
 * or reloads the list.
 */
package moscow.business.school;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import moscow.business.school.adapters.StickyScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySeminarsList extends BaseActivity {

	public String tag = "SeminarsList";

	boolean firstLoading = true;

	/**
	 * Taxonomy ids from the launching Intent; they fill the seminars URL on the first load and on
	 * every reload.
	 */
	String categoryTID, locationTID;

	TextView cityTitle, categoryTitle;

	ImageView refreshButton;

	LinearLayout loadingLayout;

	StickyScrollView mainSSV;

	LinearLayout seminarsListLayout;
	LinearLayout seminarsOpendateListLayout;

	/**
	 * Parsed rows keyed by the LoadSeminars constants; filled on the background thread and read in
	 * onPostExecute, so they must only be touched between those two steps.
	 */
	ArrayList<HashMap<String, Object>> seminarsItems = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> seminarsOpendateItems = new ArrayList<HashMap<String, Object>>();

	TabHost tabHost;

	/**
	 * Key of the optional response object and the two keys read inside it.
	 */
	private String SHARE_PARAMS = "share_params";
	private String SHARE_TITLE = "title";
	private String SHARE_URL = "url";

	/**
	 * Stay null until a response contains share_params; once set they are never reset, so later
	 * loads keep the share mode even if the object disappears.
	 */
	private String shareTitle = null;
	private String shareURL = null;	

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.activity_seminars_list);

		Intent intent = getIntent();
		categoryTID = intent.getStringExtra("category_tid");
		locationTID = intent.getStringExtra("location_tid");

		String categoryTitleString = intent.getStringExtra("category_title");
		String cityTitleString = intent.getStringExtra("city_title");

		// The subtitle, when present, is appended after a slash, e.g. "Finance" and "Audit" give
		// "Finance/Audit".
		if(intent.hasExtra("category_subtitle")) {
			String categorySubtitleString = intent.getStringExtra("category_subtitle");
			categoryTitleString += "/"+categorySubtitleString;
		}

		updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);
		mainSSV = (StickyScrollView) findViewById(R.id.seminars_list_main_scrolview);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		cityTitle = (TextView) findViewById(R.id.seminars_list_city_title);
		categoryTitle = (TextView) findViewById(R.id.seminars_list_category_title);

		loadingLayout = (LinearLayout) findViewById(R.id.load_layout);

		seminarsListLayout = (LinearLayout) findViewById(R.id.seminars_list);
		seminarsOpendateListLayout = (LinearLayout) findViewById(R.id.seminars_opendate_list);

		refreshButton = (ImageView) findViewById(R.id.button_refresh);

		cityTitle.setText(cityTitleString);
		categoryTitle.setText(categoryTitleString);

		((TextView) findViewById(R.id.activity_title)).setText(R.string.activity_seminars_list_title);
		// Hidden until the first successful load, which shows it either as a share button or as a
		// reload button.
		refreshButton.setVisibility(View.GONE);

		// создаем отдельное View
		LayoutInflater ltInflater = getLayoutInflater();
		
		// A TabHost found with findViewById must be set up before tabs are added, or addTab fails.
		tabHost.setup();

		TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag1");
		View tab1 = ltInflater.inflate(R.layout.tab_item_seminar_with_schedule, null);
		tabSpec.setIndicator(tab1);
		tabSpec.setContent(R.id.seminars_list);
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec("tag2");
		View tab2 = ltInflater.inflate(R.layout.tab_item_seminar_open_date, null);
		tabSpec.setIndicator(tab2);
		tabSpec.setContent(R.id.seminars_opendate_list);
		tabHost.addTab(tabSpec);

		// Both tabs sit inside one sticky scroll view, so without this reset a new tab could open
		// scrolled partway down.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			
			// При каждой смене вкладки сбрасываем скрол на самый верх главной области прокрутки
			@Override
			public void onTabChanged(String tabId) {						
				mainSSV.smoothScrollTo(0, 0);
			}
		});		

		LoadSeminars loader = new LoadSeminars();
		// The URL resource is formatted with the category id first and the location id second.
		loader.execute(String.format(this.getResources().getString(R.string.seminars_list_url), this.categoryTID, this.locationTID));
	}	

	// Загрузка и вывод списка семинаров
	class LoadSeminars extends AsyncTask<String, Boolean, Boolean> {		

		// Необходимые константы при парсинге
		private static final String SEMINARS_ARRAY = "seminars";
		private static final String SEMINARS_OPENDATE_ARRAY = "seminars_opendate";
		private static final String SEMINAR_ID = "nid";
		private static final String SEMINAR_TITLE = "title";
		private static final String SEMINAR_PRICE = "price";
		private static final String SEMINAR_DATE_START = "nearest_date_start";
		private static final String SEMINAR_DATE_END = "nearest_date_end";

		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	        // Disabling the button stops a second load from starting and clearing the lists while
	        // this one runs.
	        refreshButton.setEnabled(false); // Выключаем кнопку Обновить 
	        
	        // Показываем анимированную загрузку
	        loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
			loadingLayout.findViewById(R.id.try_reload).setVisibility(View.GONE);
			
			// Clearing here, before the background step, keeps a reload from adding rows twice.
			seminarsItems.clear();
			seminarsOpendateItems.clear();
			seminarsListLayout.removeAllViews();
			seminarsOpendateListLayout.removeAllViews();
	    }

		@Override
		protected Boolean doInBackground(String... data) {     	    	 
			try {				
				// Any failure, whether the network call, malformed JSON or a missing key, lands in
				// the catch below and makes the whole load report false.
				JSONObject mainJSObject = new JSONObject(Functions.getApiJsonString(ActivitySeminarsList.this, data[0]));

				// Инициализируем объект параметров API
				initApiParams(mainJSObject.getJSONObject("api"));

				// Обрабатываем семинары с расписанием
				JSONArray seminarsJsonArray = new JSONArray(mainJSObject.getString(SEMINARS_ARRAY));
				
				// Each scheduled seminar must have all five keys; get throws on a missing key,
				// which fails the entire load rather than skipping that seminar.
				for (int i = 0; i < seminarsJsonArray.length(); i++) {
					JSONObject jsobject = seminarsJsonArray.getJSONObject(i);

					HashMap<String, Object> item = new HashMap<String, Object>();               			

					item.put(SEMINAR_ID, jsobject.get(SEMINAR_ID).toString());
					item.put(SEMINAR_TITLE, jsobject.get(SEMINAR_TITLE).toString());
					item.put(SEMINAR_PRICE, jsobject.get(SEMINAR_PRICE).toString());
					item.put(SEMINAR_DATE_START, jsobject.get(SEMINAR_DATE_START).toString());
					item.put(SEMINAR_DATE_END, jsobject.get(SEMINAR_DATE_END).toString());

					seminarsItems.add(item);
				}

				// Обрабатываем семинары без расписания
				JSONArray seminarsOpendateJsonArray = new JSONArray(mainJSObject.getString(SEMINARS_OPENDATE_ARRAY));

				// Open-date seminars carry only id, title and price, because they have no dates to
				// show.
				for (int i = 0; i < seminarsOpendateJsonArray.length(); i++) {
					JSONObject jsobject = seminarsOpendateJsonArray.getJSONObject(i);

					HashMap<String, Object> item = new HashMap<String, Object>();               			

					item.put(SEMINAR_ID, jsobject.get(SEMINAR_ID).toString());
					item.put(SEMINAR_TITLE, jsobject.get(SEMINAR_TITLE).toString());
					item.put(SEMINAR_PRICE, jsobject.get(SEMINAR_PRICE).toString());

					seminarsOpendateItems.add(item);
				}

				// optJSONObject returns null when the key is absent or is not an object. If the
				// object exists but lacks a key, optString gives an empty string, which still
				// counts as non-null and switches the button to share mode.
				if(mainJSObject.optJSONObject(SHARE_PARAMS) != null) {
					shareTitle = mainJSObject.getJSONObject(SHARE_PARAMS).optString(SHARE_TITLE);
					shareURL = mainJSObject.getJSONObject(SHARE_PARAMS).optString(SHARE_URL);
				}
			} catch (Exception e) {
				Log.e("Exception", "Ошибка обработки JSON: "+e.getMessage()+". Класс: ActivitySeminarsList, подкласс: LoadSeminars, метод: doInBackground. Описание используемых констант можно найти в классе LoadSeminars.");
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// При ошибке показываем с кнопку Попробовать снова
			if(!result){			
				// On failure the progress indicator gives way to the try-again view, and the
				// button is enabled again so the user can reload.
				refreshButton.setEnabled(true); // Включаем кнопку Обновить 
				
				loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
				loadingLayout.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
			}
			// При успешной загрузке выводим данные
			else {		
				// The button becomes visible in both cases; only the share case swaps its
				// background.
				if (shareURL != null) {
					refreshButton.setBackgroundResource(R.drawable.states_button_share);
					refreshButton.setVisibility(View.VISIBLE);
				} else {
					refreshButton.setVisibility(View.VISIBLE);
				}

				// Отслеживание события открытия окна
				Tracker tracker = ((MBSApplication) getApplication()).getTracker();
				tracker.setScreenName(trackerString);
				tracker.send(new HitBuilders.ScreenViewBuilder().build());

				// создаем отдельное View
				LayoutInflater ltInflater = getLayoutInflater();
			
				// Dates are formatted as day.month.year in a fixed GMT+4 zone, not the device
				// zone.
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+4:00"));

				// The start date arrives as Unix seconds. It is parsed as an int and cast to long
				// before multiplying by 1000, so a value such as 1400000000 becomes 1400000000000
				// ms without int overflow.
				for(int i = 0; i < seminarsItems.size(); i++) {
					View seminarItem = ltInflater.inflate(R.layout.list_item_seminars_list, seminarsListLayout, false);

					// Говорим что у этого элемента уникальный id соответствующий id соответсвующей ноды
					seminarItem.setTag(seminarsItems.get(i).get(SEMINAR_ID).toString());

					// Задаем заголовок
					((TextView) seminarItem.findViewById(R.id.seminar_title)).setText(Html.fromHtml(seminarsItems.get(i).get(SEMINAR_TITLE).toString()));
					
					// Задаем дату проведения
					((TextView) seminarItem.findViewById(R.id.seminar_date)).setText(dateFormat.format((long) Integer.parseInt(seminarsItems.get(i).get(SEMINAR_DATE_START).toString())*1000));

					// Устанавливаем что элемент будет кликабельным
					seminarItem.setClickable(true);

					// Добавляем возможность при нажатии на элемент перейти в соответсвующую ноду
					seminarItem.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(final View v) {
							Intent intent = new Intent(ActivitySeminarsList.this, ActivitySeminarsSingle.class);
							// The row's tag holds the seminar nid as a string, so one listener
							// body can read the id from the clicked view instead of capturing the
							// loop index.
							intent.putExtra("seminar_nid", v.getTag().toString());
							startActivity(intent);
						}
					}); 

					seminarsListLayout.addView(seminarItem);
				}
				
				// An empty list gets one placeholder row with a centred message, no date and no
				// imageView2, and it has no click listener.
				if(seminarsItems.size() == 0) {
					View seminarItem = ltInflater.inflate(R.layout.list_item_seminars_list, seminarsListLayout, false);		
					
					((TextView) seminarItem.findViewById(R.id.seminar_title)).setText(R.string.activity_seminars_list_no_seminars_date);
					((TextView) seminarItem.findViewById(R.id.seminar_title)).setGravity(Gravity.CENTER_HORIZONTAL);
					seminarItem.findViewById(R.id.seminar_date).setVisibility(View.GONE);
					seminarItem.findViewById(R.id.imageView2).setVisibility(View.GONE); 
					
					seminarsListLayout.addView(seminarItem);
				}

				// Выводим семинары БЕЗ расписания 
				for(int i = 0; i < seminarsOpendateItems.size(); i++) {
					// Rows are built the same way as in the scheduled tab, except that the date
					// view is hidden.
					View seminarItem = ltInflater.inflate(R.layout.list_item_seminars_list, seminarsOpendateListLayout, false);

					// Говорим что у этого элемента уникальный id соответствующий id соответсвующей ноды
					seminarItem.setTag(seminarsOpendateItems.get(i).get(SEMINAR_ID).toString());

					// Задаем заголовок
					((TextView) seminarItem.findViewById(R.id.seminar_title)).setText(Html.fromHtml(seminarsOpendateItems.get(i).get(SEMINAR_TITLE).toString()));
					
					// Убираем дату проведения
					seminarItem.findViewById(R.id.seminar_date).setVisibility(View.GONE);					

					// Устанавливаем что элемент будет кликабельным
					seminarItem.setClickable(true);

					// Добавляем возможность при нажатии на элемент перейти в соответсвующую ноду
					seminarItem.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(final View v) {
							Intent intent = new Intent(ActivitySeminarsList.this, ActivitySeminarsSingle.class);
							intent.putExtra("seminar_nid", v.getTag().toString());
							startActivity(intent);
						}
					}); 

					seminarsOpendateListLayout.addView(seminarItem);
				}
				
				// Placeholder row for the open-date tab, built like the one for the scheduled tab
				// but with its own message.
				if(seminarsOpendateItems.size() == 0) {
					View seminarItem = ltInflater.inflate(R.layout.list_item_seminars_list, seminarsOpendateListLayout, false);		
					
					((TextView) seminarItem.findViewById(R.id.seminar_title)).setText(R.string.activity_seminars_list_no_seminars_nodate);
					((TextView) seminarItem.findViewById(R.id.seminar_title)).setGravity(Gravity.CENTER_HORIZONTAL);
					seminarItem.findViewById(R.id.seminar_date).setVisibility(View.GONE);	
					seminarItem.findViewById(R.id.imageView2).setVisibility(View.GONE); 
				
					seminarsOpendateListLayout.addView(seminarItem);
				}

				// The updater banner appears only when the stored reminder is "show" and
				// checkApiVersion returns false.
				if(loadReminder().equals("show") && !checkApiVersion()) updaterWrapper.setVisibility(View.VISIBLE);

				// Убираем анимированную загрузку
				loadingLayout.setVisibility(View.GONE);

				// Re-enabled only after all rows are added, so a tap cannot clear the lists while
				// they are being drawn.
				refreshButton.setEnabled(true); // Включаем кнопку Обновить 
			}
		}
	}

	/**
	 * Handler for the top-right button. With a share URL it opens a chooser sending the title as
	 * the subject and "title url" as the text; otherwise it resets the reminder to "show" and runs
	 * a fresh load with the same ids.
	 */
	public void refresh(View v) {
		if (shareURL != null) {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareTitle);
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle + " " + shareURL);
			startActivity(Intent.createChooser(shareIntent, getText(R.string.menu_share)));
		} else {
			saveReminder("show");

			LoadSeminars loader = new LoadSeminars();
			loader.execute(String.format(this.getResources().getString(R.string.seminars_list_url), this.categoryTID, this.locationTID));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A reminder saved as "hide" while another screen was open takes effect here on return,
		// hiding a banner shown earlier.
		if(loadReminder().equals("hide")) updaterWrapper.setVisibility(View.GONE);
	} 
}
