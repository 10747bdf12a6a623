/*
 * Robolectric tests drive the news list, a single news item and the web page screen against the
 * in-process ApiServer, which Screens.server resets at the start of each test. A test either opens
 * a screen directly with Screens.open, or follows the intent the previous screen started with
 * Screens.next. It lays lists out with laidOut so their rows exist as child views, then checks
 * titles, read markers, started intents and the read table kept through DBNews. ApiServer.setDown
 * switches the server to failing loads, so the retry block can be reached and then cleared with
 * retry.
 */
package moscow.business.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import moscow.business.school.adapters.DBNews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import school.api.ApiServer;

/** News (list, read markers, single item, links) and the web page screen, against the API server. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * Tapping the first row must flip its marker on the open list and write nid "107" to the read
	 * table before the single screen is even opened.
	 */
	@Test
	public void newsRowListsNewsAndATappedItemOpensAndIsStoredAsRead() throws Exception {
		Screens.server();
		Activity main = Screens.open(ActivityMainNew.class, new Intent(Intent.ACTION_MAIN));
		// findViewWithTag only finds rows that exist as children, which needs the layout pass done
		// by laidOut.
		ListView menu = laidOut(main, R.id.main_menu_list);
		View newsRow = menu.findViewWithTag("news");
		// The position comes from the row view itself, so the test does not depend on the order of
		// the menu rows.
		menu.performItemClick(newsRow, menu.getPositionForView(newsRow), 0);

		Activity list = Screens.next(main);
		assertTrue(list instanceof ActivityNewsList);
		ListView news = laidOut(list, R.id.news_list);
		// getCount includes the load-more footer, so subtracting it leaves the five items of the
		// first page.
		assertEquals(5, news.getAdapter().getCount() - news.getFooterViewsCount());
		assertEquals("Выпускной Executive MBA", title(news, 0));
		assertTrue(unread(news, 0));

		news.performItemClick(news.getChildAt(0), 0, 0);
		assertFalse(unread(news, 0));
		assertTrue(stored(list, "107"));
		Activity single = Screens.next(list);
		assertTrue(single instanceof ActivityNewsSingle);
		assertTrue(Screens.text(single).contains("Выпускной Executive MBA"));
	}

	/**
	 * The share button reuses the button_refresh id; the started intent is a chooser whose
	 * EXTRA_INTENT carries "title url" as EXTRA_TEXT.
	 */
	@Test
	public void itemOffersShareAndItsLinksOpenTheWebScreenOrTheBrowser() throws Exception {
		Screens.server();
		Activity single = Screens.open(ActivityNewsSingle.class, new Intent().putExtra("newsId", "107"));
		assertEquals("Выпускной Executive MBA", ((TextView) single.findViewById(R.id.news_single_title)).getText().toString());
		ShadowWebView web = shadowOf((WebView) single.findViewById(R.id.news_webview));
		// The body is loaded with loadDataWithBaseURL, which ShadowWebView records, so the test
		// can read the HTML without rendering it.
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("программе Executive MBA"));

		View share = single.findViewById(R.id.button_refresh);
		assertTrue(share.isShown());
		share.performClick();
		Intent chooser = shadowOf(single).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Выпускной Executive MBA http://academy.example/news/107", send.getStringExtra(Intent.EXTRA_TEXT));

		// Calling the WebViewClient directly with a null view runs the link routing: a plain http
		// link is expected to open ActivityWeb inside the app.
		web.getWebViewClient().shouldOverrideUrlLoading(null, "http://academy.example/pages/emba.html");
		Activity page = Screens.next(single);
		assertTrue(page instanceof ActivityWeb);
		assertEquals("http://academy.example/pages/emba.html", shadowOf((WebView) page.findViewById(R.id.web_webview)).getLastLoadedUrl());

		// A URL carrying target=_blank, and a mailto link, are expected to leave the app as
		// implicit ACTION_VIEW intents with no component.
		web.getWebViewClient().shouldOverrideUrlLoading(null, "http://academy.example/pages/partners.html?target=_blank");
		Intent browser = shadowOf(single).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertNull(browser.getComponent());
		assertEquals("http://academy.example/pages/partners.html?target=_blank", browser.getDataString());
		web.getWebViewClient().shouldOverrideUrlLoading(null, "mailto:emba@academy.example");
		Intent mail = shadowOf(single).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:emba@academy.example", mail.getDataString());

		// For item 106 the share button is expected to stay hidden while the text still shows.
		Activity plain = Screens.open(ActivityNewsSingle.class, new Intent().putExtra("newsId", "106"));
		assertTrue(Screens.text(plain).contains("Открытая лекция о переговорах"));
		assertFalse(plain.findViewById(R.id.button_refresh).isShown());
	}

	/**
	 * The menu row tagged "webview" is expected to open ActivityWeb with the about page URL and a
	 * share text of "title url".
	 */
	@Test
	public void aboutRowShowsItsPageWithShare() throws Exception {
		Screens.server();
		Activity main = Screens.open(ActivityMainNew.class, new Intent(Intent.ACTION_MAIN));
		ListView menu = laidOut(main, R.id.main_menu_list);
		View aboutRow = menu.findViewWithTag("webview");
		menu.performItemClick(aboutRow, menu.getPositionForView(aboutRow), 0);

		Activity page = Screens.next(main);
		assertTrue(page instanceof ActivityWeb);
		assertEquals("http://academy.example/about.html", shadowOf((WebView) page.findViewById(R.id.web_webview)).getLastLoadedUrl());
		assertTrue(Screens.text(page).contains("О бизнес-школе"));
		// The loading overlay must be gone once the page has loaded.
		assertFalse(page.findViewById(R.id.load_layout).isShown());
		page.findViewById(R.id.button_refresh).performClick();
		Intent send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("О бизнес-школе http://academy.example/about.html", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * One footer means more pages exist. Five items plus the two of the next page make 7, with the
	 * footer removed because that page is the last. A refresh goes back to five items plus the
	 * footer, and the read mark set on row 1 before paging must survive both steps.
	 */
	@Test
	public void loadMoreEndsOnTheLastPageAndReadMarkersSurviveLoadMoreAndRefresh() throws Exception {
		Screens.server();
		Activity list = Screens.open(ActivityNewsList.class, new Intent());
		ListView news = laidOut(list, R.id.news_list);
		assertEquals(1, news.getFooterViewsCount());
		news.performItemClick(news.getChildAt(1), 1, 1);

		list.findViewById(R.id.load_more_button).performClick();
		// waitFor keeps idling the main looper, which is what lets the load's result be posted to
		// the list.
		Screens.waitFor(() -> news.getAdapter().getCount() == 7, 15000);
		// A fresh layout is needed so the rows added by the new page become child views.
		laidOut(list, R.id.news_list);
		assertEquals(0, news.getFooterViewsCount());
		assertEquals(7, news.getAdapter().getCount());
		assertFalse(unread(news, 1));
		assertTrue(unread(news, 0));

		list.findViewById(R.id.button_refresh).performClick();
		Screens.waitFor(() -> Screens.loaded(list), 15000);
		laidOut(list, R.id.news_list);
		assertEquals(5, news.getAdapter().getCount() - news.getFooterViewsCount());
		assertEquals(1, news.getFooterViewsCount());
		assertFalse(unread(news, 1));
		assertTrue(unread(news, 0));
	}

	/**
	 * Repeated taps on a row while the next page loads must not stop that load from ending with
	 * all 7 items.
	 */
	@Test
	public void tapsOnRowsWhileTheNextPageLoadsLetItLoad() throws Exception {
		Screens.server();
		for (int round = 0; round < 10; round++) { // the taps race the load, so several rounds
			Activity list = Screens.open(ActivityNewsList.class, new Intent());
			ListView news = laidOut(list, R.id.news_list);
			list.findViewById(R.id.load_more_button).performClick();
			long end = System.currentTimeMillis() + 15000;
			// The loop ends on 7 items, on the retry block or after 15 seconds; only the first of
			// these passes the assertion below it.
			while (news.getAdapter().getCount() != 7 && !list.findViewById(R.id.try_reload).isShown() && System.currentTimeMillis() < end) {
				news.performItemClick(news.getChildAt(1), 1, 1);
				// Idling after each tap runs the click and any posted load result before the next
				// check.
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(7, news.getAdapter().getCount());
		}
	}

	@Test
	public void newestNidsWithOneTimestampAreSentSoTheMenuCounterClears() throws Exception {
		Screens.server();
		// A controller is kept, rather than using Screens.open, so that the same main screen can
		// be paused and resumed later.
		ActivityController<ActivityMainNew> controller = Robolectric.buildActivity(ActivityMainNew.class, new Intent(Intent.ACTION_MAIN)).setup();
		ActivityMainNew main = controller.get();
		Screens.waitFor(() -> Screens.loaded(main), 15000);
		TextView counter = (TextView) laidOut(main, R.id.main_menu_list).findViewWithTag("news").findViewById(R.id.news_count_indicator);
		// Before the list is opened, the menu row is expected to count all 7 items as new.
		assertEquals("7", counter.getText().toString());

		Screens.open(ActivityNewsList.class, new Intent());
		// Opening the list and then resuming main makes main load again; after that its counter is
		// expected to be hidden.
		controller.pause().resume();
		Screens.waitFor(() -> Screens.loaded(main), 15000);
		counter = (TextView) laidOut(main, R.id.main_menu_list).findViewWithTag("news").findViewById(R.id.news_count_indicator);
		assertFalse(counter.isShown());
	}

	/**
	 * Failed loads of the first page, of a later page and of a single item must each show the
	 * retry block, and retry must recover. An unknown nid, 999, leaves the retry block on screen.
	 */
	@Test
	public void failedLoadsShowRetryAndRetryLoadsTheFirstPageAgain() throws Exception {
		Screens.server();
		ApiServer.setDown(true);
		Activity list = Screens.open(ActivityNewsList.class, new Intent());
		assertTrue(list.findViewById(R.id.try_reload).isShown());
		ApiServer.setDown(false);
		retry(list);
		ListView news = laidOut(list, R.id.news_list);
		assertEquals(5, news.getAdapter().getCount() - news.getFooterViewsCount());

		ApiServer.setDown(true);
		list.findViewById(R.id.load_more_button).performClick();
		// The wait's result is asserted here because a timeout would otherwise surface only later,
		// at a less clear point.
		assertTrue(Screens.waitFor(() -> list.findViewById(R.id.try_reload).isShown(), 15000));
		// The retry overlay takes a tap that lands on it, so the news row below it opens nothing.
		laidOut(list, R.id.news_list);
		// In the 480 by 1600 layout, a touch at (240, 300) lands on the overlay over the list
		// rows; the DOWN and UP events 50 ms apart make a tap.
		View root = list.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 300, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 240, 300, 0));
		// Idling for one second gives a click that was posted time to run before checking that
		// nothing started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(list).getNextStartedActivity());
		ApiServer.setDown(false);
		retry(list);
		laidOut(list, R.id.news_list);
		// Retry after a failed load-more must reload the first page, so the count is back at five
		// items with the footer.
		assertEquals(5, news.getAdapter().getCount() - news.getFooterViewsCount());
		assertEquals(1, news.getFooterViewsCount());

		ApiServer.setDown(true);
		Activity single = Screens.open(ActivityNewsSingle.class, new Intent().putExtra("newsId", "107"));
		ApiServer.setDown(false);
		retry(single);
		assertTrue(Screens.text(single).contains("Выпускной Executive MBA"));

		Activity unknown = Screens.open(ActivityNewsSingle.class, new Intent().putExtra("newsId", "999"));
		assertTrue(unknown.findViewById(R.id.try_reload).isShown());
	}

	/**
	 * A row first shows an image that is not the placeholder; it is then reused for item 1, which
	 * must show the placeholder ic_action_picture and not keep item 0's picture.
	 */
	@Test
	public void aRecycledRowOfAnItemWithoutImageShowsThePlaceholder() throws Exception {
		Screens.server();
		Activity list = Screens.open(ActivityNewsList.class, new Intent());
		ListView news = laidOut(list, R.id.news_list);
		// The row is built straight from the adapter with no convertView, so it can be handed back
		// as the reused view afterwards.
		View row = news.getAdapter().getView(0, null, news);
		ImageView image = row.findViewById(R.id.news_image);
		assertTrue(Screens.waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.ic_action_picture, 15000));
		news.getAdapter().getView(1, row, news);
		assertEquals("Открытая лекция о переговорах", ((TextView) row.findViewById(R.id.news_title)).getText().toString());
		assertEquals(R.drawable.ic_action_picture, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Clicks the second child of the retry block and waits up to 15 seconds for the loading
	 * overlay to hide. The result of waitFor is ignored, so a timeout only shows up in the
	 * caller's next assertion.
	 */
	private static void retry(Activity activity) {
		((ViewGroup) activity.findViewById(R.id.try_reload)).getChildAt(1).performClick();
		Screens.waitFor(() -> !activity.findViewById(R.id.load_layout).isShown(), 15000);
	}

	/** The list after a layout pass, so its rows are child views as on screen. */
	private static ListView laidOut(Activity activity, int id) {
		ListView list = (ListView) activity.findViewById(id);
		View root = activity.getWindow().getDecorView();
		// Measuring the decor view at exactly 480 by 1600 and laying it out gives list rows as
		// children; as long as the list is not scrolled, child index equals adapter position.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		return list;
	}

	private static String title(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.news_title)).getText().toString();
	}

	private static boolean unread(ListView list, int position) {
		ImageView indicator = (ImageView) list.getChildAt(position).findViewById(R.id.news_indicator);
		// Drawables made from the same resource share a ConstantState, so a match with
		// news_indicator_on means the row shows the unread marker.
		return indicator.getDrawable().getConstantState().equals(list.getContext().getDrawable(R.drawable.news_indicator_on).getConstantState());
	}

	private static boolean stored(Activity activity, String nid) {
		// Each call opens its own readable database, looks for a row with the given nid in
		// mbs_news_read, and closes the cursor and the database before returning.
		SQLiteDatabase db = new DBNews(activity).getReadableDatabase();
		Cursor c = db.query("mbs_news_read", null, "nid = ?", new String[] {nid}, null, null, null);
		boolean found = c.moveToFirst();
		c.close();
		db.close();
		return found;
	}
}
