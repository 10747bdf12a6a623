/*
 * Binds main-menu entries, each a map of string keys to values, to list rows. Each row gets an
 * HTML-rendered title, an optional counter badge and an icon loaded through the shared image
 * loader. For news entries the badge shows the activity parameter. For youtube entries it shows
 * the number of distinct video ids found in a JSON object of arrays. Otherwise the badge is
 * hidden. Each row's tag is set to the entry's activity name.
 */
package moscow.business.school.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

import moscow.business.school.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterMainMenuList extends BaseAdapter {

    private static final String SERVICE_TITLE = "service_title";
    private static final String SERVICE_ICON = "service_icon";
    private static final String ACTIVITY_NAME = "activity_name";
    private static final String ACTIVITY_PARAM = "activity_param";
    private static final String NEW_VIDEOS = "new_videos";
    private static final String WEIGHT = "weight";
    private static final String NEWS = "news";
    private static final String YOUTUBE = "youtube";

    /**
     * Held by reference, so changes the caller makes to this list show once the list view is
     * notified.
     */
    public ArrayList<HashMap<String, Object>> items;
    public LayoutInflater lInflater;

    private final Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public AdapterMainMenuList(Context context, ArrayList<HashMap<String, Object>> main_array) {
        this.context = context;
        this.items = main_array;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
        // The loader is a process-wide singleton. The library keeps its first configuration and
        // ignores later init calls.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // The same placeholder is shown while loading, on failure and for an empty URI. Loaded
        // images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_action_picture)
                .showImageForEmptyUri(R.drawable.ic_action_picture)
                .showImageOnLoading(R.drawable.ic_action_picture)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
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
        // The id is only the position, so ids are not stable when the list changes.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // A new row is inflated only when there is no recycled view to reuse.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_main_menu, parent, false);
        }

        ((TextView) view.findViewById(R.id.service_title)).setText(
                Html.fromHtml(items.get(position).get(SERVICE_TITLE).toString()));
        
        // Values are compared as strings after toString, so every entry needs non-null
        // activity_name and activity_param values. For a news entry with activity_param "3", the
        // badge shows "3". The values "null" and "0" fall through to the other branches.
        if (items.get(position).get(ACTIVITY_NAME).toString().equals(NEWS)
                && !items.get(position).get(ACTIVITY_PARAM).toString().equals("null")
                && !items.get(position).get(ACTIVITY_PARAM).toString().equals("0")) {
            view.findViewById(R.id.news_count_indicator).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.news_count_indicator))
                    .setText(items.get(position).get(ACTIVITY_PARAM).toString());
        } else {
            // containsKey is checked first, so a youtube entry without new_videos goes straight to
            // hiding the badge.
            if (items.get(position).get(ACTIVITY_NAME).toString().equals(YOUTUBE)
                    && items.get(position).containsKey(NEW_VIDEOS)
                    && !items.get(position).get(NEW_VIDEOS).toString().equals("null")
                    && !items.get(position).get(NEW_VIDEOS).toString().equals("[]")) {
                view.findViewById(R.id.news_count_indicator).setVisibility(View.VISIBLE);
                // Collects distinct video ids across all arrays of the object.
                ArrayList<String> al = new ArrayList<String>();

                try {
                    // Expects an object whose values are all arrays. Example:
                    // {"a":["x","y"],"b":["y"]} gives x and y, so the badge shows "2". A value
                    // that is not an array throws JSONException.
                    JSONObject jsonObject = new JSONObject(items.get(position).get(NEW_VIDEOS).toString());
                    // An empty object has no names, so the loop is skipped and the badge shows
                    // "0".
                    if (jsonObject.length() != 0) {
                        JSONArray jsonArray = jsonObject.toJSONArray(jsonObject.names());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            for (int j = 0; j < jsonArray.getJSONArray(i).length(); j++) {
                                // An id listed under several keys is counted only once.
                                if (!al.contains(jsonArray.getJSONArray(i).getString(j))) {
                                    al.add(jsonArray.getJSONArray(i).getString(j));
                                }
                            }
                        }
                    }
                    ((TextView) view.findViewById(R.id.news_count_indicator)).setText("" + al.size());
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The badge was made visible before parsing, so it must be hidden again here
                    // when parsing fails.
                    view.findViewById(R.id.news_count_indicator).setVisibility(View.GONE);
                }
            } else {
                // Recycled rows may still show another entry's badge, so it is hidden explicitly.
                view.findViewById(R.id.news_count_indicator).setVisibility(View.GONE);
            }
        }
        
        ImageView tImage = (ImageView) view.findViewById(R.id.icon);
        // The tag holds the activity name rather than a view holder, so child views are looked up
        // on every call.
        view.setTag(items.get(position).get(ACTIVITY_NAME).toString());
        
        if (items.get(position).get(SERVICE_ICON) != null) {
            // The icon loads asynchronously, with the placeholder shown until it arrives.
            imageLoader.displayImage(items.get(position).get(SERVICE_ICON).toString(), tImage, options);
        }

        return view;
    }

}
