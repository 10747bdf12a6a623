/*
 * Binds news entries, each a map holding a date, title, teaser, indicator flag and image URI, to
 * recycled list rows. Child views are looked up once per inflated row and kept in a holder stored
 * as the row's tag. Later calls then only rebind the text, the indicator image and the
 * asynchronously loaded picture.
 */
package moscow.business.school.adapters;

import android.content.Context;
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

public class AdapterNewsList extends BaseAdapter {
    /**
     * Caches the five child views of one row so that findViewById runs only when a row is
     * inflated.
     */
    static class ViewHolder {
        public TextView newsDate;
        public TextView newsTitle;
        public TextView newsTeaser;
        public ImageView newsImage;
        public ImageView newsIndicator;
    }

    private static final String NEWS_NID = "nid";
    /**
     * Date, title, teaser and indicator must hold non-null values, since toString is called on
     * each of them.
     */
    private static final String NEWS_DATE = "date";
    private static final String NEWS_TITLE = "title";
    private static final String NEWS_TEASER = "teaser";
    private static final String NEWS_IMAGE = "image";
    private static final String NEWS_INDICATOR = "indicator";

    /**
     * Held by reference, so the caller's changes appear after the list view is notified.
     */
    public ArrayList<HashMap<String, Object>> items;

    private final Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public AdapterNewsList(Context context, ArrayList<HashMap<String, Object>> news_array) {
        this.context = context;
        this.items = news_array;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
        // Re-initialising the shared singleton keeps the first configuration it was given.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // One placeholder covers loading, failure and an empty URI. Images are cached in memory
        // and on disk.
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
        // Only a freshly inflated row needs its holder built. A recycled row already carries one
        // as its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_news_list, parent, false);

            holder = new ViewHolder();
            holder.newsIndicator = (ImageView) view.findViewById(R.id.news_indicator);
            holder.newsImage = (ImageView) view.findViewById(R.id.news_image);
            holder.newsDate = (TextView) view.findViewById(R.id.news_date);
            holder.newsTitle = (TextView) view.findViewById(R.id.news_title);
            holder.newsTeaser = (TextView) view.findViewById(R.id.news_teaser);

            view.setTag(holder);
        } else {
            // The cast holds because this method is the only place that sets tags on these rows.
            holder = (ViewHolder) view.getTag();
        }

        holder.newsDate.setText(items.get(position).get(NEWS_DATE).toString());
        holder.newsTitle.setText(items.get(position).get(NEWS_TITLE).toString());
        holder.newsTeaser.setText(items.get(position).get(NEWS_TEASER).toString());

        // Only the exact string "show" turns the indicator on. Any other value, such as "Show",
        // turns it off. Both branches set an image, so a recycled row never keeps the old state.
        if (items.get(position).get(NEWS_INDICATOR).toString().equals("show")) {
            holder.newsIndicator.setImageResource(R.drawable.news_indicator_on);
        } else {
            holder.newsIndicator.setImageResource(R.drawable.news_indicator_off);
        }

        // With no image key the loader shows its empty-URI placeholder.
        imageLoader.displayImage((String) items.get(position).get(NEWS_IMAGE), holder.newsImage, options);

        return view;
    }

}
