/*
 * Binds notification entries to list rows showing the title and relative time, and hides the
 * unread marker when the entry's read value is "1". A new row is inflated on every call and
 * convertView is not reused. Each row therefore starts from the layout's default marker
 * visibility, so no branch is needed to show the marker again.
 */
package moscow.business.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import moscow.business.school.R;

public class AdapterNotificationsList extends BaseAdapter {

    private static final String NOTIF_TITLE = "title";
    private static final String NOTIF_DATE = "timeago";
    private static final String NOTIF_READ = "read";
    private static final String NOTIF_CUSTOM_URI = "custom_url";

    private ArrayList<HashMap<String, Object>> items;

    private final Context context;

    public AdapterNotificationsList(Context context, ArrayList<HashMap<String, Object>> notifs_array) {
        this.context = context;
        this.items = notifs_array;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position within the current list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.list_item_notifications_list, parent, false);
        ((TextView) view.findViewById(R.id.notif_title)).setText(items.get(position).get(NOTIF_TITLE).toString());
        ((TextView) view.findViewById(R.id.notif_date)).setText(items.get(position).get(NOTIF_DATE).toString());
        // Entries need non-null title, timeago and read values. Only the string "1" hides the
        // marker; any other value leaves it visible.
        if (items.get(position).get(NOTIF_READ).toString().equals("1")) {
            view.findViewById(R.id.notif_read).setVisibility(View.GONE);
        }

        return view;
    }

}
