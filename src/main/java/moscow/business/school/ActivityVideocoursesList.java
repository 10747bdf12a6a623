/*
 * Fetches the course list JSON in a background task, reads the "api" block and each course's nid,
 * title and nearest start date into maps, then fills the list on the UI thread and wires taps on
 * its rows. onCreate and refresh each start a new LoadCoursesList. onPreExecute disables refresh
 * and shows the loading overlay. onPostExecute either shows the retry block or fills the list,
 * sends an analytics screen view and may show the update banner.
 */
package moscow.business.school;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import moscow.business.school.adapters.AdapterSeminarsList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the video courses; a tapped course opens ActivityVideocourse with its nid as "entity_id".
 */
public class ActivityVideocoursesList extends BaseActivity {

	public String tag = "VideocoursesList";
	ImageView refreshButton;
	private AdapterSeminarsList adapterVCL;

	// API-related vars
	private final String API_REQUEST_URI = "https://school.example/api/online.json";

	/**
	 * The list the adapter and the tap handler read; only a successful load replaces its contents,
	 * so a failed load leaves it as it was.
	 */
	ArrayList<HashMap<String,Object>> coursesItems 		= new ArrayList<HashMap<String,Object>>();
	/**
	 * Filled by the background load and copied into coursesItems on the UI thread after success.
	 */
	ArrayList<HashMap<String,Object>> coursesItemsHelper 	= new ArrayList<HashMap<String,Object>>();

	ListView coursesListLV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.activity_videocourses_list);

		loadingLayout = (LinearLayout) findViewById(R.id.load_layout);
		updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);
		refreshButton = (ImageView) findViewById(R.id.button_refresh);
		coursesListLV = (ListView) findViewById(R.id.videocourses_list);

		((TextView) findViewById(R.id.activity_title)).setText(R.string.activity_videocourses_list_title);

		LoadCoursesList lcl = new LoadCoursesList();
		lcl.execute(API_REQUEST_URI);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// loadReminder falls back to "hide" when nothing is saved, so the banner stays hidden
		// until refresh saves "show".
		if(loadReminder().equals("hide")){
			updaterWrapper.setVisibility(View.GONE);
		}
	}

	public void refresh(View v){
		// Saving "show" lets the banner reappear after this load when the versions differ, even if
		// "later" was chosen before.
		saveReminder("show");
		LoadCoursesList lcl = new LoadCoursesList();
		lcl.execute(API_REQUEST_URI);
	}

	class LoadCoursesList extends AsyncTask<String, Boolean, Boolean> {

		// Keys as AdapterSeminarsList reads them
		private final static String COURSES_ARRAY = "seminars";
		private final static String COURSE_ID = "nid";
		private final static String COURSE_TITLE = "title";
		private final static String COURSE_DATE_START = "nearest_date_start";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With the button disabled it cannot start a second task that would add to the same
			// helper list.
			refreshButton.setEnabled(false);
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
			loadingLayout.findViewById(R.id.try_reload).setVisibility(View.GONE);
			// Cleared on the UI thread before the background fill; without this a reload would
			// append to the previous results.
			coursesItemsHelper.clear();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				JSONObject mainJSObject = new JSONObject(Functions.getApiJsonString(ActivityVideocoursesList.this, params[0]));
				// initApiParams throws when "analytic", "android", "version" or "update_url" is
				// missing, and the catch then fails the whole load.
				initApiParams(mainJSObject.getJSONObject("api"));
				JSONArray coursesJsonArray = mainJSObject.getJSONArray(COURSES_ARRAY);
				for(int i=0; i<coursesJsonArray.length(); i++) {
					JSONObject jsobject = coursesJsonArray.getJSONObject(i);
					HashMap<String,Object> hm = new HashMap<String,Object>();
					// getString throws for a course without one of these keys, so a single bad
					// course fails the load; the partly filled helper is cleared on the next
					// onPreExecute.
					hm.put(COURSE_ID, 			jsobject.getString(COURSE_ID));
					hm.put(COURSE_TITLE, 		jsobject.getString(COURSE_TITLE));
					hm.put(COURSE_DATE_START, 	jsobject.getString(COURSE_DATE_START));
					coursesItemsHelper.add(hm);
				}
			} catch (Exception je) {
				Log.e("Exception", "Ошибка обработки JSON: "+ je.getMessage() +". Класс: ActivityVideocoursesList, подкласс: LoadCoursesList, метод: doInBackground.");
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On failure the overlay stays up with the progress bar swapped for the retry block,
			// and the list behind it is not changed.
			if(!result) {
				refreshButton.setEnabled(true);
				loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
				loadingLayout.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
			} else {
				Tracker t = ((MBSApplication) getApplication()).getTracker();
				t.setScreenName(trackerString);
				t.send(new HitBuilders.ScreenViewBuilder().build());

				// Copying only after success means the adapter never sees a half-built list.
				coursesItems.clear();
				for(int i=0; i<coursesItemsHelper.size(); i++) {
					coursesItems.add(coursesItemsHelper.get(i));
				}

				adapterVCL = new AdapterSeminarsList(ActivityVideocoursesList.this, coursesItems);
				coursesListLV.setAdapter(adapterVCL);
				adapterVCL.notifyDataSetChanged();

				coursesListLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(ActivityVideocoursesList.this, ActivityVideocourse.class);
						// position indexes coursesItems directly; for example, tapping the third
						// row sends the nid of coursesItems.get(2).
						intent.putExtra("entity_id", coursesItems.get(position).get(COURSE_ID).toString());
						startActivity(intent);
					}
				});

				// The banner appears only when "show" is saved and the versions differ; for
				// example, versionCode 12 against an API version "13" shows it.
				if(loadReminder().equals("show") && !checkApiVersion()){
					updaterWrapper.setVisibility(View.VISIBLE);
				}

				loadingLayout.setVisibility(View.GONE);
				refreshButton.setEnabled(true);
			}
		}
	}
}
