/*
 * Exercises the video and video course screens under Robolectric against the local API server. It
 * follows the categories, a category's new and viewed tabs, one video with its watch link, and a
 * course with its expanders, prices and order form. Other cases cover subscribe replies, empty
 * tabs, missing course fields, a resume during loading, and retry after ApiServer.setDown. The
 * helpers lay out the window at a fixed size so that rows can be read and clicked by position.
 */
package moscow.business.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import school.api.ApiServer;

/** Videos (categories, videos, one video, subscriptions) and video courses, against the API server. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

	@Test
	public void videoRowOpensCategoriesVideosAndAVideoThatThenCountsAsViewed() throws Exception {
		Screens.server();
		Activity cats = fromMenu("youtube");
		assertTrue(cats instanceof ActivityYoutube);
		ListView catsList = laidOut(cats, R.id.youtube_cats_list);
		assertEquals("Менеджмент (3)", text(catsList, 0, R.id.list_item_title));
		// The title counts 3 videos while the indicator shows 2, the same figure as the category's
		// 'Новые (2)' tab, so the indicator counts unseen videos.
		assertEquals("2", text(catsList, 0, R.id.videos_count_indicator));
		cats.findViewById(R.id.button_refresh).performClick();
		Intent send = shadowOf(cats).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The started intent wraps the send intent in EXTRA_INTENT; the share text is the section
		// title plus its link.
		assertEquals("Видео бизнес-школы http://academy.example/video", send.getStringExtra(Intent.EXTRA_TEXT));

		click(catsList, 0);
		Activity videos = Screens.next(cats);
		assertTrue(videos instanceof ActivityYoutubeVideosList);
		assertEquals("Менеджмент", label(videos, R.id.youtube_list_category_title));
		assertEquals("Новые (2)", label(videos, R.id.btn_tab_left));
		ListView videosList = laidOut(videos, R.id.list_view);
		assertEquals("Лидерство в кризис", text(videosList, 0, R.id.list_item_title));

		Button subscribe = (Button) videos.findViewById(R.id.youtube_subscribe_button);
		assertEquals("Подписаться", subscribe.getText().toString());
		// Each tap waits up to 10 s for the label to flip, since the reply arrives later; the
		// toast confirms which change the server accepted.
		subscribe.performClick();
		Screens.waitFor(() -> subscribe.getText().toString().equals("Отписаться"), 10000);
		assertEquals("Теперь вы подписаны на данную категорию", ShadowToast.getTextOfLatestToast());
		subscribe.performClick();
		Screens.waitFor(() -> subscribe.getText().toString().equals("Подписаться"), 10000);
		assertEquals("Вы больше не подписаны на данную категорию", ShadowToast.getTextOfLatestToast());

		click(videosList, 0);
		Activity single = Screens.next(videos);
		assertTrue(single instanceof ActivityYoutubeSingle);
		assertEquals("Лидерство в кризис", label(single, R.id.youtube_single_title));
		single.findViewById(R.id.youtube_single_watch).performClick();
		// Watching starts an outside intent with the video's YouTube URL as data.
		assertEquals("https://www.youtube.com/watch?v=mbs301", shadowOf(single).getNextStartedActivity().getDataString());

		// After the video was opened, category 1 counts change from 2 new and 1 viewed to 1 new
		// and 2 viewed.
		Activity again = Screens.open(ActivityYoutubeVideosList.class, new Intent().putExtra("category_id", "1"));
		assertEquals("Новые (1)", label(again, R.id.btn_tab_left));
		assertEquals("Просмотренные (2)", label(again, R.id.btn_tab_right));
	}

	@Test
	public void aReturnWhileCategoriesLoadListsEachOnce() throws Exception {
		Screens.server();
		// A pause and resume right after setup reloads on return while the first load may still
		// run; the list must still hold 3 categories, none of them twice.
		Activity cats = Screens.whileLoadsWait(() -> Robolectric.buildActivity(ActivityYoutube.class, new Intent()).setup().pause().resume().get());
		assertEquals(3, ((ListView) cats.findViewById(R.id.youtube_cats_list)).getAdapter().getCount());
	}

	@Test
	public void videocoursesRowOpensTheListACourseItsExpandersAndTheOrderForm() throws Exception {
		Screens.server();
		Activity list = fromMenu("videocourses");
		assertTrue(list instanceof ActivityVideocoursesList);
		ListView courses = laidOut(list, R.id.videocourses_list);
		assertEquals(3, courses.getAdapter().getCount());
		assertEquals("Финансы для нефинансистов", text(courses, 0, R.id.seminar_title));
		assertEquals("10.02.2026", text(courses, 0, R.id.seminar_date));

		click(courses, 0);
		Activity course = Screens.next(list);
		assertTrue(course instanceof ActivityVideocourse);
		assertEquals("Финансы для нефинансистов", label(course, R.id.title));
		assertEquals("Продолжительность курса: 6 часов", label(course, R.id.length));
		assertTrue(loaded(course, R.id.webview_teaser).contains("Основы финансового учёта"));

		// Opening all three expanders shows results, program and the price block.
		for (int expander : new int[] {R.id.results_exp, R.id.program_exp, R.id.price_exp}) {
			course.findViewById(expander).performClick();
		}
		assertTrue(course.findViewById(R.id.webview_results).isShown());
		assertTrue(loaded(course, R.id.webview_results).contains("Читаете баланс"));
		assertTrue(course.findViewById(R.id.webview_program).isShown());
		assertEquals("4900 руб.", label(course, R.id.textview_price));
		TextView oldPrice = (TextView) course.findViewById(R.id.textview_old_price);
		assertEquals("6900 руб.", oldPrice.getText().toString());
		assertTrue(oldPrice.isShown());
		// The old price must carry the strike-through bit in its paint flags.
		assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// A second tap on an expander collapses it.
		course.findViewById(R.id.results_exp).performClick();
		assertFalse(course.findViewById(R.id.webview_results).isShown());

		course.findViewById(R.id.button_order).performClick();
		Intent order = shadowOf(course).getNextStartedActivity();
		assertEquals(ActivityFormapi.class.getName(), order.getComponent().getClassName());
		// Course 501 is ordered by webinar_nid through the school.example host, not the
		// academy.example host used by the share links.
		assertEquals("https://school.example/api/online_order.json?webinar_nid=501", order.getStringExtra("url"));
	}

	@Test
	public void tabsCountNewAndViewedAndAnEmptyTabShowsTheNoVideoLabel() throws Exception {
		Screens.server();
		// Category 3 has no new videos, so the left tab shown first hides the list behind
		// label_no_video; switching tabs toggles the two views.
		Activity videos = Screens.open(ActivityYoutubeVideosList.class, new Intent().putExtra("category_id", "3"));
		assertEquals("Новые (0)", label(videos, R.id.btn_tab_left));
		assertEquals("Просмотренные (1)", label(videos, R.id.btn_tab_right));
		ListView list = (ListView) videos.findViewById(R.id.list_view);
		View noVideo = videos.findViewById(R.id.label_no_video);
		assertTrue(noVideo.isShown());
		assertFalse(list.isShown());

		videos.findViewById(R.id.btn_tab_right).performClick();
		assertFalse(noVideo.isShown());
		assertTrue(list.isShown());
		laidOut(videos, R.id.list_view);
		assertEquals("Бюджет без ошибок", text(list, 0, R.id.list_item_title));
		click(list, 0);
		// The row click passes the video's nid, 321, to the screen it starts.
		assertEquals("321", shadowOf(videos).getNextStartedActivity().getStringExtra("nid"));

		videos.findViewById(R.id.btn_tab_left).performClick();
		assertTrue(noVideo.isShown());
		assertFalse(list.isShown());
	}

	@Test
	public void subscribedCategoryUnsubscribesAndAFailedReplyKeepsTheState() throws Exception {
		Screens.server();
		// Category 2 starts subscribed; a reopened screen shows the later unsubscribe, so the
		// state outlives the first activity.
		Activity videos = Screens.open(ActivityYoutubeVideosList.class, new Intent().putExtra("category_id", "2"));
		Button subscribe = (Button) videos.findViewById(R.id.youtube_subscribe_button);
		assertEquals("Отписаться", subscribe.getText().toString());

		ApiServer.setDown(true);
		subscribe.performClick();
		// The wait ends once the button is enabled again after the failed request, and the label
		// must be unchanged.
		Screens.waitFor(() -> subscribe.isEnabled(), 10000);
		assertEquals("Ошибка подключения", ShadowToast.getTextOfLatestToast());
		assertEquals("Отписаться", subscribe.getText().toString());

		ApiServer.setDown(false);
		subscribe.performClick();
		Screens.waitFor(() -> subscribe.getText().toString().equals("Подписаться"), 10000);
		assertEquals("Вы больше не подписаны на данную категорию", ShadowToast.getTextOfLatestToast());
		Activity again = Screens.open(ActivityYoutubeVideosList.class, new Intent().putExtra("category_id", "2"));
		assertEquals("Подписаться", ((Button) again.findViewById(R.id.youtube_subscribe_button)).getText().toString());
	}

	@Test
	public void courseWithoutPriceObjectOrOldPriceOrResults() throws Exception {
		Screens.server();
		// Course 502 lacks results and an old price, and falls back to the fixed no-price text,
		// trailing space included.
		Activity course = Screens.open(ActivityVideocourse.class, new Intent().putExtra("entity_id", "502"));
		assertFalse(course.findViewById(R.id.results_exp).isShown());
		course.findViewById(R.id.price_exp).performClick();
		assertEquals("Стоимость не указана ", label(course, R.id.textview_price));
		assertFalse(course.findViewById(R.id.textview_old_price).isShown());

		course = Screens.open(ActivityVideocourse.class, new Intent().putExtra("entity_id", "503"));
		// Course 503 has no length and no program, so the length label is empty and the program
		// expander hidden.
		assertEquals("", label(course, R.id.length));
		assertFalse(course.findViewById(R.id.program_exp).isShown());
		course.findViewById(R.id.price_exp).performClick();
		assertEquals("2900 руб.", label(course, R.id.textview_price));
		assertFalse(course.findViewById(R.id.textview_old_price).isShown());
	}

	@Test
	public void failedLoadsShowRetryAndRetryLoads() throws Exception {
		Screens.server();
		ApiServer.setDown(true);
		// The controller is kept so the same activity can be paused and resumed later.
		ActivityController<ActivityYoutube> controller = Robolectric.buildActivity(ActivityYoutube.class, new Intent()).setup();
		Activity cats = controller.get();
		Screens.waitFor(() -> Screens.loaded(cats), 10000);
		assertTrue(cats.findViewById(R.id.try_reload).isShown());
		ApiServer.setDown(false);
		retry(cats);
		Screens.waitFor(() -> !cats.findViewById(R.id.load_layout).isShown(), 10000);
		assertEquals(3, ((ListView) cats.findViewById(R.id.youtube_cats_list)).getAdapter().getCount());
		// Once the share link is known, retry after a failed reload on return still loads.
		ApiServer.setDown(true);
		controller.pause().resume();
		Screens.waitFor(() -> Screens.loaded(cats), 10000);
		ApiServer.setDown(false);
		retry(cats);
		assertTrue(Screens.waitFor(() -> !cats.findViewById(R.id.load_layout).isShown(), 10000));
		// The retry after the failed return must not start any activity.
		assertEquals(null, shadowOf(cats).getNextStartedActivity());

		ApiServer.setDown(true);
		Activity list = Screens.open(ActivityVideocoursesList.class, new Intent());
		assertTrue(list.findViewById(R.id.try_reload).isShown());
		ApiServer.setDown(false);
		retry(list);
		Screens.waitFor(() -> !list.findViewById(R.id.load_layout).isShown(), 10000);
		assertEquals(3, ((ListView) list.findViewById(R.id.videocourses_list)).getAdapter().getCount());

		// Unknown ids for a course, a video and a category each end at the retry block with the
		// server up.
		assertTrue(Screens.open(ActivityVideocourse.class, new Intent().putExtra("entity_id", "999")).findViewById(R.id.try_reload).isShown());
		assertTrue(Screens.open(ActivityYoutubeSingle.class, new Intent().putExtra("nid", "999")).findViewById(R.id.try_reload).isShown());
		assertTrue(Screens.open(ActivityYoutubeVideosList.class, new Intent().putExtra("category_id", "99")).findViewById(R.id.try_reload).isShown());
	}

	/** Opens the main screen and taps its menu row for the service. */
	private static Activity fromMenu(String service) throws Exception {
		Activity main = Screens.open(ActivityMainNew.class, new Intent(Intent.ACTION_MAIN));
		ListView menu = laidOut(main, R.id.main_menu_list);
		// Rows are found by their tag, the service name, and the position is asked of the list
		// itself.
		View row = menu.findViewWithTag(service);
		menu.performItemClick(row, menu.getPositionForView(row), 0);
		return Screens.next(main);
	}

	/**
	 * text and click read rows as child views, which exist only after this layout pass.
	 */
	private static ListView laidOut(Activity activity, int id) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		return (ListView) activity.findViewById(id);
	}

	private static void click(ListView list, int position) {
		// Child index equals adapter position only while the list sits scrolled to the top.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private static String label(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String loaded(Activity activity, int id) {
		// The HTML last passed to loadDataWithBaseURL, as Robolectric records it.
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Clicks every Button inside try_reload whatever its index, and leaves any waiting to the
	 * caller.
	 */
	private static void retry(Activity activity) {
		ViewGroup block = (ViewGroup) activity.findViewById(R.id.try_reload);
		for (int i = 0; i < block.getChildCount(); i++) {
			if (block.getChildAt(i) instanceof Button) {
				block.getChildAt(i).performClick();
			}
		}
	}

	@Test
	public void aMailLinkInTheCourseTextOpensOutside() throws Exception {
		Screens.server();
		Activity course = Screens.open(ActivityVideocourse.class, new Intent().putExtra("entity_id", "501"));
		// The program view's client gets a mailto: URL as a tapped link would, and must start an
		// outside VIEW intent.
		shadowOf((WebView) course.findViewById(R.id.webview_program)).getWebViewClient().shouldOverrideUrlLoading(null, "mailto:courses@academy.example");
		Intent mail = shadowOf(course).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:courses@academy.example", mail.getDataString());
	}
}
