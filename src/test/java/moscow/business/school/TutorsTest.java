/*
 * Exercises the tutors screens under Robolectric against the local API server. It follows a path
 * from the main menu row through city choice and name search to the tutor page, then to the
 * seminar, order and share intents that page starts. Other cases check the adapter's filter and
 * section index directly, the city kept in preferences, retry after ApiServer.setDown, and links
 * that leave the app. Because filtering and loading finish later, the helpers wait through
 * Screens.waitFor before asserting. laidOut forces a layout pass so list and spinner rows exist as
 * children.
 */
package moscow.business.school;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import moscow.business.school.adapters.AdapterTutorsList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import school.api.ApiServer;

/** Tutors: city list, search, tutor page with schedule, order form and share, against the API server. */
@RunWith(RobolectricTestRunner.class)
public class TutorsTest {

	@Test
	public void tutorsRowFindsATutorByCityAndNameAndOpensTheTutorAndASeminar() throws Exception {
		Screens.server();
		Activity main = Screens.open(ActivityMainNew.class, new Intent(Intent.ACTION_MAIN));
		ListView menu = (ListView) laidOut(main).findViewById(R.id.main_menu_list);
		View row = menu.findViewWithTag("tutors_list");
		menu.performItemClick(row, menu.getPositionForView(row), 0);

		Activity tutors = Screens.next(main);
		assertTrue(tutors instanceof ActivityTutors);
		assertEquals("Москва", selectedCity(tutors));
		assertNames(tutors, "Агеева Мария Сергеевна", "Белова Ирина Олеговна", "Соколов Андрей Викторович");

		selectCity(tutors, 2);
		assertNames(tutors, "Агеева Мария Сергеевна", "Борисов Олег Николаевич", "Воронцов Дмитрий Павлович");

		// The search finds Соколов although he is not in the city list shown just before, so a
		// name search covers tutors of every city.
		search(tutors, "сокол");
		assertNames(tutors, "Соколов Андрей Викторович");
		ListView list = (ListView) tutors.findViewById(R.id.tutors_list);
		// A null view still fires the item listener for position 0.
		list.performItemClick(null, 0, 0);

		Activity tutor = Screens.next(tutors);
		assertTrue(tutor instanceof ActivityTutorsTutor);
		String text = Screens.text(tutor);
		assertTrue(text, text.contains("Соколов Андрей Викторович\nПрофессор, доктор экономических наук"));
		((TabHost) tutor.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		ViewGroup schedule = (ViewGroup) tutor.findViewById(R.id.schedule_tab);
		assertEquals(1, schedule.getChildCount());
		assertEquals("Стратегический менеджмент", ((TextView) schedule.getChildAt(0).findViewById(R.id.seminar_title)).getText().toString());
		assertEquals("Москва - 15.03.2031", ((TextView) schedule.getChildAt(0).findViewById(R.id.seminar_date)).getText().toString());

		schedule.getChildAt(0).performClick();
		// The started intent is inspected instead of opening the seminar screen; its nid extra 101
		// is the same seminar id that the order test below passes.
		Intent seminar = shadowOf(tutor).getNextStartedActivity();
		assertEquals(ActivitySeminarsSingle.class.getName(), seminar.getComponent().getClassName());
		assertEquals("101", seminar.getStringExtra("seminar_nid"));
	}

	@Test
	public void adapterFiltersByCityOrByNameAndIndexesFirstLetters() throws Exception {
		Screens.server();
		Activity tutors = Screens.open(ActivityTutors.class, new Intent());
		AdapterTutorsList adapter = (AdapterTutorsList) ((ListView) tutors.findViewById(R.id.tutors_list)).getAdapter();

		// The empty filter gives all five tutors. The asserted positions put Б at row 1, row 2
		// still in Б and С at row 4, so rows 0 to 4 run А, Б, Б, В, С.
		filter(adapter, "", 5);
		assertArrayEquals(new Object[] {"А", "Б", "В", "С"}, adapter.getSections());
		assertEquals(1, adapter.getPositionForSection(1));
		assertEquals(1, adapter.getSectionForPosition(2));
		assertEquals(4, adapter.getPositionForSection(3));

		// The filter-city:<id> form selects by city instead of by name; id 3 is the city stored
		// after choosing spinner position 2.
		filter(adapter, "filter-city:3", 3);
		assertEquals(List.of("Агеева Мария Сергеевна", "Борисов Олег Николаевич", "Воронцов Дмитрий Павлович"), names(adapter));
		assertArrayEquals(new Object[] {"А", "Б", "В"}, adapter.getSections());
		// Sections are rebuilt for each filtered list: row 2, Воронцов, now falls in section 2, В.
		assertEquals(2, adapter.getSectionForPosition(2));

		// Matching ignores case: ОВ hits the ов in four surnames, and Агеева, which lacks it,
		// drops out.
		filter(adapter, "ОВ", 4);
		assertEquals(List.of("Белова Ирина Олеговна", "Борисов Олег Николаевич", "Воронцов Дмитрий Павлович", "Соколов Андрей Викторович"), names(adapter));
		filter(adapter, "воронцов дмитрий", 1);
		assertEquals(List.of("Воронцов Дмитрий Павлович"), names(adapter));
	}

	@Test
	public void chosenCityIsKeptAndSearchShowsNoResultsUntilClosed() throws Exception {
		Screens.server();
		Activity first = Screens.open(ActivityTutors.class, new Intent());
		// Id 1 is stored on the first launch before any choice, and choosing position 2 stores 3,
		// which the next launch turns back into Екатеринбург.
		assertEquals("1", first.getPreferences(Activity.MODE_PRIVATE).getString("current_city", null));
		selectCity(first, 2);
		assertEquals("3", first.getPreferences(Activity.MODE_PRIVATE).getString("current_city", null));

		Activity again = Screens.open(ActivityTutors.class, new Intent());
		assertEquals("Екатеринбург", selectedCity(again));
		assertNames(again, "Агеева Мария Сергеевна", "Борисов Олег Николаевич", "Воронцов Дмитрий Павлович");

		// While a search is active the spinner hides and an empty result shows search_noresults;
		// search_close restores both the city's full list and the spinner.
		search(again, "Иванов");
		assertNames(again);
		assertTrue(again.findViewById(R.id.search_noresults).isShown());
		assertFalse(again.findViewById(R.id.city_picker).isShown());
		again.findViewById(R.id.search_close).performClick();
		assertNames(again, "Агеева Мария Сергеевна", "Борисов Олег Николаевич", "Воронцов Дмитрий Павлович");
		assertFalse(again.findViewById(R.id.search_noresults).isShown());
		assertTrue(again.findViewById(R.id.city_picker).isShown());
	}

	@Test
	public void orderFormNamesTheSeminarOnlyWhenOpenedFromOneAndEmptyScheduleSaysSo() throws Exception {
		Screens.server();
		Activity tutor = Screens.open(ActivityTutorsTutor.class, new Intent().putExtra("tutorId", "203"));
		ViewGroup schedule = (ViewGroup) tutor.findViewById(R.id.schedule_tab);
		assertEquals(1, schedule.getChildCount());
		// Tutor 203 has no seminars, so the schedule holds one row carrying the no-schedule label
		// instead of staying empty.
		assertEquals(tutor.getString(R.string.tutors_single_noschedule_lable), ((TextView) schedule.getChildAt(0).findViewById(R.id.seminar_title)).getText().toString());
		tutor.findViewById(R.id.button_ask_tutor).performClick();
		Intent order = shadowOf(tutor).getNextStartedActivity();
		assertEquals(ActivityFormapi.class.getName(), order.getComponent().getClassName());
		assertEquals("http://academy.example/api/seminar_order_tutor.json?tutor_nid=203", order.getStringExtra("url"));

		tutor.findViewById(R.id.button_refresh).performClick();
		// The started intent wraps the send intent in EXTRA_INTENT, as a chooser does; the share
		// text is the name followed by the tutor page link.
		Intent send = shadowOf(tutor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Воронцов Дмитрий Павлович http://academy.example/tutors/203", send.getStringExtra(Intent.EXTRA_TEXT));

		Activity fromSeminar = Screens.open(ActivityTutorsTutor.class, new Intent().putExtra("tutorId", "201").putExtra("seminar_nid", "101"));
		fromSeminar.findViewById(R.id.button_ask_tutor).performClick();
		order = shadowOf(fromSeminar).getNextStartedActivity();
		// Opened with seminar_nid, the order URL adds it after tutor_nid; without it, as for tutor
		// 203 above, only tutor_nid is sent.
		assertEquals("http://academy.example/api/seminar_order_tutor.json?tutor_nid=201&seminar_nid=101", order.getStringExtra("url"));
	}

	@Test
	public void failedLoadsShowRetryAndRetryLoads() throws Exception {
		Screens.server();
		ApiServer.setDown(true);
		Activity tutors = Screens.open(ActivityTutors.class, new Intent());
		assertTrue(tutors.findViewById(R.id.try_reload).isShown());
		ApiServer.setDown(false);
		retry(tutors);
		assertNames(tutors, "Агеева Мария Сергеевна", "Белова Ирина Олеговна", "Соколов Андрей Викторович");
		// Position 1 is chosen before a refresh fails, and the retry must load that city,
		// Санкт-Петербург, rather than fall back to the default.
		selectCity(tutors, 1);
		ApiServer.setDown(true);
		tutors.findViewById(R.id.button_refresh).performClick();
		Screens.waitFor(() -> Screens.loaded(tutors), 15000);
		assertTrue(tutors.findViewById(R.id.try_reload).isShown());
		ApiServer.setDown(false);
		retry(tutors);
		assertEquals("Санкт-Петербург", selectedCity(tutors));
		assertNames(tutors, "Воронцов Дмитрий Павлович", "Соколов Андрей Викторович");

		ApiServer.setDown(true);
		Activity tutor = Screens.open(ActivityTutorsTutor.class, new Intent().putExtra("tutorId", "201"));
		assertTrue(tutor.findViewById(R.id.try_reload).isShown());
		ApiServer.setDown(false);
		retry(tutor);
		assertTrue(Screens.text(tutor).contains("Соколов Андрей Викторович"));

		// An unknown id with the server up also ends at the retry block.
		Activity unknown = Screens.open(ActivityTutorsTutor.class, new Intent().putExtra("tutorId", "999"));
		assertTrue(unknown.findViewById(R.id.try_reload).isShown());
	}

	@Test
	public void aPhoneLinkInTheTutorTextOpensOutside() throws Exception {
		Screens.server();
		Activity tutor = Screens.open(ActivityTutorsTutor.class, new Intent().putExtra("tutorId", "201"));
		// The page's WebViewClient is called directly with a tel: URL, as a tapped link would, and
		// must hand it to an outside VIEW intent.
		shadowOf((WebView) tutor.findViewById(R.id.tutors_single_body)).getWebViewClient().shouldOverrideUrlLoading(null, "tel:+74951234567");
		Intent call = shadowOf(tutor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:+74951234567", call.getDataString());
	}

	/**
	 * Child 1 of try_reload is taken as the retry control; the helper then waits up to 15 s for
	 * load_layout to disappear.
	 */
	private static void retry(Activity activity) {
		((ViewGroup) activity.findViewById(R.id.try_reload)).getChildAt(1).performClick();
		Screens.waitFor(() -> !activity.findViewById(R.id.load_layout).isShown(), 15000);
	}

	/**
	 * selectedCity reads the spinner's child view, which needs a layout pass to show the new item,
	 * so laidOut runs before waiting for the text to match.
	 */
	private static void selectCity(Activity tutors, int position) {
		Spinner cities = (Spinner) tutors.findViewById(R.id.city_picker);
		cities.setSelection(position);
		String title = cities.getItemAtPosition(position).toString();
		laidOut(tutors);
		Screens.waitFor(() -> selectedCity(tutors).equals(title), 5000);
	}

	private static void search(Activity tutors, String name) {
		EditText finder = (EditText) tutors.findViewById(R.id.tutor_finder);
		finder.requestFocus();
		finder.setText(name);
	}

	/**
	 * Filter.filter publishes asynchronously, so the count is polled for up to 5 s.
	 */
	private static void filter(AdapterTutorsList adapter, String constraint, int count) {
		adapter.getFilter().filter(constraint);
		Screens.waitFor(() -> adapter.getCount() == count, 5000);
	}

	/** The names the list shows once its filter has published (waits for them first). */
	private static void assertNames(Activity tutors, String... expected) {
		// The assert still runs after a timed-out wait, so a mismatch reports both lists.
		Screens.waitFor(() -> names(tutors).equals(List.of(expected)), 5000);
		assertEquals(List.of(expected), names(tutors));
	}

	/**
	 * The spinner's first child shows the selection; before any layout there is none, and this
	 * returns an empty string.
	 */
	private static String selectedCity(Activity tutors) {
		View shown = ((Spinner) tutors.findViewById(R.id.city_picker)).getChildAt(0);
		return shown == null ? "" : ((TextView) shown).getText().toString();
	}

	private static List<String> names(Activity tutors) {
		return names((AdapterTutorsList) ((ListView) tutors.findViewById(R.id.tutors_list)).getAdapter());
	}

	@SuppressWarnings("unchecked")
	private static List<String> names(AdapterTutorsList adapter) {
		List<String> names = new ArrayList<String>();
		// A list without an adapter yet yields an empty list instead of failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(((HashMap<String, Object>) adapter.getItem(i)).get("title").toString());
		}
		return names;
	}

	/** The screen after a layout pass, so lists and spinners hold their rows as on screen. */
	private static Activity laidOut(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Exact 480x1600 specs give every screen the same size, tall enough that the rows asserted
		// by position are laid out.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		return activity;
	}
}
