/*
 * Robolectric tests walk the seminar screens against the in-process ApiServer: the city and
 * category lists in ActivitySeminars, a category's ActivitySeminarsList, the
 * ActivitySeminarsSingle page and the international seminars screen. fromMenu reaches a screen
 * through the main menu, and tap turns a group and child pair into the flat position that
 * ExpandableListView clicks need. texts joins seminar titles with '|', so one equality checks both
 * count and order. Some tests edit ApiServer.data in place or switch setDown to reach empty and
 * failing responses. Where a test only needs the started intent, started checks its target class
 * without opening the screen.
 */
package moscow.business.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import school.api.ApiServer;

/** Seminars by city and category, the seminar page, international seminars. */
@RunWith(RobolectricTestRunner.class)
public class SeminarsTest {

	/**
	 * Resetting the server before every test means JSON edits or a setDown made in one test start
	 * from fresh server content in the next.
	 */
	@Before
	public void setUp() throws Exception {
		Screens.server();
	}

	/** The main screen, then a tap on the menu row of the given service. */
	private static Activity fromMenu(String service) throws Exception {
		// Rows are built with adapter.getView rather than taken from a laid-out list, so every
		// menu row can be matched by tag even without a layout pass.
		ActivityMainNew main = Screens.open(ActivityMainNew.class, new Intent(Intent.ACTION_MAIN));
		ListView menu = main.findViewById(R.id.main_menu_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			if (service.equals(row.getTag())) {
				menu.performItemClick(row, i, i);
				// Screens.next opens the screen the click started; fromMenu returns null when the
				// click started none.
				return Screens.next(main);
			}
		}
		// Reached only when no row has the tag, so a renamed service fails with its name.
		throw new AssertionError("no menu row " + service);
	}

	/** A tap on a group (child -1) or a child row of an expandable list. */
	private static void tap(ExpandableListView list, int group, int child) {
		// Packed positions only become flat list positions while the group is expanded, so the
		// tests tap a group before one of its children.
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child);
		int flat = list.getFlatListPosition(packed);
		// The clicked view is a freshly built row, and the id comes from the adapter at the same
		// flat position, as a real click would pass it.
		list.performItemClick(list.getAdapter().getView(flat, null, list), flat, list.getAdapter().getItemId(flat));
	}

	private static ActivitySeminarsSingle seminar(String nid) {
		return Screens.open(ActivitySeminarsSingle.class, new Intent().putExtra("seminar_nid", nid));
	}

	private static String texts(ViewGroup group) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			// Every child is cast and read as a seminar_title row, so it is placeholder rows for
			// empty lists that show up as a single title.
			out.append(((TextView) group.getChildAt(i).findViewById(R.id.seminar_title)).getText()).append('|');
		}
		return out.toString();
	}

	private static Intent started(Activity activity, Class<?> screen) {
		// getNextStartedActivity consumes the intent, so each call checks the next screen in
		// order; a null intent fails with a NullPointerException here.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void menuToSeminarPageReviewsAndOrder() throws Exception {
		ActivitySeminars seminars = (ActivitySeminars) fromMenu("seminars_categories");
		// Without any earlier choice the city is expected to be Moscow.
		assertTrue(Screens.text(seminars).contains("Москва\n"));
		ExpandableListView categories = seminars.findViewById(R.id.seminars_elv_1);
		// Group 0 has children, so tapping it only expands it; peek leaves any started intent in
		// the queue for the next check.
		tap(categories, 0, -1);
		assertNull(shadowOf(seminars).peekNextStartedActivity());
		tap(categories, 0, 1);
		Activity list = Screens.next(seminars);
		assertEquals("Менеджмент/Стратегия", ((TextView) list.findViewById(R.id.seminars_list_category_title)).getText().toString());
		// Dated seminars and open-date ones go to separate lists; the empty open-date list holds
		// one row with the "no seminars" text.
		assertEquals("Стратегический менеджмент|", texts(list.findViewById(R.id.seminars_list)));
		assertEquals("15.03.2031", ((TextView) ((ViewGroup) list.findViewById(R.id.seminars_list)).getChildAt(0).findViewById(R.id.seminar_date)).getText().toString());
		assertEquals("Нет семинаров с открытой датой|", texts(list.findViewById(R.id.seminars_opendate_list)));

		((ViewGroup) list.findViewById(R.id.seminars_list)).getChildAt(0).performClick();
		ActivitySeminarsSingle single = (ActivitySeminarsSingle) Screens.next(list);
		assertEquals("Стратегический менеджмент", ((TextView) single.findViewById(R.id.seminars_single_title)).getText().toString());
		((TabHost) single.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
		LinearLayout reviews = single.findViewById(R.id.reviews_list);
		assertTrue(reviews.isShown());
		assertEquals(10, reviews.getChildCount());
		assertEquals("Анна Смирнова", ((TextView) reviews.getChildAt(0).findViewById(R.id.review_title)).getText().toString());
		assertTrue(Screens.text(single).contains("(23)"));

		single.findViewById(R.id.button_order).performClick();
		// The order button passes ActivityFormapi a form URL that carries the seminar nid.
		assertEquals("http://academy.example/api/seminar_order.json?seminar_nid=101",
				started(single, ActivityFormapi.class).getStringExtra("url"));
	}

	@Test
	public void internationalToSeminarPageAndShare() throws Exception {
		Activity international = fromMenu("international");
		ViewGroup outer = international.findViewById(R.id.int_seminars_outer);
		// The international screen splits seminars into three lists (abroad, Moscow and
		// corporate), each read as titles.
		assertEquals("Лидерство: модуль в Лондоне|Инновации: модуль в Сингапуре|", texts(outer));
		assertEquals("Лондон", ((TextView) outer.getChildAt(0).findViewById(R.id.seminar_city)).getText().toString());
		assertEquals("17.05.2031", ((TextView) outer.getChildAt(0).findViewById(R.id.seminar_date)).getText().toString());
		assertEquals("Международный маркетинг с профессорами INSEAD|", texts(international.findViewById(R.id.int_seminars_moscow)));
		assertEquals("Корпоративная программа для банков|", texts(international.findViewById(R.id.int_seminars_corporate)));

		international.findViewById(R.id.button_refresh).performClick();
		Intent share = shadowOf(international).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals("Международные семинары http://academy.example/international",
				((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		outer.getChildAt(0).performClick();
		Activity single = Screens.next(international);
		assertEquals("Лидерство: модуль в Лондоне", ((TextView) single.findViewById(R.id.seminars_single_title)).getText().toString());

		// Without seminars in Moscow that tab says so and the others still load.
		JSONArray all = ApiServer.data("seminars").getJSONArray("seminars");
		for (int i = 0; i < all.length(); i++) {
			all.getJSONObject(i).put("international", all.getJSONObject(i).optString("international").replace("moscow", ""));
		}
		Activity noMoscow = fromMenu("international");
		assertEquals(noMoscow.getString(R.string.activity_seminars_list_no_seminars_date) + "|", texts(noMoscow.findViewById(R.id.int_seminars_moscow)));
		assertEquals("Лидерство: модуль в Лондоне|Инновации: модуль в Сингапуре|", texts(noMoscow.findViewById(R.id.int_seminars_outer)));
	}

	/** The city the user picks is kept and sent on the next start; a city without seminars says so. */
	@Test
	public void cityChoiceSavedSentAndEmptyCity() throws Exception {
		ActivitySeminars seminars = Screens.open(ActivitySeminars.class, new Intent());
		Spinner spinner = seminars.findViewById(R.id.seminars_spinner_1);
		spinner.setSelection(1);
		assertTrue(Screens.waitFor(() -> Screens.text(seminars).contains("Маркетинг\u00a0(2)"), 15000));
		// Finishing and reopening checks that the choice is restored from storage and not only
		// kept in memory.
		seminars.finish();

		ActivitySeminars again = Screens.open(ActivitySeminars.class, new Intent());
		Spinner spinner2 = again.findViewById(R.id.seminars_spinner_1);
		assertEquals("Санкт-Петербург", spinner2.getSelectedItem());
		assertTrue(Screens.text(again).contains("Маркетинг\u00a0(2)"));
		ExpandableListView categories = again.findViewById(R.id.seminars_elv_1);
		tap(categories, 0, -1);
		tap(categories, 0, 1);
		Intent list = started(again, ActivitySeminarsList.class);
		// A child tap is expected to send the chosen city, its tid "2" and its title, to the list
		// screen.
		assertEquals("2", list.getStringExtra("location_tid"));
		assertEquals("Санкт-Петербург", list.getStringExtra("city_title"));

		// Index 2 is a city with no seminars: the message names it and the category list holds no
		// groups.
		spinner2.setSelection(2);
		TextView empty = again.findViewById(R.id.no_seminars_text_1);
		assertTrue(Screens.waitFor(() -> empty.isShown(), 15000));
		assertEquals("Семинаров в Казани пока нет. Выберите другой город.", empty.getText().toString());
		assertEquals(0, categories.getAdapter().getCount());
	}

	/** A group with children opens nothing itself; its added "all" child opens the whole group. */
	@Test
	public void allChildAndChildlessGroup() throws Exception {
		ActivitySeminars seminars = Screens.open(ActivitySeminars.class, new Intent());
		ExpandableListView branches = seminars.findViewById(R.id.seminars_elv_2);
		((TabHost) seminars.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		assertTrue(Screens.waitFor(() -> Screens.text(seminars).contains("Отраслевые программы (2)"), 5000));
		tap(branches, 1, -1);
		assertNull(shadowOf(seminars).peekNextStartedActivity());
		// Child 0 of a group that has children is the added "all" row; it passes the group tid 50
		// with the subtitle "Все", which the list title then joins with '/'.
		tap(branches, 1, 0);
		Intent all = started(seminars, ActivitySeminarsList.class);
		assertEquals("50", all.getStringExtra("category_tid"));
		assertEquals("Все", all.getStringExtra("category_subtitle"));
		Activity list = Screens.open(ActivitySeminarsList.class, all);
		assertEquals("Отраслевые программы/Все", ((TextView) list.findViewById(R.id.seminars_list_category_title)).getText().toString());
		assertEquals("Риск-менеджмент в банке|", texts(list.findViewById(R.id.seminars_list)));
		assertEquals("Финансы для нефинансистов|", texts(list.findViewById(R.id.seminars_opendate_list)));
		list.findViewById(R.id.button_refresh).performClick();
		// The share text uses the category title and a link that carries the category tid and city
		// 1.
		assertEquals("Семинары: Отраслевые программы http://academy.example/seminars?category=50&city=1",
				((Intent) shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// Group 0 has no children, so tapping it starts the list at once, with no subtitle extra.
		tap(branches, 0, -1);
		Intent direct = started(seminars, ActivitySeminarsList.class);
		assertEquals("40", direct.getStringExtra("category_tid"));
		assertFalse(direct.hasExtra("category_subtitle"));
	}

	/** "More reviews" appends the next page and hides after the last one; a short list has none. */
	@Test
	public void reviewsPagingEnds() throws Exception {
		ActivitySeminarsSingle single = seminar("101");
		LinearLayout reviews = single.findViewById(R.id.reviews_list);
		View more = single.findViewById(R.id.button_review_load_more);
		more.performClick();
		assertTrue(Screens.waitFor(() -> reviews.getChildCount() == 20, 15000));
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals("Ирина Михайлова", ((TextView) reviews.getChildAt(12).findViewById(R.id.review_title)).getText().toString());
		more.performClick();
		assertTrue(Screens.waitFor(() -> reviews.getChildCount() == 23, 15000));
		assertEquals(View.GONE, more.getVisibility());
		// A refresh starts the pages again, with the button enabled.
		single.findViewById(R.id.button_refresh).performClick();
		assertTrue(Screens.waitFor(() -> Screens.loaded(single), 15000));
		// After a refresh the list starts from the first page again, so the button must be visible
		// and clickable at the same time.
		assertTrue(more.getVisibility() == View.VISIBLE && more.isEnabled());
		assertEquals(10, reviews.getChildCount());

		// Seminar 102 has only two reviews, fewer than a page, so no button is shown.
		ActivitySeminarsSingle few = seminar("102");
		assertEquals(2, ((ViewGroup) few.findViewById(R.id.reviews_list)).getChildCount());
		assertEquals(View.GONE, few.findViewById(R.id.button_review_load_more).getVisibility());
	}

	/**
	 * The dates strip shows the arrow towards hidden dates; sections start closed and open and
	 * close on a tap; empty sections and an empty strip are not shown.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void datesStripAndExpanders() throws Exception {
		ActivitySeminarsSingle single = seminar("101");
		HorizontalScrollView strip = single.findViewById(R.id.OLF_ScrollView);
		View left = single.findViewById(R.id.dates_left);
		View right = single.findViewById(R.id.dates_right);
		// At scroll 0 only the right arrow shows. A middle offset shows both arrows; 10000 is
		// clamped to the end, which hides the right one.
		assertTrue(Screens.waitFor(() -> right.isShown() && right.getWidth() > 0, 5000));
		assertFalse(left.isShown());
		strip.scrollTo(100, 0);
		assertTrue(left.isShown() && right.isShown());
		strip.scrollTo(10000, 0);
		assertTrue(left.isShown());
		assertFalse(right.isShown());
		// Scrolling back to the start must hide the left arrow again, and not only show arrows
		// while moving forward.
		strip.scrollTo(100, 0);
		strip.scrollTo(0, 0);
		assertFalse(left.isShown());
		assertTrue(right.isShown());
		View price = single.findViewById(R.id.seminars_single_price_exp);
		TextView priceText = single.findViewById(R.id.seminars_single_price_tv);
		View discount = single.findViewById(R.id.seminars_single_discount_wv);
		assertEquals(View.GONE, priceText.getVisibility());
		// One expander toggles both the price text and the discount view together; each tap flips
		// their visibility.
		price.performClick();
		assertEquals(View.VISIBLE, priceText.getVisibility());
		assertEquals(View.VISIBLE, discount.getVisibility());
		assertEquals("45 000 руб.", priceText.getText().toString());
		price.performClick();
		assertEquals(View.GONE, priceText.getVisibility());
		assertEquals(View.GONE, discount.getVisibility());
		View forText = single.findViewById(R.id.seminars_single_for_wv);
		single.findViewById(R.id.seminars_single_for_exp).performClick();
		assertEquals(View.VISIBLE, forText.getVisibility());
		// A refresh closes the open section, and one tap opens it again.
		single.findViewById(R.id.button_refresh).performClick();
		assertTrue(Screens.waitFor(() -> Screens.loaded(single), 15000));
		assertEquals(View.GONE, forText.getVisibility());
		single.findViewById(R.id.seminars_single_for_exp).performClick();
		assertEquals(View.VISIBLE, forText.getVisibility());

		// Seminar 103 has no "for" text, price or dates, so those sections are hidden while the
		// program section stays.
		ActivitySeminarsSingle bare = seminar("103");
		assertEquals(View.GONE, bare.findViewById(R.id.seminars_single_for_exp).getVisibility());
		assertEquals(View.GONE, bare.findViewById(R.id.seminars_single_price_exp).getVisibility());
		assertEquals(View.VISIBLE, bare.findViewById(R.id.seminars_single_program_exp).getVisibility());
		assertEquals(View.GONE, bare.findViewById(R.id.dates_container).getVisibility());
	}

	/** A tutor opens the tutor page with the seminar; the review button opens the review form. */
	@Test
	public void tutorAndReviewForm() throws Exception {
		ActivitySeminarsSingle single = seminar("101");
		ViewGroup tutors = single.findViewById(R.id.tutor_list);
		// The tutor row at index 1 is expected to open the tutor with id 202 and pass the seminar
		// nid along with it.
		assertEquals(3, tutors.getChildCount());
		tutors.getChildAt(1).performClick();
		Intent tutor = started(single, ActivityTutorsTutor.class);
		assertEquals("202", tutor.getStringExtra("tutorId"));
		assertEquals("101", tutor.getStringExtra("seminar_nid"));
		// openReviewForm is called directly with a null view, since it does not need the clicked
		// view.
		single.openReviewForm(null);
		assertEquals("http://academy.example/api/seminar_order_review.json?seminar_nid=101",
				started(single, ActivityFormapi.class).getStringExtra("url"));
	}

	/** A failed load shows the retry block, and retry loads; a failed reviews page keeps the button. */
	@Test
	public void serverFailureAndRetry() throws Exception {
		ApiServer.setDown(true);
		ActivitySeminars seminars = Screens.open(ActivitySeminars.class, new Intent());
		View retry = seminars.findViewById(R.id.try_reload);
		assertTrue(retry.isShown());
		ApiServer.setDown(false);
		((ViewGroup) retry).getChildAt(1).performClick();
		assertTrue(Screens.waitFor(() -> Screens.text(seminars).contains("Менеджмент\u00a0(2)"), 15000));

		ActivitySeminarsSingle single = seminar("101");
		View more = single.findViewById(R.id.button_review_load_more);
		ApiServer.setDown(true);
		more.performClick();
		// A failed review page is expected to show a toast and keep the button enabled and the
		// first ten reviews, so the user can try again.
		assertTrue(Screens.waitFor(() -> ShadowToast.getLatestToast() != null, 15000));
		assertTrue(more.isEnabled());
		assertEquals(10, ((ViewGroup) single.findViewById(R.id.reviews_list)).getChildCount());

		ApiServer.setDown(false);
		// An unknown nid, 999, leaves the page on its retry block even while the server is up.
		ActivitySeminarsSingle unknown = seminar("999");
		assertTrue(unknown.findViewById(R.id.try_reload).isShown());
	}
}
