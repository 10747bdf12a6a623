/*
 * Binds seminar entries to list rows showing the title and the nearest start date as
 * day.month.year. Each call inflates a fresh row. The start date is read as a count of seconds
 * since the epoch.
 */
package moscow.business.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import moscow.business.school.R;

public class AdapterSeminarsList extends BaseAdapter {

    private static final String SEMINARS_ARRAY = "seminars";
    private static final String SEMINAR_ID = "nid";
    private static final String SEMINAR_TITLE = "title";
    private static final String SEMINAR_PRICE = "price";
    private static final String SEMINAR_DATE_START = "nearest_date_start";
    private static final String SEMINAR_DATE_END = "nearest_date_end";

    public ArrayList<HashMap<String, Object>> items;

    private final Context context;

    public AdapterSeminarsList(Context context, ArrayList<HashMap<String, Object>> seminars_array) {
        this.context = context;
        this.items = seminars_array;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched from the context on every call, since none is kept in a field.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.list_item_seminars_list, parent, false);
        ((TextView) view.findViewById(R.id.seminar_title)).setText(items.get(position).get(SEMINAR_TITLE).toString());

        // A format created without a locale or zone uses the device defaults, so the shown day
        // depends on the device's time zone.
        final SimpleDateFormat s = new SimpleDateFormat("dd.MM.yyyy");
        // The seconds value is parsed as an int and widened to long before multiplying by 1000, so
        // the product does not overflow. For example, "1700000000" becomes 1700000000000
        // milliseconds. A value that is not numeric, or that exceeds the int range, throws
        // NumberFormatException.
        String format = s.format(new Date(((Long.valueOf(Integer.parseInt(items.get(position).get(SEMINAR_DATE_START)
                .toString()))) * 1000)));

        ((TextView) view.findViewById(R.id.seminar_date)).setText(format);

        return view;
    }

}
