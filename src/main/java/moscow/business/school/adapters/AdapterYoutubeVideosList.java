/*
 * Supplies the rows of a video list from a list of string maps, one map per video. The constructor
 * copies the caller's list, prepares the shared image loader and its display options, and getView
 * then inflates or reuses a row, keeps its child views in a ViewHolder, and fills in the title and
 * teaser (both parsed as HTML) and a thumbnail loaded from a URL. getVideoId reads a row's "nid"
 * entry so that a caller can act on a tapped row.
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

public class AdapterYoutubeVideosList extends BaseAdapter {
	
	/**
	 * Keys that each item map is read by; the title and description entries must be present for
	 * every row that getView binds.
	 */
	private static final String YOUTUBE_VIDEO_ID = "nid";
	private static final String YOUTUBE_VIDEO_TITLE = "title";
	private static final String YOUTUBE_VIDEO_TEASER = "description";
	private static final String YOUTUBE_VIDEO_IMAGE = "image";
	private static final String YOUTUBE_VIDEOS_INDICATOR = "viewed";
	
	private Context context;
	private LayoutInflater inflater;
    public ArrayList<HashMap<String, String>> items;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    
    public AdapterYoutubeVideosList (Context context, ArrayList<HashMap<String, String>> items_array) {
		this.context = context;
		// The list itself is copied, so adding to or removing from the caller's list later does
		// not change the adapter. The maps inside are shared, and the public items field can still
		// be changed directly.
		this.items = new ArrayList<HashMap<String, String>>(items_array);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));		
		// The same placeholder picture is shown while an image loads, when loading fails and when
		// the URI is empty. Loaded images are cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ic_action_picture)	
				.showImageForEmptyUri(R.drawable.ic_action_picture)
				.showImageOnLoading(R.drawable.ic_action_picture)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
    /**
     * Keeps a row's child views so that a reused row skips findViewById; it is stored as the row's
     * tag.
     */
    private static class ViewHolder {    	    	
		public TextView titleTextView;
    	public ImageView imageView;
		public TextView teaserTextView;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position also serves as the id, so an id follows the position and not the video.
		return pos;
	}
	
	public String getVideoId(int pos) {
		return this.items.get(pos).get(YOUTUBE_VIDEO_ID).toString();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View listItem = convertView;
		
		// A null convertView means there is no row to reuse, so a new row is inflated with
		// attachToRoot false and the list attaches it itself.
		if ( listItem == null ) {
			listItem = inflater.inflate(R.layout.list_item_youtube_videos_list, parent, false);
			holder = new ViewHolder();
			holder.titleTextView = (TextView) listItem.findViewById(R.id.list_item_title);
			holder.teaserTextView  = (TextView) listItem.findViewById(R.id.list_item_teaser);
			holder.imageView = (ImageView) listItem.findViewById(R.id.list_item_image);
			listItem.setTag(holder);
		} else  {
			holder = (ViewHolder) listItem.getTag();
		}
		
		holder.titleTextView.setText(Html.fromHtml(items.get(position).get(YOUTUBE_VIDEO_TITLE).toString()));
		holder.teaserTextView.setText(Html.fromHtml(items.get(position).get(YOUTUBE_VIDEO_TEASER).toString()));
		
		// A row whose map has no image entry skips loading, and the ImageView keeps whatever it
		// already shows.
		if (items.get(position).get(YOUTUBE_VIDEO_IMAGE) != null) {
			imageLoader.displayImage(items.get(position).get(YOUTUBE_VIDEO_IMAGE).toString(), holder.imageView, options);
		}
				
		return listItem;
	 }
	
}
