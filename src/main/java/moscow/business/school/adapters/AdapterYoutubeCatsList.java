/*
 * Binds video categories to recycled list rows. Each row shows the HTML-rendered name with its
 * video count in parentheses, a category image and a badge counting unviewed videos. The badge
 * count is the length of a JSON array stored under not_view. The badge stays hidden when that key
 * is missing, the array is empty or parsing fails. Child views are cached in a holder kept as the
 * row's tag.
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

public class AdapterYoutubeCatsList extends BaseAdapter {

    private static final String YOUTUBE_CAT_ID = "category_id";
    private static final String YOUTUBE_CAT_TITLE = "name";
    private static final String YOUTUBE_CAT_IMAGE = "image";
    private static final String YOUTUBE_CAT_COUNT = "count_video";
    private static final String YOUTUBE_NOT_VIEW = "not_view";

    /**
     * Unlike the other menu adapters, every value here is a String.
     */
    public ArrayList<HashMap<String, String>> items;

    private Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public AdapterYoutubeCatsList(Context context, ArrayList<HashMap<String, String>> items_array) {
        this.context = context;
        this.items = items_array;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // One placeholder covers loading, failure and an empty URI, and images are cached in
        // memory and on disk.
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        // Only a freshly inflated row needs its holder built. A recycled row brings its holder as
        // the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_youtube_cats_list, parent, false);
            holder = new ViewHolder();
            holder.titleTextView = (TextView) view.findViewById(R.id.list_item_title);
            holder.imageView = (ImageView) view.findViewById(R.id.list_item_image);
            holder.counterTV = (TextView) view.findViewById(R.id.videos_count_indicator);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Both name and count_video must be non-null. For name "Marketing" and count_video "12",
        // the row shows "Marketing (12)". Markup in the name is rendered by Html.fromHtml.
        holder.titleTextView.setText(Html.fromHtml(items.get(position).get(YOUTUBE_CAT_TITLE).toString()
                + " (" + items.get(position).get(YOUTUBE_CAT_COUNT).toString() + ")"));

        // Recycled rows may still show the counter of a previous category
        holder.counterTV.setVisibility(View.GONE);
        // Example: not_view holding ["a","b"] gives a length of 2, so the badge shows "2". A value
        // of [] leaves the badge hidden.
        if (items.get(position).containsKey(YOUTUBE_NOT_VIEW)) {
            try {
                JSONArray jsonArray = new JSONArray(items.get(position).get(YOUTUBE_NOT_VIEW).toString());
                int newVideosCount = jsonArray.length();
                if (newVideosCount > 0) {
                    holder.counterTV.setText("" + newVideosCount);
                    holder.counterTV.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                // On a parse error the badge stays hidden, because it was set to GONE before
                // parsing.
                e.printStackTrace();
            }
        }

        ImageView im = holder.imageView;
        // The local variable shadows the field, but getInstance returns the same singleton, so the
        // field's options still apply.
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // No load is started when the category has no image value.
        if (items.get(position).get(YOUTUBE_CAT_IMAGE) != null) {
            imageLoader.displayImage(items.get(position).get(YOUTUBE_CAT_IMAGE).toString(), im, options);
        }

        return view;
    }

    /**
     * Caches the row's three child views so they are looked up only when a row is inflated.
     */
    private static class ViewHolder {

        public ImageView imageView;
        public TextView titleTextView;
        public TextView counterTV;
    }

}
