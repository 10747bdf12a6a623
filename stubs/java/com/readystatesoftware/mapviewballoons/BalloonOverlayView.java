// Stand-in for the map-balloon library's BalloonOverlayView: the balloon of an overlay item. A
// subclass builds its content in setupView (into the inner layout) and fills it in setBalloonData.
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.maps.OverlayItem;

public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
    private final LinearLayout layout;

    public BalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context);
        setPadding(0, 0, 0, balloonBottomOffset);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        setupView(context, layout);
        addView(layout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Builds the balloon's content into parent; this base balloon has none. */
    protected void setupView(Context context, ViewGroup parent) {
    }

    /** Shows the item's data in the content built by setupView. */
    protected void setBalloonData(Item item, ViewGroup parent) {
    }

    public void setData(Item item) {
        setBalloonData(item, layout);
    }
}
