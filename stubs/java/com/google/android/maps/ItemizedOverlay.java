// Stand-in for the Google Maps v1 add-on's ItemizedOverlay: keeps the items that populate() reads
// from the subclass (createItem/size). Draws nothing. Test hook: onTap(index) is public here (the
// real one is protected), so a test taps an item with overlay.onTap(index).
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final List<Item> items = new ArrayList<Item>();

    /** The marker is not drawn here. */
    public ItemizedOverlay(Drawable defaultMarker) {
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    /** Puts the drawable's bounds around its centre. */
    protected static Drawable boundCenter(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return balloon;
    }

    /** A tap on the item at index; nothing happens unless a subclass handles it. */
    public boolean onTap(int index) {
        return false;
    }
}
