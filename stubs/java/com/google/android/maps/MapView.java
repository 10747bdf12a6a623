// Stand-in for the Google Maps v1 add-on's MapView: inflatable from a layout, draws no map tiles,
// but keeps what the app gives it: the overlay list, the centre and the span (set through its
// MapController), and shows child views such as item balloons.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    GeoPoint center = new GeoPoint(0, 0);
    int latitudeSpan;
    int longitudeSpan;

    /**
     * Unlike the real MapView, needs no MapActivity or apiKey.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** There are no zoom buttons to show: the map draws nothing. */
    public void setBuiltInZoomControls(boolean on) {
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getLatitudeSpan() {
        return latitudeSpan;
    }

    public int getLongitudeSpan() {
        return longitudeSpan;
    }
}
