// Stand-in for the map-balloon library's BalloonItemizedOverlay: a tap on an item (onTap(index))
// shows its balloon (the view from createBalloonOverlayView, given the item's data) on the MapView;
// a tap (click) on that balloon calls onBalloonTap(index, item).
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
    private final MapView mapView;
    private BalloonOverlayView<Item> balloonView;
    private int focusedIndex;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
    }

    public MapView getMapView() {
        return mapView;
    }

    /** The app sets no offset: balloons sit right at their point. */
    public int getBalloonBottomOffset() {
        return 0;
    }

    /** Called when the balloon of the item at index is tapped; true when handled. */
    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }

    protected BalloonOverlayView<Item> createBalloonOverlayView() {
        return new BalloonOverlayView<Item>(getMapView().getContext(), getBalloonBottomOffset());
    }

    @Override
    public boolean onTap(int index) {
        focusedIndex = index;
        if (balloonView == null) {
            balloonView = createBalloonOverlayView();
            balloonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBalloonTap(focusedIndex, getItem(focusedIndex));
                }
            });
        }
        balloonView.setData(getItem(index));
        if (balloonView.getParent() == null) {
            // Placed at the map's centre, not at the item's point as the library does.
            mapView.addView(balloonView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        balloonView.setVisibility(View.VISIBLE);
        return true;
    }
}
