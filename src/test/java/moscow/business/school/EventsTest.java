/*
 * Robolectric tests of the events screen and the single event screen, run against data from
 * ApiServer.data that some tests edit before opening a screen. The helpers turn the screen into
 * plain values: cells flattens the month grid row by row, cell picks a day of the shown month
 * among the clickable cells, listed reads the titles under the calendar, and month taps an arrow
 * and advances the main looper until the arrows are enabled again. Dates come from the real clock
 * through today, so the expected months, days and event ids shift with the day the tests run. The
 * default TLS socket factory is process-wide state, and the test that replaces it puts it back in
 * a finally block.
 */
package moscow.business.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import school.api.ApiServer;

/** The events calendar, the event page and the calendar subscription. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	/**
	 * Indexed by Calendar.MONTH, so 0 is January; an entry, a space and the year give the expected
	 * month_name header.
	 */
	private static final String[] MONTHS = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};

	@Before
	public void setUp() throws Exception {
		// Runs before every test, ahead of any screen being opened.
		Screens.server();
	}

	private static ActivityEvents open() {
		// An empty intent carries no extras, so the screen starts from its own defaults and saved
		// preferences.
		return Screens.open(ActivityEvents.class, new Intent());
	}

	/** The 42 cells of the month grid, row by row. */
	private static List<View> cells(ActivityEvents events) {
		// calendar_wrapper holds one child per week and each week holds one child per day, so the
		// list runs from top-left to bottom-right; assertGrid expects 42 of them, six weeks of
		// seven.
		List<View> cells = new ArrayList<View>();
		ViewGroup weeks = events.findViewById(R.id.calendar_wrapper);
		for (int w = 0; w < weeks.getChildCount(); w++) {
			for (int d = 0; d < ((ViewGroup) weeks.getChildAt(w)).getChildCount(); d++) {
				cells.add(((ViewGroup) weeks.getChildAt(w)).getChildAt(d));
			}
		}
		return cells;
	}

	/** The cell of a day of the shown month, found by its number among the month's own days. */
	private static View cell(ActivityEvents events, int day) {
		// Only clickable cells count: assertGrid shows that neighbour-month days carry no click
		// listener, so asking for day 1 finds the 1st of the shown month rather than a trailing 1
		// of the next month in the last row.
		for (View cell : cells(events)) {
			if (cell.hasOnClickListeners() && number(cell).getText().toString().equals(String.valueOf(day))) {
				return cell;
			}
		}
		// The AssertionError fails the test at the point where a missing day is asked for.
		throw new AssertionError("no day " + day);
	}

	private static TextView number(View cell) {
		return cell.findViewById(R.id.calendar_item_number);
	}

	/** Titles of the events listed under the calendar. */
	private static List<String> listed(ActivityEvents events) {
		// Each child of events_list_container is read through its item_title view; the no-events
		// label is read the same way, which is why tests expect it as a one-element list.
		List<String> titles = new ArrayList<String>();
		ViewGroup list = events.findViewById(R.id.events_list_container);
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
		}
		return titles;
	}

	/** Taps a month arrow and lets the fade-out/fade-in run until the arrows work again. */
	private static void month(ActivityEvents events, int arrow) {
		// The tap starts a month change that leaves button_month_next disabled; each poll advances
		// the main looper clock by 50 ms so the delayed animation steps run, and the test fails if
		// the arrow is not enabled again within 5000 ms.
		events.findViewById(arrow).performClick();
		assertTrue(Screens.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return events.findViewById(R.id.button_month_next).isEnabled();
		}, 5000));
	}

	/** The month's grid as a calendar gives it: the 42 days from the Monday on or before the 1st. */
	private static void assertGrid(ActivityEvents events, int year, int month) {
		// The header text is the month name, a space and the year.
		assertEquals(MONTHS[month] + " " + year, ((TextView) events.findViewById(R.id.month_name)).getText().toString());
		Calendar day = new GregorianCalendar(year, month, 1);
		// Walks back from the 1st to the nearest Monday: if the 1st is a Wednesday, the first two
		// cells are the previous month's Monday and Tuesday, and if it is a Monday nothing moves.
		while (day.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			day.add(Calendar.DAY_OF_MONTH, -1);
		}
		List<View> cells = cells(events);
		assertEquals(42, cells.size());
		for (View cell : cells) {
			// own is true only for days inside the requested month, and it decides both checks
			// below.
			boolean own = day.get(Calendar.MONTH) == month;
			String at = MONTHS[month] + " " + year + ", cell " + cells.indexOf(cell);
			assertEquals(at, String.valueOf(day.get(Calendar.DAY_OF_MONTH)), number(cell).getText().toString());
			// Only own days are tappable, and only neighbour days are drawn in #cccccc grey.
			assertEquals(at, own, cell.hasOnClickListeners());
			assertEquals(at, !own, number(cell).getCurrentTextColor() == Color.parseColor("#cccccc"));
			// Calendar.add rolls over month ends, so a 30-day month starting on a Monday fills
			// cells 0-29 and continues with the next month's 1 to 12 in cells 30-41.
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	private static Calendar today(int plusDays) {
		// Read from the real clock; Calendar.add carries across month and year ends, so today(1)
		// on a month's last day lands in the next month.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, plusDays);
		return day;
	}

	@Test
	public void eventsRowShowsTheMonthADayOpensAnEventAndItsRegisterForm() throws Exception {
		// Reaching the events screen through the main menu also checks the routing of the row
		// titled for events.
		ActivityMainNew main = Screens.open(ActivityMainNew.class, new Intent(Intent.ACTION_MAIN));
		ListView menu = main.findViewById(R.id.main_menu_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			if (((TextView) row.findViewById(R.id.service_title)).getText().toString().equals("События")) {
				// The loop does not stop at the match, so every row with that title is clicked;
				// the position is passed as the id.
				menu.performItemClick(row, i, i);
			}
		}
		ActivityEvents events = (ActivityEvents) Screens.next(main);
		Calendar today = today(0);
		// The screen opens on the current month of the real clock.
		assertEquals(MONTHS[today.get(Calendar.MONTH)] + " " + today.get(Calendar.YEAR), ((TextView) events.findViewById(R.id.month_name)).getText().toString());
		assertEquals(List.of("Открытая лекция «Лидерство в изменениях»", "Встреча выпускников MBA"), listed(events));

		// Tomorrow's event, or yesterday's on the last day of a month.
		Calendar day = today(1).get(Calendar.MONTH) == today.get(Calendar.MONTH) ? today(1) : today(-1);
		// 705 and 704 are the event ids expected for tomorrow's and yesterday's event, and the
		// registration address checked at the end must carry the one for the chosen day. On a
		// month's last day today(1) falls in the next month, so yesterday and 704 are used.
		String nid = day.after(today) ? "705" : "704";
		cell(events, day.get(Calendar.DAY_OF_MONTH)).performClick();
		// Tapping a day replaces the list with that day's events only, here a single title.
		assertEquals(List.of(day.after(today) ? "Вебинар «Финансы для нефинансистов»" : "День открытых дверей"), listed(events));

		((ViewGroup) events.findViewById(R.id.events_list_container)).getChildAt(0).performClick();
		ActivityEventsSingle single = (ActivityEventsSingle) Screens.next(events);
		// listed still reads the events screen, and its first title must appear on the opened
		// event page.
		assertTrue(Screens.text(single).contains(listed(events).get(0)));
		single.findViewById(R.id.event_submit_button).performClick();
		// The submit button starts the form screen, which is read here as the next intent the
		// event page started.
		Intent form = shadowOf(single).getNextStartedActivity();
		assertEquals(ActivityFormapi.class.getName(), form.getComponent().getClassName());
		// The form's url extra ends in event_nid set to the chosen event's id.
		assertEquals("http://events.example/api/event_register.json?event_nid=" + nid, form.getStringExtra("url"));
	}

	/** Android stops network use on the main thread: this TLS socket factory notes who connects. */
	private static SSLSocketFactory noting(SSLSocketFactory tls, List<Thread> threads) {
		// Only the argument-less createSocket records the calling thread; the other overloads and
		// the cipher suite queries pass straight to the wrapped factory. The list is filled from
		// worker threads, so the caller passes a synchronized Vector.
		return new SSLSocketFactory() {
			public Socket createSocket() throws IOException {
				threads.add(Thread.currentThread());
				return tls.createSocket();
			}
			public Socket createSocket(Socket s, String host, int port, boolean close) throws IOException {
				return tls.createSocket(s, host, port, close);
			}
			public Socket createSocket(String host, int port) throws IOException {
				return tls.createSocket(host, port);
			}
			public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
				return tls.createSocket(host, port, local, localPort);
			}
			public Socket createSocket(InetAddress host, int port) throws IOException {
				return tls.createSocket(host, port);
			}
			public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
				return tls.createSocket(host, port, local, localPort);
			}
			public String[] getDefaultCipherSuites() {
				return tls.getDefaultCipherSuites();
			}
			public String[] getSupportedCipherSuites() {
				return tls.getSupportedCipherSuites();
			}
		};
	}

	@Test
	public void subscribeAddsTheCityCalendarWithTheChosenAccountsTokenOffTheMainThread() throws Exception {
		// Robolectric's account manager shadow lets the test add a Google account and preset a
		// token for the calendar scope, so the app's token request for that scope can be answered
		// with token-1 without any prompt.
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account("student@gmail.com", "com.google");
		shadowOf(accounts).addAccount(account);
		accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/calendar", "token-1");

		ActivityEvents events = open();
		// The subscribe button first asks which account to use, and the chooser lists the added
		// account's name first.
		events.findViewById(R.id.calendar_subscribe_button).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("student@gmail.com", shadowOf(choice).getItems()[0].toString());
		// calendar_list in the events data is keyed by token, so the key token-1 appearing shows
		// the server got a request made with the chosen account's token.
		JSONObject lists = ApiServer.data("events").getJSONObject("calendar_list");
		SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
		// A Vector is used because sockets are created on background threads while the test thread
		// reads the list.
		List<Thread> connecting = new Vector<Thread>();
		// The default factory is process-wide, so the wrapper is installed only around the tap and
		// restored in finally even when the wait fails, which keeps later tests on the plain
		// factory.
		HttpsURLConnection.setDefaultSSLSocketFactory(noting(tls, connecting));
		try {
			shadowOf(choice).clickOnItem(0);
			assertTrue(Screens.waitFor(() -> lists.has("token-1"), 10000));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(tls);
		}
		// At least one TLS socket was made, and none of them on the main looper's thread, so the
		// subscribe request ran off the main thread.
		assertFalse(connecting.isEmpty());
		assertFalse(connecting.contains(Looper.getMainLooper().getThread()));
		// Exactly one calendar id was added for that token.
		assertEquals("[\"mbs.moscow.events@group.calendar.google.com\"]", lists.getJSONArray("token-1").toString());
		// The account choice must be replaced by a new dialog, whose message is the sync
		// activation text.
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != choice, 5000));
		assertEquals(events.getString(R.string.activity_events_sync_activation_description),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void monthGridStartsOnMondayWithNeighbourDaysStopsOneMonthBackAndWrapsTheYear() throws Exception {
		ActivityEvents events = open();
		Calendar today = today(0);
		int year = today.get(Calendar.YEAR);
		int month = today.get(Calendar.MONTH);
		// The grid opens on today's month.
		assertGrid(events, year, month);
		View todayCell = cell(events, today.get(Calendar.DAY_OF_MONTH));
		// Today's cell starts selected, with its black overlay visible.
		assertTrue(todayCell.isSelected());
		assertTrue(todayCell.findViewById(R.id.calendar_item_black_overlay).isShown());

		month(events, R.id.button_month_prev);
		// Stepping back wraps the year: from January (month 0) the grid shows December, (0 + 11) %
		// 12 = 11, of year - 1.
		assertGrid(events, month == 0 ? year - 1 : year, (month + 11) % 12);
		// The back arrow disappears after one step, so only one month before the current one can
		// be shown.
		assertFalse(events.findViewById(R.id.button_month_prev).isShown());

		// A reload goes back to this month, with the arrow back shown and working again.
		events.findViewById(R.id.button_refresh).performClick();
		// The test waits up to 15000 ms for Screens.loaded after the reload.
		assertTrue(Screens.waitFor(() -> Screens.loaded(events), 15000));
		assertGrid(events, year, month);
		assertTrue(events.findViewById(R.id.button_month_prev).isShown() && events.findViewById(R.id.button_month_prev).isEnabled());
		month(events, R.id.button_month_prev);
		// Going back and then forward must land on the current month again, with the back arrow
		// shown.
		month(events, R.id.button_month_next);
		assertGrid(events, year, month);
		assertTrue(events.findViewById(R.id.button_month_prev).isShown());
		// On to January (in January the step back above went over the year already).
		while (month != 0) {
			month(events, R.id.button_month_next);
			// After December the index wraps to 0 and the year goes up by one, so from October the
			// loop checks November, December and then January of the next year and stops; in
			// January it does not run at all.
			month = (month + 1) % 12;
			year += month == 0 ? 1 : 0;
			assertGrid(events, year, month);
		}
	}

	@Test
	public void aTappedDayListsItsOwnEventsOrTheNoEventsLabel() throws Exception {
		ActivityEvents events = open();
		Calendar today = today(0);
		// Each entry's day field is an offset from today, which today(offset) turns into a date.
		JSONArray all = ApiServer.data("events").getJSONArray("events");
		// Every day of the current month is tapped in turn, from 1 to its last day.
		int days = today.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= days; d++) {
			List<String> expected = new ArrayList<String>();
			for (int i = 0; i < all.length(); i++) {
				Calendar at = today(all.getJSONObject(i).getInt("day"));
				// Only entries of city "1" that fall on day d of the current month are expected,
				// in array order.
				if (all.getJSONObject(i).getString("city").equals("1") && at.get(Calendar.MONTH) == today.get(Calendar.MONTH)
						&& at.get(Calendar.DAY_OF_MONTH) == d) {
					expected.add(all.getJSONObject(i).getString("title"));
				}
			}
			// A day with no matching entry shows a single row holding the no-events label.
			if (expected.isEmpty()) {
				expected.add(events.getString(R.string.activity_events_noevents_label));
			}
			View cell = cell(events, d);
			cell.performClick();
			assertEquals("day " + d, expected, listed(events));
			assertTrue(cell.isSelected());
		}
		// After the whole month has been tapped exactly one cell is selected, so a tap moves the
		// selection instead of adding to it.
		assertEquals(1, cells(events).stream().filter(View::isSelected).count());
	}

	@Test
	public void firstLaunchFailsThenRetryLetsTheServerPickAndSaveTheCity() throws Exception {
		// With the server down on first launch, the screen shows try_reload.
		ApiServer.setDown(true);
		ActivityEvents events = open();
		assertTrue(events.findViewById(R.id.try_reload).isShown());

		ApiServer.setDown(false);
		((ViewGroup) events.findViewById(R.id.try_reload)).getChildAt(1).performClick();
		// Child 1 of try_reload is the retry control; after the tap the scroll view appears once
		// loading succeeds.
		assertTrue(Screens.waitFor(() -> events.findViewById(R.id.events_scrollview).isShown(), 15000));
		// The server's choice of city is shown in the spinner and saved as id "1" under
		// events_saved_city in the activity's own preferences.
		assertEquals("Москва", ((TextView) ((Spinner) events.findViewById(R.id.city_spinner)).getSelectedView()).getText().toString());
		assertEquals("1", events.getPreferences(Context.MODE_PRIVATE).getString("events_saved_city", ""));
		// That city has a calendar to subscribe to, so the button shows.
		assertTrue(events.findViewById(R.id.calendar_subscribe_button).isShown());
	}

	@Test
	public void chosenCityIsSavedAndSentAndWithoutCalendarIdHidesSubscribe() throws Exception {
		ActivityEvents events = open();
		// The city the screen opens on offers subscription.
		assertTrue(events.findViewById(R.id.calendar_subscribe_button).isShown());
		((Spinner) events.findViewById(R.id.city_spinner)).setSelection(2);
		// A new city reloads the calendar (frames run too, so any further reload has started).
		assertTrue(Screens.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return Screens.loaded(events) && listed(events).contains("Семинар «Продажи в B2B»");
		}, 15000));
		// This city's data has no calendar id, so the subscribe button is hidden.
		assertFalse(events.findViewById(R.id.calendar_subscribe_button).isShown());

		// A fresh screen reads the saved city back: the spinner shows it, only its event is listed
		// and subscription stays hidden.
		ActivityEvents again = open();
		assertEquals("Казань", ((TextView) ((Spinner) again.findViewById(R.id.city_spinner)).getSelectedView()).getText().toString());
		assertEquals(List.of("Семинар «Продажи в B2B»"), listed(again));
		assertFalse(again.findViewById(R.id.calendar_subscribe_button).isShown());

		// A city without events shows its empty calendar, now and on the next open.
		((Spinner) again.findViewById(R.id.city_spinner)).setSelection(3);
		// Spinner position 3 is saved as city id "4"; waiting on the saved preference as well as
		// on loading keeps the next open from reading the old city.
		assertTrue(Screens.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return Screens.loaded(again) && "4".equals(again.getPreferences(Context.MODE_PRIVATE).getString("events_saved_city", ""));
		}, 15000));
		// A city without events still shows the calendar rather than the retry view.
		assertTrue(again.findViewById(R.id.events_scrollview).isShown());
		ActivityEvents empty = open();
		assertTrue(empty.findViewById(R.id.events_scrollview).isShown());
		// Reopening with that city saved lists only the no-events label.
		assertEquals(List.of(empty.getString(R.string.activity_events_noevents_label)), listed(empty));
	}

	@Test
	public void eventWithoutRegistrationHidesTheButtonSharesAndAnUnknownEventOffersRetry() throws Exception {
		// Event 702 has no registration, so its submit button is hidden.
		ActivityEventsSingle single = Screens.open(ActivityEventsSingle.class, new Intent().putExtra("nid", "702"));
		assertTrue(Screens.text(single).contains("Встреча выпускников MBA"));
		assertFalse(single.findViewById(R.id.event_submit_button).isShown());
		// On this screen button_refresh shares: the started intent carries the share intent as
		// EXTRA_INTENT, and its text is the title, a space and the event page address.
		single.findViewById(R.id.button_refresh).performClick();
		Intent share = shadowOf(single).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Встреча выпускников MBA http://events.example/events/702", share.getStringExtra(Intent.EXTRA_TEXT));

		// An id the server does not know leaves the page on the retry view.
		ActivityEventsSingle unknown = Screens.open(ActivityEventsSingle.class, new Intent().putExtra("nid", "999"));
		assertTrue(unknown.findViewById(R.id.try_reload).isShown());
	}
}
