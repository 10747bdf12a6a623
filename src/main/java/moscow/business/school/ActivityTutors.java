/*
 * Shows a list of tutors that can be narrowed by city and by typed search text, with the chosen
 * city remembered in the activity's preferences. onCreate restores the saved city and starts the
 * Loading task. Loading fetches one JSON payload in the background, parses it into parallel city
 * id and name collections and a buffer list of tutor maps, and then on the UI thread fills the
 * spinner, rebuilds the list adapter and applies the filters. The city id in currentCity is shared
 * by the preferences, the spinner and every city filter string. The refresh and search-close
 * actions reset the search box and re-issue the city filter.
 */
package moscow.business.school;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import moscow.business.school.adapters.AdapterTutorsList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityTutors extends BaseActivity {

	private LinearLayout loadLayout;
	private Spinner cityPicker;
	private EditText tutorFinder;
	private ListView tutorsList;
	private ImageView buttonRefresh;
	private ImageView searchClose;
	private RelativeLayout searchWrapper;
	private TextView searchNoresults;
	
	/**
	 * cityNames[i] and cityIds.get(i) describe the same location, so a spinner position indexes
	 * both. Both are replaced with new objects on each successful parse.
	 */
	private String [] cityNames;
	private ArrayList<String> cityIds; 
	
	/**
	 * Holds "-1" until a city is saved. It is then replaced by the server default or by a spinner
	 * choice.
	 */
	private String currentCity;
	private String currentCityTitle;
	
	private AdapterTutorsList tlAdapter;
	private int screenWidth;
	
	public String tag = "Tutors";
		
	private static final String PARAMS = "params";
	private static final String DEFAULT_LOCATION = "default_city";
	private static final String LOCATIONS_ARRAY = "locations";
	private static final String LOCATION_TID = "tid";
	private static final String LOCATION_TITLE = "title"; 
	private static final String TUTORS_ARRAY = "tutors";
	private static final String TUTOR_ID = "nid";
	private static final String TUTOR_NAME = "title";
	private static final String TUTOR_TEASER = "teaser";
	private static final String TUTOR_IMAGE = "image";
	private static final String TUTOR_LOCATIONS = "locations";
	/**
	 * A city filter is this prefix followed by a city id, e.g. id "3" gives "filter-city:3".
	 * Search text is passed to the filter without any prefix.
	 */
	private static final String CONSTRAINT_CITY = "filter-city:";

	private String SAVED_CITY = "current_city";
		
	/**
	 * tutorsArrayList backs the adapter. The helper list is cleared and refilled by Loading, and
	 * its entries are copied into tutorsArrayList only in onPostExecute on the UI thread.
	 */
	private ArrayList<HashMap<String, Object>> tutorsArrayList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> tutorsArrayListHelper = new ArrayList<HashMap<String, Object>>();	
	
	/**
	 * A failed load leaves this true, so a retry still hides the list while loading and still sets
	 * up the spinner listener.
	 */
	private boolean firstLoading = true;
	
	/**
	 * Flips between 1 and -1 on every listviewFixer call.
	 */
	private int listviewFixerPixel = 1; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.RGBA_8888); 
		setContentView(R.layout.activity_tutors);
		
		loadLayout = (LinearLayout) findViewById(R.id.load_layout);
		cityPicker = (Spinner) findViewById(R.id.city_picker);
		tutorFinder = (EditText) findViewById(R.id.tutor_finder);
		tutorsList = (ListView) findViewById(R.id.tutors_list);
		buttonRefresh = (ImageView) findViewById(R.id.button_refresh);
		searchClose = (ImageView) findViewById(R.id.search_close);
		updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);		
		searchWrapper = (RelativeLayout) findViewById(R.id.search_wrapper);
		searchNoresults = (TextView) findViewById(R.id.search_noresults);
		
		
		// While the search box has focus the spinner is hidden and the close button shown. Losing
		// focus hides the soft keyboard.
		tutorFinder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	cityPicker.setVisibility(View.GONE);
		        	searchClose.setVisibility(View.VISIBLE);
		        } else {
		        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        	imm.hideSoftInputFromWindow(tutorFinder.getWindowToken(), 0);
		        }
		    }
		});
		
		searchClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the text fires filterTextWatcher (once attached) with empty text. The
				// city filter below is issued after it, so it is the last filter applied.
				tutorFinder.clearFocus();
				tutorFinder.setText("");
				cityPicker.setVisibility(View.VISIBLE);
	        	searchClose.setVisibility(View.GONE);
	        	tlAdapter.getFilter().filter(CONSTRAINT_CITY + currentCity);
	        	// filterTextWatcher turns fast scroll off while typing, so it is turned back on
	        	// here.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        		tutorsList.setFastScrollEnabled(true);
	        	}
	        	listviewFixer();
			}
		});
		
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(R.string.activity_tutors_title);
		
		Display display = getWindowManager().getDefaultDisplay();
		// Read once. listviewFixer sizes the list from this width.
		screenWidth = display.getWidth();
				
	    // Must run before Loading starts, so the first spinner selection and city filter use the
	    // saved city.
	    loadCity();
		
	    Loading loading = new Loading();
	    loading.execute(getApplicationContext().getString(R.string.tutors_list_url_2));
	}

	/**
	 * Takes a View so it can act as a click handler. Setting the reminder to "show" lets the
	 * finished load show the updater bar again when checkApiVersion() is false. The adapter check
	 * skips the filter before the first successful load.
	 */
	public void refresh(View v) {
		
		tutorFinder.clearFocus();
		tutorFinder.setText("");
		cityPicker.setVisibility(View.VISIBLE);
    	searchClose.setVisibility(View.GONE);
    	
		if (tlAdapter != null) tlAdapter.getFilter().filter(CONSTRAINT_CITY + currentCity);
				
		saveReminder("show");
		
		Loading loading = new Loading();
		loading.execute(getApplicationContext().getString(R.string.tutors_list_url_2));
	    
	}
	
	void saveCity() {
		SharedPreferences sPref = getPreferences(MODE_PRIVATE);
	    SharedPreferences.Editor ed = sPref.edit();
	    ed.putString(SAVED_CITY, currentCity);		   
	    // commit() writes synchronously. It is also called from doInBackground, which runs off the
	    // UI thread.
	    ed.commit();
	}
	
	void loadCity() {
	    SharedPreferences sPref = getPreferences(MODE_PRIVATE);
	    // "-1" means no city was ever saved. doInBackground replaces it with the server default
	    // only while the key is absent.
	    currentCity = sPref.getString(SAVED_CITY, "-1");
	}
	
	private TextWatcher filterTextWatcher = new TextWatcher() {

	    public void afterTextChanged(Editable s) {
	    	
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count,
	            int after) {
	    	
	    }

	    public void onTextChanged(CharSequence s, int start, int before,
	            int count) {
	    	// The raw typed text is passed with no city prefix, one filter call per change.
	    	tlAdapter.getFilter().filter(s);
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    		tutorsList.setFastScrollEnabled(false);
	    	}
	    }
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	protected void onResume () {
		super.onResume();	
		
		// Hides the updater bar when the reminder was set to "hide".
		if (loadReminder().equals("hide")) {
    		updaterWrapper.setVisibility(View.GONE);
    	}
	}
	
	
	/**
	 * The single parameter is the URL string of the tutors API. The result is true only when the
	 * whole payload parsed without an exception.
	 */
	class Loading extends AsyncTask<String, Boolean, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Spinner, search box and refresh button stay disabled until a successful
			// onPostExecute, so the user cannot use them while the data is being replaced.
			buttonRefresh.setEnabled(false);
			cityPicker.setEnabled(false);
			loadLayout.setVisibility(RelativeLayout.VISIBLE);
			tutorFinder.setEnabled(false);
			tutorFinder.setText("");
			loadLayout.findViewById(R.id.progressbar_bg).setVisibility(RelativeLayout.VISIBLE);
			loadLayout.findViewById(R.id.try_reload).setVisibility(RelativeLayout.GONE);
			// Only the first load hides the list. Later loads keep the old list visible under the
			// loading layout.
			if (firstLoading) {
				tutorsList.setVisibility(ListView.GONE);
			}
			// Cleared on the UI thread before doInBackground starts refilling it.
			tutorsArrayListHelper.clear();
		}
		
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				
				JSONObject mainJSONObject = new JSONObject(Functions.getApiJsonString(ActivityTutors.this, params[0]));
								
				initApiParams(mainJSONObject.getJSONObject("api"));
				
				JSONArray jsarray = new JSONArray(mainJSONObject.getString(LOCATIONS_ARRAY));
				
				// Example: locations [{"tid":"3","title":"A"}] gives cityIds ["3"] and cityNames
				// ["A"].
				cityIds = new ArrayList<String>();
				cityNames = new String[jsarray.length()];
								
				for (int i=0; i < jsarray.length(); i++) {
					JSONObject jsobj = jsarray.getJSONObject(i);
					cityIds.add(jsobj.getString(LOCATION_TID));
					cityNames[i] = jsobj.getString(LOCATION_TITLE);
				}
					
				JSONArray tutorsArray = new JSONArray(mainJSONObject.getString(TUTORS_ARRAY));
				
				for (int i=0; i < tutorsArray.length(); i++) {
					JSONObject jsobject = tutorsArray.getJSONObject(i);
					HashMap<String, Object> hm = new HashMap<String,Object>();
					// Every field is stored as a String. The locations list is added only when the
					// tutor object has that key, so some maps have no TUTOR_LOCATIONS entry.
					hm.put(TUTOR_ID, jsobject.get(TUTOR_ID).toString());
					hm.put(TUTOR_NAME, jsobject.get(TUTOR_NAME).toString());
					hm.put(TUTOR_TEASER, jsobject.get(TUTOR_TEASER).toString());
					hm.put(TUTOR_IMAGE, jsobject.get(TUTOR_IMAGE).toString());
					if (jsobject.has(TUTOR_LOCATIONS)) {
						ArrayList<String> locationsList = new ArrayList<String>();
						for (int j = 0; j < jsobject.getJSONArray(TUTOR_LOCATIONS).length(); j++) {
							locationsList.add(jsobject.getJSONArray(TUTOR_LOCATIONS).getString(j));
						}
					    hm.put(TUTOR_LOCATIONS, locationsList);
					}
					tutorsArrayListHelper.add(hm);
				}
				
				SharedPreferences sPref = getPreferences(MODE_PRIVATE);

								
				// The server's default city is used only when none was ever saved, so a city
				// picked in the spinner survives later loads.
				if (!sPref.contains(SAVED_CITY)) {
					currentCity = mainJSONObject.getJSONObject(PARAMS).getString(DEFAULT_LOCATION);
					saveCity();
				}			
				

			} catch (Exception je) {
				// Any failure, whether network, JSON format or a missing key, ends here and makes
				// the task return false.
				Log.w(tag, je.getMessage());
				return false;
			}
			
			return true;
		}
				
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On failure the progress bar is swapped for the try_reload view.
			if (!result) {
				buttonRefresh.setEnabled(false);
				loadLayout.setVisibility(RelativeLayout.VISIBLE);
				loadLayout.findViewById(R.id.progressbar_bg).setVisibility(RelativeLayout.GONE);
				loadLayout.findViewById(R.id.try_reload).setVisibility(RelativeLayout.VISIBLE);
				
			} else {
				// A screen view is sent only after a successful load.
				Tracker t = ((MBSApplication) getApplication()).getTracker();
				t.setScreenName(ActivityTutors.this.trackerString);
				t.send(new HitBuilders.ScreenViewBuilder().build());
				
				
				// The spinner's listener is set up only on the first successful load; a refresh
				// gives the spinner the rebuilt cityNames, so its rows match the rebuilt cityIds.
				if (firstLoading) {
					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityTutors.this, android.R.layout.simple_spinner_item, cityNames);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					
					cityPicker.setAdapter(adapter);
					cityPicker.setPrompt("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0433\u043e\u0440\u043e\u0434:");			
					cityPicker.setSelection(cityIds.indexOf(currentCity), true);
					cityPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position,
									long id) {
							
							((TextView) cityPicker.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
							((TextView) cityPicker.getChildAt(0)).setTextColor(Color.parseColor("#8e31cd"));
							((TextView) cityPicker.getChildAt(0)).setEllipsize(TextUtils.TruncateAt.END);
							
	                        // position indexes the parallel cityIds and cityNames collections.
	                        currentCity = cityIds.get(position);
	                        currentCityTitle = cityNames[position];
	                        saveCity();
	                        
	                       	// Re-filters the current adapter for the newly chosen city.
	                       	tlAdapter.getFilter().filter(CONSTRAINT_CITY + currentCity);
	                       
							
						}
	
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {	
						}
					});
					
				
					firstLoading = false;

				} else {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityTutors.this, android.R.layout.simple_spinner_item, cityNames);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					cityPicker.setAdapter(adapter);
					cityPicker.setSelection(cityIds.indexOf(currentCity), true);
				}
		
				((TextView) cityPicker.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				((TextView) cityPicker.getChildAt(0)).setTextColor(Color.parseColor("#8e31cd"));
				((TextView) cityPicker.getChildAt(0)).setEllipsize(TextUtils.TruncateAt.END);
				
				// The old entries are dropped and the freshly parsed ones are copied in. This is
				// the only place the adapter's list is changed.
				tutorsArrayList.clear();
				for (int i = 0; i < tutorsArrayListHelper.size(); i++) {
					tutorsArrayList.add(tutorsArrayListHelper.get(i));
				}
				
				// A new adapter is built on every successful load, so tlAdapter is null until the
				// first load finishes; refresh (the retry button too) skips its filter until then.
				tlAdapter = new AdapterTutorsList(getApplicationContext(), tutorsArrayList, currentCity, searchNoresults);				
				tutorsList.setAdapter(tlAdapter);
				tlAdapter.notifyDataSetChanged();
				
				tutorsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Intent intent = new Intent(ActivityTutors.this, ActivityTutorsTutor.class);
						// getItem(position) returns the tutor shown at that row after filtering.
						// Its nid is passed as the "tutorId" extra.
						intent.putExtra("tutorId", ((HashMap<String, Object>) tlAdapter.getItem(position)).get(TUTOR_ID).toString());
						startActivity(intent);
						
					}
				});
				
				// The updater bar is shown only when the reminder is "show" and checkApiVersion()
				// returns false.
				if (loadReminder().equals("show") && !checkApiVersion()) {
					updaterWrapper.setVisibility(View.VISIBLE);
				}
				
				tutorFinder.setEnabled(true);
				
				tutorFinder.addTextChangedListener(filterTextWatcher);

				// The city filter is applied first. Any search text is filtered after it, so the
				// text filter is the last one issued.
				tlAdapter.getFilter().filter(CONSTRAINT_CITY + currentCity);
				
				
				if (!tutorFinder.getText().toString().equals("")) {
					tlAdapter.getFilter().filter(tutorFinder.getText().toString());
				}
				
				loadLayout.setVisibility(RelativeLayout.GONE);
				tutorsList.setVisibility(ListView.VISIBLE);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        		tutorsList.setFastScrollEnabled(false);
	        		tutorsList.setFastScrollEnabled(true);
	        	}
				// Called after the new adapter and filters are in place so the list lays itself
				// out again.
				listviewFixer();
				
				// Re-enabled last, after the spinner and adapter point at the new data.
				cityPicker.setEnabled(true);
				buttonRefresh.setEnabled(true);
				
			}
		}	
		
		
	}
	
	
	// Alternates the list width by one pixel to force the list to lay itself out again
	private void listviewFixer() {
		// With screenWidth 720, successive calls set widths 719, 721, 719, and so on, so each call
		// changes the layout params.
		listviewFixerPixel *= -1;
		ViewGroup.LayoutParams params = tutorsList.getLayoutParams();
		params.width = screenWidth + listviewFixerPixel;
		tutorsList.setLayoutParams(params);
	}
	
	
}
