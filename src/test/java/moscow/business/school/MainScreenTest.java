/*
 * Robolectric tests of the main menu screen and of the screens, forms, browser pages and toasts
 * its rows, banners, notifications and incoming links lead to. Each test starts the server in
 * setUp, may edit ApiServer.data first, and then opens ActivityMainNew through open, which also
 * asserts that loading finished. Taps go through the list adapter's row views, and the outcome is
 * read as the next intent the activity started, the latest toast or view visibility. The banner
 * timer tests drive pause, stop and destroy through Robolectric's activity controller and probe
 * the timer with slide.
 */
package moscow.business.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import school.api.ApiServer;

/** The main screen, the links that open the app, and the external browser. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		Screens.server();
	}

	private static ActivityMainNew open(Intent intent) {
		ActivityMainNew main = Screens.open(ActivityMainNew.class, intent);
		// open fails the test unless loading is done, so callers always see the finished menu.
		assertTrue(Screens.loaded(main));
		return main;
	}

	/** Clicks the menu row with the given title, as a tap on that row of the list does. */
	private static Intent clickRow(ActivityMainNew main, String title) {
		ListView menu = main.findViewById(R.id.main_menu_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Rows are built fresh from the adapter with no recycled view and clicked with the
			// position as the id; the result is the next started intent, or null when the tap
			// started nothing.
			View row = menu.getAdapter().getView(i, null, menu);
			if (((TextView) row.findViewById(R.id.service_title)).getText().toString().equals(title)) {
				menu.performItemClick(row, i, i);
				return shadowOf(main).getNextStartedActivity();
			}
		}
		// Fails when no row has that title.
		throw new AssertionError("no row " + title);
	}

	private static String counter(ActivityMainNew main, int position) {
		ListView menu = main.findViewById(R.id.main_menu_list);
		// position is the adapter row, 0 for news and 6 for videos in the tests below; a hidden
		// indicator reads as "".
		TextView count = menu.getAdapter().getView(position, null, menu).findViewById(R.id.news_count_indicator);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	@Test
	public void menuIsShownInWeightOrderAndARowOpensItsService() throws Exception {
		ActivityMainNew main = open(new Intent(Intent.ACTION_MAIN));
		String shown = Screens.text(main);
		// Rows follow the weight field, so news comes before seminars in the screen text; on
		// failure the assertion message shows the whole text.
		assertTrue(shown, shown.indexOf("Новости") < shown.indexOf("Семинары"));
		assertTrue(shown.contains("Мини-MBA"));

		assertEquals(ActivityNewsList.class.getName(), clickRow(main, "Новости").getComponent().getClassName());
		// A web row opens the in-app web screen with the page address in activity_param and its
		// title in title.
		Intent web = clickRow(main, "О школе");
		assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
		assertEquals("http://academy.example/about.html", web.getStringExtra("activity_param"));
		assertEquals("О бизнес-школе", web.getStringExtra("title"));
		// A form row passes the form's JSON address as url.
		Intent form = clickRow(main, "Заявка на консультацию");
		assertEquals("http://academy.example/api/consultation.json", form.getStringExtra("url"));
		// The site row leaves the app through a view intent with the site address as its data.
		Intent browser = clickRow(main, "Сайт школы");
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://academy.example/"), browser.getData());
	}

	@Test
	public void unknownServiceShowsTheNoServiceToast() throws Exception {
		// An entry whose activity name the app does not map is added before the screen opens, so
		// it still appears as a row.
		ApiServer.data("menu").getJSONArray("menu").put(new JSONObject()
				.put("activity_name", "chat").put("service_title", "Чат").put("service_icon", "icon_web").put("weight", "0"));
		ActivityMainNew main = open(new Intent(Intent.ACTION_MAIN));
		// The tap starts nothing and shows the no-service toast.
		assertEquals(null, clickRow(main, "Чат"));
		assertEquals(main.getString(R.string.no_service_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void countersFollowTheNewestNewsSeenAndTheUnviewedVideos() throws Exception {
		JSONArray news = ApiServer.data("news").getJSONArray("items");
		news.put(new JSONObject().put("nid", "9001").put("timestamp", 2000000000L).put("title", "a"));
		news.put(new JSONObject().put("nid", "9002").put("timestamp", 2000000000L).put("title", "b"));
		news.put(new JSONObject().put("nid", "9003").put("timestamp", 2000000100L).put("title", "c"));
		// The last seen news is stored in mbs_prefs as timestamp and nid strings; commit writes
		// them before the screen opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("mbs_prefs", Context.MODE_PRIVATE).edit()
				.putString("last_news_timestamp", "2000000000").putString("last_news_nid", "9001").commit();
		JSONArray videos = ApiServer.data("videos").getJSONArray("videos");
		// Unviewed videos already in the data are counted, so the expectation holds whatever the
		// data starts with.
		int unviewed = 0;
		for (int i = 0; i < videos.length(); i++) {
			unviewed += videos.getJSONObject(i).optBoolean("viewed") ? 0 : 1;
		}
		// One more unviewed video and one viewed video raise the expected count by exactly one.
		videos.put(new JSONObject().put("nid", "9101").put("category", "c1").put("viewed", false));
		videos.put(new JSONObject().put("nid", "9102").put("category", "c1").put("viewed", true));

		ActivityMainNew main = open(new Intent(Intent.ACTION_MAIN));
		assertEquals("2", counter(main, 0)); // news: 9002 (same second, not seen) and 9003
		assertEquals(String.valueOf(unviewed + 1), counter(main, 6)); // the videos row
		// Once every video is marked viewed in the server data, reopening hides the videos
		// counter.
		for (int i = 0; i < videos.length(); i++) {
			videos.getJSONObject(i).put("viewed", true);
		}
		assertEquals("", counter(open(new Intent(Intent.ACTION_MAIN)), 6));
	}

	@Test
	public void serverDownShowsRetryAndRefreshRecovers() throws Exception {
		ApiServer.setDown(true);
		ActivityMainNew main = open(new Intent(Intent.ACTION_MAIN));
		// With the server down, the screen shows try_reload.
		assertTrue(main.findViewById(R.id.try_reload).isShown());

		ApiServer.setDown(false);
		// The toolbar refresh, not the retry view, recovers here; the wait ends when load_layout
		// is hidden and the menu is back.
		main.findViewById(R.id.button_refresh).performClick();
		assertTrue(Screens.waitFor(() -> !main.findViewById(R.id.load_layout).isShown(), 15000));
		assertTrue(Screens.text(main).contains("Новости"));
	}

	@Test
	public void updateBannerShowsForAnotherVersionAndLaterOrUpdateHideIt() throws Exception {
		ActivityMainNew same = open(new Intent(Intent.ACTION_MAIN));
		// When the server's android_version matches the app, the updater banner stays hidden.
		assertFalse(same.findViewById(R.id.updater_wrapper).isShown());

		// A different version makes the banner appear on the next open.
		ApiServer.data("api").put("android_version", "2");
		ActivityMainNew main = open(new Intent(Intent.ACTION_MAIN));
		LinearLayout updater = main.findViewById(R.id.updater_wrapper);
		assertTrue(updater.isShown());
		// The update button opens the update page, the banner then hides within 3000 ms, and
		// loadReminder reports "hide".
		main.findViewById(R.id.button_update).performClick();
		assertEquals(Uri.parse("http://academy.example/app/update.html"), shadowOf(main).getNextStartedActivity().getData());
		assertTrue(Screens.waitFor(() -> !updater.isShown(), 3000));
		assertEquals("hide", main.loadReminder());
	}

	@Test
	public void bannersHaveDotsSlideByThemselvesAndTheirButtonOpensTheService() throws Exception {
		// banner_delay sets the slide interval; a short one lets the pager reach the second banner
		// within the 5000 ms wait.
		ApiServer.data("menu").put("banner_delay", 100);
		ActivityMainNew main = open(new Intent(Intent.ACTION_MAIN));
		ViewPager banners = main.findViewById(R.id.view_pager_banners);
		assertEquals(2, banners.getAdapter().getCount());
		// There is one paginator dot per banner.
		assertEquals(2, ((LinearLayout) main.findViewById(R.id.view_pager_paginator)).getChildCount());
		assertTrue(Screens.waitFor(() -> banners.getCurrentItem() == 1, 5000));

		// Each banner view is tagged with its position; the first one opens its seminar, id 101.
		banners.findViewWithTag(0).performClick();
		Intent seminar = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivitySeminarsSingle.class.getName(), seminar.getComponent().getClassName());
		assertEquals("101", seminar.getStringExtra("seminar_nid"));
	}

	@Test
	public void aReturnWhileTheMenuLoadsShowsEachRowAndBannerOnce() throws Exception {
		// Pausing and resuming while the menu still loads must not add rows or banners twice: the
		// counts must equal the menu data's length and the two banners.
		ActivityMainNew main = Screens.whileLoadsWait(() -> Robolectric.buildActivity(ActivityMainNew.class, new Intent(Intent.ACTION_MAIN)).setup().pause().resume().get());
		assertEquals(ApiServer.data("menu").getJSONArray("menu").length(), ((ListView) main.findViewById(R.id.main_menu_list)).getAdapter().getCount());
		assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager_banners)).getAdapter().getCount());
		assertEquals(2, ((LinearLayout) main.findViewById(R.id.view_pager_paginator)).getChildCount());
	}

	@Test
	public void closingTheScreenStopsTheBannerTimer() throws Exception {
		ActivityController<ActivityMainNew> shown = Robolectric.buildActivity(ActivityMainNew.class, new Intent(Intent.ACTION_MAIN)).setup();
		// Waiting until loaded makes sure the banner timer has started before the activity is
		// destroyed.
		assertTrue(Screens.waitFor(() -> Screens.loaded(shown.get()), 15000));
		// Timer.schedule throws IllegalStateException once a timer is cancelled, so the throw
		// shows that destroy stopped it.
		assertThrows(IllegalStateException.class, () -> slide(shown.pause().stop().destroy().get().timer));
		// Closed while its menu still loads: the load that ends afterwards starts no timer either.
		ActivityMainNew closed = Screens.whileLoadsWait(() -> Robolectric.buildActivity(ActivityMainNew.class, new Intent(Intent.ACTION_MAIN)).setup().pause().stop().destroy().get());
		// The same probe is run on the screen destroyed mid-load.
		assertThrows(IllegalStateException.class, () -> slide(closed.timer));
	}

	/** Gives the banner timer one more task, which a stopped timer refuses. */
	private static void slide(Timer timer) {
		// The task does nothing and is delayed by a minute, so scheduling it on a running timer
		// has no effect within a test.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 60000);
	}

	@Test
	public void linksOpenTheScreenTheyNameOrAForm() throws Exception {
		// A link naming tutors_single opens the tutor screen with activity_param passed on as
		// tutorId.
		ActivityMainNew main = open(new Intent(Intent.ACTION_VIEW, Uri.parse("mbs://open?activity_name=tutors_single&activity_param=201")));
		Intent tutor = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityTutorsTutor.class.getName(), tutor.getComponent().getClassName());
		assertEquals("201", tutor.getStringExtra("tutorId"));

		// The formActivity path form appends the JSON file name and the link's query to the API
		// base address in url.
		main = open(new Intent(Intent.ACTION_VIEW, Uri.parse("mbs://open/formActivity/consultation.json?source=link")));
		assertEquals("http://academy.example/api/consultation.json?source=link", shadowOf(main).getNextStartedActivity().getStringExtra("url"));

		// An unknown activity name starts nothing and shows the no-service toast.
		main = open(new Intent(Intent.ACTION_VIEW, Uri.parse("mbs://open?activity_name=chat")));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.no_service_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationsShowTheUnreadCountAndATapOpensItsScreen() throws Exception {
		ActivityMainNew main = open(new Intent(Intent.ACTION_MAIN));
		// The header counter shows the number of unread notifications.
		assertEquals("2", ((TextView) main.findViewById(R.id.notifications_count)).getText().toString());
		View list = main.findViewById(R.id.notif_lv);
		// The list stays hidden until the toggle is tapped.
		assertFalse(list.isShown());
		main.findViewById(R.id.mainpage_notif_toggle).performClick();
		assertTrue(list.isShown());

		ListView notifications = list.findViewById(R.id.notification_list_view);
		// Tapping the first notification opens the screen it points to, here seminar 101.
		notifications.performItemClick(notifications.getAdapter().getView(0, null, notifications), 0, 0);
		Intent seminar = shadowOf(main).getNextStartedActivity();
		assertNotNull(seminar);
		assertEquals("101", seminar.getStringExtra("seminar_nid"));
	}
}
