/*
 * Holds the map markers built from MapCustomOverlayItem and links them to balloons. Markers are
 * added one at a time with addOverlay. The base overlay reads them through size and createItem,
 * shows each balloon with a MapCustomBaloonView, and a tap on a balloon opens ActivityMapInfo with
 * that item's extra string.
 */
package moscow.business.school.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import java.util.ArrayList;

import moscow.business.school.ActivityMapInfo;

public class MapCustomItemizedOverlay<Item extends OverlayItem> extends BalloonItemizedOverlay<MapCustomOverlayItem> {
	private ArrayList<MapCustomOverlayItem> m_overlays = new ArrayList<MapCustomOverlayItem>();
	private Context c;
	public MapCustomItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// boundCenter anchors the marker drawable at its centre. The map view's context is kept so
		// that onBalloonTap can start an activity later.
		super(boundCenter(defaultMarker), mapView);
		c = mapView.getContext();
	}
	public void addOverlay(MapCustomOverlayItem overlay) {
	    m_overlays.add(overlay);
	    // populate must follow each add so that the base class rebuilds its items from size and
	    // createItem.
	    populate();
	}
	
	@Override
	protected MapCustomOverlayItem createItem(int i) {
	  return m_overlays.get(i);
	}
	
	@Override
	public int size() {
		return m_overlays.size();
	}
	
	@Override
	protected boolean onBalloonTap(int index, MapCustomOverlayItem item) {
		Intent intent = new Intent(c, ActivityMapInfo.class);
		intent.putExtra("extra", m_overlays.get(index).getExtra());
		c.startActivity(intent);
	    // Returning true marks the tap as handled.
	    return true;
	}
	
	@Override
	protected BalloonOverlayView<MapCustomOverlayItem> createBalloonOverlayView() {
	    return new MapCustomBaloonView<MapCustomOverlayItem>(getMapView().getContext(), getBalloonBottomOffset());
	}
		
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	    // Always draw without the shadow layer.
	    super.draw(canvas, mapView, false);
	}
	
}
