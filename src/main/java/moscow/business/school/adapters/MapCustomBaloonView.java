/*
 * Builds the pop-up balloon for a map marker, which shows a title, an address line and a phone
 * line. setupView inflates the layout into the balloon's parent and keeps its three text views,
 * and setBalloonData fills them from the MapCustomOverlayItem that is being shown.
 */
package moscow.business.school.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import moscow.business.school.R;

public class MapCustomBaloonView<Item extends OverlayItem> extends BalloonOverlayView<MapCustomOverlayItem> {
    
    private TextView title;
    private TextView snippet;
    private TextView phone;
    
    public MapCustomBaloonView(Context context, int balloonBottomOffset) {
        super(context, balloonBottomOffset);
    }
    
    @Override
    protected void setupView(Context context, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.map_item_baloon, parent);
        title = (TextView) v.findViewById(R.id.baloon_city_title);
        snippet = (TextView) v.findViewById(R.id.baloon_adress);
        phone = (TextView) v.findViewById(R.id.baloon_phone);
    }
    
    @Override
    protected void setBalloonData(MapCustomOverlayItem item, ViewGroup parent) {
        title.setText(item.getTitle());
        snippet.setText(item.getSnippet());
        // Unlike the title and the snippet, the phone text is parsed as HTML, so any markup in it
        // is rendered.
        phone.setText(Html.fromHtml(item.getPhone()));
    }
}
