/*
 * Shows a list of notifications and turns a tap on one into navigation. The view starts hidden.
 * setNotificationsListArray copies the given maps, binds them to an AdapterNotificationsList and
 * switches between the list and an empty-message text. A tap parses the row's "custom_url" entry
 * as a URI, and openActivityFromURI picks the target screen from its activity_name and
 * activity_param query parameters. When there is no activity_name, a path that starts with
 * formActivity is treated as a form request. Every case that matches nothing shows a "no service
 * found" toast.
 */
package moscow.business.school.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import moscow.business.school.ActivityEvents;
import moscow.business.school.ActivityEventsSingle;
import moscow.business.school.ActivityFormapi;
import moscow.business.school.ActivityInternationalSeminars;
import moscow.business.school.ActivityMap;
import moscow.business.school.ActivityNewsList;
import moscow.business.school.ActivityNewsSingle;
import moscow.business.school.ActivitySeminars;
import moscow.business.school.ActivitySeminarsSingle;
import moscow.business.school.ActivityTutors;
import moscow.business.school.ActivityTutorsTutor;
import moscow.business.school.ActivityWeb;
import moscow.business.school.ActivityYoutube;
import moscow.business.school.ActivityYoutubeSingle;
import moscow.business.school.ActivityYoutubeVideosList;
import moscow.business.school.R;

public class NotificationsListView extends LinearLayout {
	
	private static final String EXT_BROWSER = "shared_application";
	
	/**
	 * Key in each notification map that holds the URI a tap follows.
	 */
	private static final String NOTIF_CUSTOM_URI = "custom_url";
	
	/**
	 * Names of the query parameters read from a notification URI. The title and url parameters are
	 * passed on to the web screen only when both are present.
	 */
	private static final String ACTIVITY_NAME = "activity_name";
	private static final String ACTIVITY_PARAM = "activity_param";
	private static final String SHARE_TITLE = "title";
	private static final String SHARE_URL = "url";
	
	/**
	 * Possible values of activity_name. Each is compared exactly and case-sensitively, and each
	 * value opens one screen.
	 */
	private static final String SEMINARS = "seminars_categories";
	private static final String INTERNATIONAL = "international";
	private static final String SEMINARS_SINGLE = "seminars_single";
	
	private static final String TUTORS = "tutors_list";
	private static final String TUTORS_SINGLE = "tutors_single";
	
	private static final String NEWS= "news";
	private static final String NEWS_SINGLE = "news_single";
	
	private static final String MAP = "map";
	
	private static final String EVENTS = "events";
	private static final String EVENTS_SINGLE = "events_single";
	
	private static final String YOUTUBE_SINGLE = "youtube_single";
	private static final String YOUTUBE_LIST = "youtube";
	
	private static final String WEBVIEW = "webview";
	
	/**
	 * First path segment that marks a form request.
	 */
	private static final String FORM = "formActivity";
	
	private TextView emptyMessage;  
	private ListView notifLV;
	private AdapterNotificationsList anl;
	private ArrayList<HashMap<String, Object>> notifications_array;
	
	public NotificationsListView(Context context) {
		super(context);
		initNotificationsList();
	}
	public NotificationsListView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initNotificationsList();
	}
	private void initNotificationsList() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.notification_list_view, this);
		notifLV = (ListView) findViewById(R.id.notification_list_view);
		emptyMessage = (TextView) findViewById(R.id.notification_empty_message);
		// Starts hidden; NotificationsToggleButton shows it and hides it again.
		this.setVisibility(View.GONE);
	}
	public void setNotificationsListArray(Context context, ArrayList<HashMap<String, Object>> narray) {
		// An empty array only swaps in the empty message. Any adapter and listener set by an
		// earlier call stay on the now hidden list.
		if (narray.size() > 0) {
			// The rows are copied into a new list that the adapter and the click listener share,
			// so a tap at a given position reads the same map the row shows.
			notifications_array = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < narray.size(); i++) {
				notifications_array.add(narray.get(i));
			}
			anl = new AdapterNotificationsList(context, notifications_array);
			notifLV.setAdapter(anl);
			anl.notifyDataSetChanged();
			
			notifLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Each row is expected to hold a custom_url entry; its string form is parsed
					// as the URI.
					Uri notifUri = Uri.parse(notifications_array.get(position).get(NOTIF_CUSTOM_URI).toString());
					openActivityFromURI(notifUri);
				} 
			});
			emptyMessage.setVisibility(View.GONE);
			notifLV.setVisibility(View.VISIBLE);
		} else {
			emptyMessage.setVisibility(View.VISIBLE);
			notifLV.setVisibility(View.GONE);
		}
	}
	private void openActivityFromURI(Uri uri) {
		if (uri != null) {
			String activityName = uri.getQueryParameter(ACTIVITY_NAME);
			String activityParam = uri.getQueryParameter(ACTIVITY_PARAM);
			// For example, the path /formActivity/register with the query a=1 gives api "register"
			// and apiQuery "a=1".
			String api = uri.getLastPathSegment();
			String apiQuery = uri.getQuery();
			
			// Because api is non-null only when the path has at least one segment, get(0) cannot
			// fail here.
			if (activityName == null && api != null) {
				if (uri.getPathSegments().get(0).equals(FORM)) {
					Intent intent = new Intent(getContext(), ActivityFormapi.class);
					intent.putExtra("url", "http://academy.example/api/"+api+"?"+apiQuery);
					getContext().startActivity(intent);
				} else {
					Toast.makeText(getContext(), getContext().getText(R.string.no_service_found), Toast.LENGTH_LONG).show();		
				}
			} else if (activityName != null) {
				// Each single-item screen receives activity_param under the extra key that screen
				// reads; here the value is passed even when it is null.
				if (activityName.equals(SEMINARS_SINGLE)) {
					Intent intent = new Intent(getContext(), ActivitySeminarsSingle.class);
					intent.putExtra("seminar_nid", activityParam);
					getContext().startActivity(intent);
				} else if (activityName.equals(TUTORS_SINGLE)) { 
					Intent intent = new Intent(getContext(), ActivityTutorsTutor.class);
					intent.putExtra("tutorId", activityParam);
					getContext().startActivity(intent);
				} else if (activityName.equals(NEWS_SINGLE)) { 
					Intent intent = new Intent(getContext(), ActivityNewsSingle.class);
					intent.putExtra("newsId", activityParam);
					getContext().startActivity(intent);
				} else if (activityName.equals(NEWS)) { 
					Intent intent = new Intent(getContext(), ActivityNewsList.class);
					getContext().startActivity(intent);
				} else if (activityName.equals(SEMINARS)) { 
					Intent intent = new Intent(getContext(), ActivitySeminars.class);
					getContext().startActivity(intent);
				} else if (activityName.equals(INTERNATIONAL)) { 
					Intent intent = new Intent(getContext(), ActivityInternationalSeminars.class);
					getContext().startActivity(intent);
				} else if (activityName.equals(TUTORS)) { 
					Intent intent = new Intent(getContext(), ActivityTutors.class);
					getContext().startActivity(intent);
				} else if (activityName.equals(MAP)) { 
					Intent intent = new Intent(getContext(), ActivityMap.class);
					getContext().startActivity(intent);
				} else if (activityName.equals(EVENTS)) { 
					Intent intent = new Intent(getContext(), ActivityEvents.class);
					getContext().startActivity(intent);
				} else if (activityName.equals(EVENTS_SINGLE)) { 
					// When there is no parameter, nothing opens and no toast is shown.
					if (activityParam != null) {
						Intent intent = new Intent(getContext(), ActivityEventsSingle.class);
						intent.putExtra("nid", activityParam);
						getContext().startActivity(intent);
					} 
				} else if (activityName.equals(YOUTUBE_SINGLE)) { 
					if (activityParam != null) {
						Intent intent = new Intent(getContext(), ActivityYoutubeSingle.class);
						intent.putExtra("nid", activityParam);
						getContext().startActivity(intent);
					} 
				} else if (activityName.equals(YOUTUBE_LIST)) { 
					// A parameter opens the videos of one category; without one, the full video
					// section opens.
					if (activityParam != null) {
						Intent intent = new Intent(getContext(), ActivityYoutubeVideosList.class);
						intent.putExtra("category_id", activityParam);
						getContext().startActivity(intent);
					} else {
						Intent intent = new Intent(getContext(), ActivityYoutube.class);
						getContext().startActivity(intent);
					}
				} else if (activityName.equals(WEBVIEW)) { 
					// A missing or empty address shows the toast instead of opening the web
					// screen.
					if (activityParam == null || activityParam.equals("")) {
						Toast.makeText(getContext(), getContext().getText(R.string.no_service_found), Toast.LENGTH_LONG).show();	
					} else {
						Intent intent = new Intent(getContext(), ActivityWeb.class);
						// The address is stored under the activity_param key itself.
						intent.putExtra(ACTIVITY_PARAM, activityParam);
						if (uri.getQueryParameter(SHARE_TITLE) != null && uri.getQueryParameter(SHARE_URL) != null) {
							intent.putExtra(SHARE_TITLE, uri.getQueryParameter(SHARE_TITLE));
							intent.putExtra(SHARE_URL, uri.getQueryParameter(SHARE_URL));
						}
						getContext().startActivity(intent);
					}
				} else {
					Toast.makeText(getContext(), getContext().getText(R.string.no_service_found), Toast.LENGTH_LONG).show();	
				}
				
			} else {
				// Reached when the URI has neither activity_name nor any path segment.
				Toast.makeText(getContext(), getContext().getText(R.string.no_service_found), Toast.LENGTH_LONG).show();		
			}
		}
	}

	
}
