// Stand-in for the Google Maps v1 add-on's MapController: sets the centre and span its MapView
// keeps (no animation, no tiles).
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.latitudeSpan = latSpanE6;
        mapView.longitudeSpan = lonSpanE6;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
    }
}
