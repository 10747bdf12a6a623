/*
 * Shows one event, whose id comes from the launching intent. The inner Loading task fetches the
 * event's JSON off the UI thread and stores its fields, then fills the title, the HTML description
 * and the registration button on the UI thread. The refresh button reloads the event until the
 * response carries share parameters. From then on it opens a share chooser instead. The updater
 * strip depends on the stored reminder flag and on checkApiVersion.
 */
package moscow.business.school;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

public class ActivityEventsSingle extends BaseActivity
{
	private WebView       descriptionWV;
	private TextView      titleTV;
	private Button        submitB;
	private ScrollView    singleEventSV;
	private String eventId;
	private String sNid;
	private String sTitle;
	private String sDescription;
	private int iRegistration;
	private ImageView refreshButton;
	private static final String NID             = "nid";
	/**
	 * JSON keys of the optional share block in the API response.
	 */
	private String SHARE_PARAMS = "share_params";
	private String SHARE_TITLE = "title";
	private String SHARE_URL = "url";
	private String shareTitle = null;
	private String shareURL = null;
		
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			getWindow().setFormat(PixelFormat.RGBA_8888);  
			setContentView(R.layout.activity_events_single);
			loadingLayout = (LinearLayout) findViewById(R.id.load_layout);
			refreshButton = (ImageView) findViewById(R.id.button_refresh);
			updaterWrapper = (LinearLayout) findViewById(R.id.updater_wrapper);
			singleEventSV = (ScrollView) findViewById(R.id.single_event_scrollview);
			titleTV = (TextView) findViewById(R.id.event_title);
			descriptionWV = (WebView) findViewById(R.id.event_description);
			submitB = (Button) findViewById(R.id.event_submit_button);
			
			// The event id is put into the events_single_url format string for every load.
			eventId = getIntent().getStringExtra(NID);
        
			Loading aloading = new Loading();
			aloading.execute(String.format(getResources().getString(R.string.events_single_url), eventId));
		}
		
		public void refresh(View v) {
        	// shareURL is set only after a successful load that had share parameters, and from
        	// then on this button shares instead of reloading.
        	if (shareURL != null)
        	{
        		Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle + " " + shareURL);
                startActivity(Intent.createChooser(shareIntent, getText(R.string.menu_share)));
        	}
        	else
        	{
        		// A manual reload stores "show", so the updater strip may appear again after this
        		// load.
        		saveReminder("show");
                Loading aloading = new Loading();
                aloading.execute(String.format(getApplicationContext().getString(R.string.events_single_url), eventId));	
        	}
        }
		
		@Override
		protected void onDestroy()
		{
			super.onDestroy();
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			// If the reminder flag is "hide", the updater strip stays hidden when the activity
			// returns to the foreground.
			if (loadReminder().equals("hide"))
			{
				updaterWrapper.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Runs once per load; the fields filled in doInBackground are read in onPostExecute, which
		 * runs after it on the UI thread.
		 */
		class Loading extends AsyncTask<String, Boolean, Boolean>
		{ 
			private static final String CAN_REGISTER = "can_register";
			private static final String EVENT   = "event";
			private static final String HTML    = "html";
			private static final String NID     = "nid";
			private static final String TITLE   = "title";
			
			protected void onPreExecute()
			{
				super.onPreExecute();
				refreshButton.setEnabled(false);
				loadingLayout.setVisibility(View.VISIBLE);
				singleEventSV.setVisibility(View.GONE);
				loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
				loadingLayout.findViewById(R.id.try_reload).setVisibility(View.GONE);
			}

			@Override
			protected Boolean doInBackground(String... params) 
			{
				try 
				{			
					// Any failure here, such as a missing "api" or "event" object, lands in the
					// catch and makes the load fail. Missing keys inside "event" give "" or 0
					// instead.
					JSONObject jsobject = new JSONObject(Functions.getApiJsonString(ActivityEventsSingle.this, params[0]));					
					initApiParams(jsobject.getJSONObject("api"));					
					sNid = jsobject.getJSONObject(EVENT).optString(NID);
					sTitle = jsobject.getJSONObject(EVENT).optString(TITLE);
					sDescription = jsobject.getJSONObject(EVENT).optString(HTML);
					iRegistration = jsobject.getJSONObject(EVENT).optInt(CAN_REGISTER);
					// Without a share block, shareTitle and shareURL keep whatever values an
					// earlier load set.
					if (jsobject.optJSONObject(SHARE_PARAMS) != null)
	        		{
	        			shareTitle = jsobject.getJSONObject(SHARE_PARAMS).optString(SHARE_TITLE);
	        			shareURL = jsobject.getJSONObject(SHARE_PARAMS).optString(SHARE_URL);
	        		}
			    }
				catch (Exception je)
				{
					Log.e("Exception", "Ошибка обработки JSON: " + je + ". Класс: ActivityNewsSingle.");
					return false;
				}				
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) 
			{
				super.onPostExecute(result);
				
				// On failure the refresh button stays disabled and the retry view replaces the
				// progress bar.
				if (result == false)
				{
					refreshButton.setEnabled(false);
					loadingLayout.setVisibility(View.VISIBLE);
					loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
					loadingLayout.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
				}
				else
				{
					// With share data present, the refresh button turns into a share button.
					if (shareURL != null) 
		        	{
			        	refreshButton.setBackgroundResource(R.drawable.states_button_share);
			        	refreshButton.setVisibility(View.VISIBLE);
		        	}
					//google analytics
					Tracker t = ((MBSApplication) getApplication()).getTracker();
			        t.setScreenName(trackerString);
			        t.send(new HitBuilders.ScreenViewBuilder().build());
			        
					((TextView) findViewById(R.id.activity_title)).setText(getString(R.string.activity_events_single_title));

					titleTV.setText(sTitle);					
					descriptionWV.loadDataWithBaseURL(null, "<html><body style=\"background:#fff; color:#000;\">" + sDescription + "</body></html>", "text/html", "utf-8", null);
					
					// A can_register value of 0, or a missing key, hides the registration button.
					if (iRegistration == 0)
					{
						submitB.setVisibility(View.GONE);
					}
					else
					{
						submitB.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View view) 
							{
								Intent intent = new Intent(ActivityEventsSingle.this, ActivityFormapi.class);
								// Opens the API form screen with a registration URL that ends in
								// the loaded event's nid.
								intent.putExtra("url", "http://events.example/api/event_register.json?event_nid=" + sNid);
								startActivity(intent);
							}
						});
					}
					
					// The updater strip is shown only when the reminder is "show" and
					// checkApiVersion returns false.
					if (loadReminder().equals("show")) if (!checkApiVersion()) updaterWrapper.setVisibility(View.VISIBLE);
					
					// Content is revealed and refresh re-enabled only after every view has been
					// filled.
					singleEventSV.setVisibility(View.VISIBLE);
					loadingLayout.setVisibility(View.GONE);
					refreshButton.setEnabled(true);
				}
			}
		};
}
