/*
 * Robolectric tests of the campus map, its marker balloons and the campus info screen, run against
 * the campuses data from ApiServer. There is no setUp, so each test starts the server itself
 * before editing data or opening a screen. Tests read ActivityMap's fields (mapView,
 * itemizedOverlay, updaterWrapper, loadingLayout, refreshButton) directly, and refresh taps the
 * toolbar button and waits for the load. balloon finds the balloon among the map view's children,
 * and assertNear compares E6 coordinates within 10 units.
 */
package moscow.business.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.maps.MapView;

import moscow.business.school.adapters.MapCustomBaloonView;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import school.api.ApiServer;

/** The campus map (markers, balloon) and the campus info screen. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Test
	public void campusInfoOpensFromItsBalloonOnTheMapRow() throws Exception {
		Screens.server();
		ActivityMainNew main = Screens.open(ActivityMainNew.class, new Intent(Intent.ACTION_MAIN));
		ListView menu = (ListView) main.findViewById(R.id.main_menu_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			// The map row is found by its tag, not by its title.
			if ("map".equals(String.valueOf(row.getTag()))) {
				menu.performItemClick(row, i, menu.getAdapter().getItemId(i));
			}
		}
		ActivityMap map = (ActivityMap) Screens.next(main);
		assertEquals(View.VISIBLE, map.mapView.getVisibility());
		// There is one marker per campus, in data order.
		assertEquals(3, map.itemizedOverlay.size());
		assertEquals("Санкт-Петербург", map.itemizedOverlay.getItem(1).getTitle());

		// Tapping marker 1 adds a balloon view to the map showing the title, the address and the
		// phone lines.
		map.itemizedOverlay.onTap(1);
		View balloon = balloon(map.mapView);
		assertTrue(balloon.isShown());
		assertTrue(Screens.text(map).contains("Санкт-Петербург\nНевский пр., 30\nПриёмная: +7 812 000-00-01\n"));

		// Tapping the balloon opens the info screen for that campus.
		balloon.performClick();
		Activity info = Screens.next(map);
		assertTrue(info instanceof ActivityMapInfo);
		assertTrue(Screens.text(info).contains("Санкт-Петербург\nНевский пр., 30\nПозвонить\nПриёмная: +7 812 000-00-01\nНаписать\nspb@academy.example\n"));
		info.findViewById(R.id.button_call).performClick();
		Intent call = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialled number keeps only the plus sign and the digits of the phone: "+7 812
		// 000-00-01" becomes +78120000001, and the label before the colon is dropped.
		assertEquals("tel:+78120000001", call.getDataString());
	}

	@Test
	public void mapSpansAndCentresItsCampuses() throws Exception {
		Screens.server();
		ActivityMap map = Screens.open(ActivityMap.class, new Intent());
		// Latitudes 55.76 .. 59.935, longitudes 30.325 .. 49.12 (float parsing may drift a few E6 units).
		assertNear(4175000, map.mapView.getLatitudeSpan());
		// Span is max minus min and the centre is the midpoint, in millionths of a degree: 59.935
		// - 55.76 = 4.175 gives 4175000, 49.12 - 30.325 = 18.795 gives 18795000, and the centres
		// are 57.8475 and 39.7225.
		assertNear(18795000, map.mapView.getLongitudeSpan());
		assertNear(57847500, map.mapView.getMapCenter().getLatitudeE6());
		assertNear(39722500, map.mapView.getMapCenter().getLongitudeE6());

		JSONArray campuses = ApiServer.data("campuses").getJSONArray("campuses");
		// Removing from the end down to index 1 keeps index 0 and leaves the remaining indices
		// valid while removing.
		for (int i = campuses.length() - 1; i > 0; i--) {
			campuses.remove(i);
		}
		refresh(map);
		assertEquals(1, map.itemizedOverlay.size());
		// With a single campus both spans are zero and the centre is that campus's own point.
		assertEquals(0, map.mapView.getLatitudeSpan());
		assertEquals(0, map.mapView.getLongitudeSpan());
		assertNear(55760000, map.mapView.getMapCenter().getLatitudeE6());
		assertNear(37610000, map.mapView.getMapCenter().getLongitudeE6());
	}

	@Test
	public void balloonPhonesAreJoinedWithBreaksAndMayBeMissing() throws Exception {
		Screens.server();
		// Campus 2, Kazan, loses its phones before the map loads.
		ApiServer.data("campuses").getJSONArray("campuses").getJSONObject(2).remove("phones");
		ActivityMap map = Screens.open(ActivityMap.class, new Intent());
		// Several phones are joined into one string with <br /> between them; a missing phones
		// field gives "".
		assertEquals("Приёмная: +7 495 000-00-01<br />Отдел продаж: +7 495 000-00-02", map.itemizedOverlay.getItem(0).getPhone());
		assertEquals("Приёмная: +7 812 000-00-01", map.itemizedOverlay.getItem(1).getPhone());
		assertEquals("", map.itemizedOverlay.getItem(2).getPhone());
		map.itemizedOverlay.onTap(0);
		// In the balloon, each <br /> becomes a line break.
		assertTrue(Screens.text(map).contains("ул. Тверская, 12, стр. 1\nПриёмная: +7 495 000-00-01\nОтдел продаж: +7 495 000-00-02\n"));
		map.itemizedOverlay.onTap(2);
		// With no phones, the address is followed directly by the balloon's tap prompt.
		assertTrue(Screens.text(map).contains("Казань\nул. Баумана, 5\nНажмите"));
	}

	@Test
	public void infoHidesWhatTheCampusLacksAndSurvivesABrokenExtra() throws Exception {
		Screens.server();
		JSONObject kazan = ApiServer.data("campuses").getJSONArray("campuses").getJSONObject(2);
		// The info screen takes the campus JSON as a string in the extra named extra.
		ActivityMapInfo info = Screens.open(ActivityMapInfo.class, new Intent().putExtra("extra", kazan.toString()));
		// Kazan has phones but no mail, so the call section shows, the mailing section is hidden
		// and the mail container has no children.
		assertTrue(info.findViewById(R.id.map_info_call).isShown());
		assertFalse(info.findViewById(R.id.map_info_mailing).isShown());
		assertEquals(0, ((ViewGroup) info.findViewById(R.id.map_info_mail)).getChildCount());

		JSONObject moscow = ApiServer.data("campuses").getJSONArray("campuses").getJSONObject(0);
		moscow.remove("phones");
		info = Screens.open(ActivityMapInfo.class, new Intent().putExtra("extra", moscow.toString()));
		// Without phones, the call section is hidden and no phone rows are added.
		assertFalse(info.findViewById(R.id.map_info_call).isShown());
		assertEquals(0, ((ViewGroup) info.findViewById(R.id.map_info_phones)).getChildCount());
		// The mail button opens a mailto view intent for the campus address.
		info.findViewById(R.id.button_mail).performClick();
		Intent mail = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:moscow@academy.example", mail.getDataString());

		// Clearing the key first means the check at the end sees only what this open recorded.
		ErrorReporter.getInstance().removeCustomData("EXCEPTION FROM MAPINFO");
		// A phones value that is a string instead of an array breaks the parse; the screen stays
		// open, still shows the title and records the exception with the error reporter.
		info = Screens.open(ActivityMapInfo.class, new Intent().putExtra("extra", "{\"title\": \"Сочи\", \"phones\": \"none\"}"));
		assertFalse(info.isFinishing());
		assertTrue(Screens.text(info).contains("Сочи"));
		assertNotNull(ErrorReporter.getInstance().getCustomData("EXCEPTION FROM MAPINFO"));
	}

	@Test
	public void updateBannerShowsAfterRefreshWhenTheVersionsDiffer() throws Exception {
		Screens.server();
		ApiServer.data("api").put("android_version", "2");
		ActivityMap map = Screens.open(ActivityMap.class, new Intent());
		// The first open does not show the banner; the refresh after it does.
		assertFalse(map.updaterWrapper.isShown());
		refresh(map);
		assertTrue(map.updaterWrapper.isShown());
		map.findViewById(R.id.button_update).performClick();
		// The update button sets loadReminder to "hide", opens the update page and hides the
		// banner within 3000 ms.
		assertEquals("hide", map.loadReminder());
		assertEquals("http://academy.example/app/update.html", shadowOf(map).getNextStartedActivity().getDataString());
		assertTrue(Screens.waitFor(() -> !map.updaterWrapper.isShown(), 3000));

		ApiServer.data("api").put("android_version", "1");
		// With the version back at "1", a refresh leaves the banner hidden.
		refresh(map);
		assertFalse(map.updaterWrapper.isShown());
	}

	@Test
	public void serverFailureShowsRetryAndRetryLoads() throws Exception {
		Screens.server();
		ApiServer.setDown(true);
		ActivityMap map = Screens.open(ActivityMap.class, new Intent());
		// On failure the retry view shows, the map and help text are hidden, and refresh stays
		// enabled.
		assertTrue(map.findViewById(R.id.try_reload).isShown());
		assertFalse(map.mapView.isShown());
		assertFalse(map.findViewById(R.id.helpText).isShown());
		assertTrue(map.refreshButton.isEnabled());

		ApiServer.setDown(false);
		Button retry = null;
		ViewGroup reload = (ViewGroup) map.findViewById(R.id.try_reload);
		// The retry control is the Button among try_reload's children; the loop keeps the last one
		// it finds.
		for (int i = 0; i < reload.getChildCount(); i++) {
			if (reload.getChildAt(i) instanceof Button) {
				retry = (Button) reload.getChildAt(i);
			}
		}
		retry.performClick();
		// After the retry, loading ends with the map, the help text and all three markers shown.
		assertTrue(Screens.waitFor(() -> !map.loadingLayout.isShown(), 15000));
		assertTrue(map.mapView.isShown());
		assertTrue(map.findViewById(R.id.helpText).isShown());
		assertEquals(3, map.itemizedOverlay.size());
	}

	private static void refresh(ActivityMap map) {
		map.findViewById(R.id.button_refresh).performClick();
		// The wait's result is not checked; the assertions that follow fail if the load did not
		// finish.
		Screens.waitFor(() -> Screens.loaded(map), 15000);
	}

	private static View balloon(MapView mapView) {
		for (int i = 0; i < mapView.getChildCount(); i++) {
			// Returns null when no balloon is shown.
			if (mapView.getChildAt(i) instanceof MapCustomBaloonView) {
				return mapView.getChildAt(i);
			}
		}
		return null;
	}

	private static void assertNear(int expected, int actual) {
		// Allows 10 E6 units either way for drift from float parsing.
		assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= 10);
	}
}
