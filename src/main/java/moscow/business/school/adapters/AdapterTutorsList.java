package moscow.business.school.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import moscow.business.school.R;

/**
 * Tutor list adapter with an A–Z fast-scroll index and a filter by name or by city.
 */
public class AdapterTutorsList extends BaseAdapter implements SectionIndexer, Filterable {

    private static final String TUTOR_NAME = "title";
    private static final String TUTOR_ID = "nid";
    private static final String TUTOR_TEASER = "teaser";
    private static final String TUTOR_IMAGE = "image";
    private static final String TUTOR_LOCATIONS = "locations";
    private static final String CONSTRAINT_CITY = "filter-city:";

    public ArrayList<HashMap<String, Object>> items;
    /**
     * Holds the unfiltered list; filtering always starts from it, while items holds the current
     * view.
     */
    public ArrayList<HashMap<String, Object>> itemsOriginal;
    public LayoutInflater lInflater;

    private Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private String cityId;
    private String[] sections;
    private TextView tv;
    private HashMap<String, Integer> azIndexer;

    public AdapterTutorsList(Context context, ArrayList<HashMap<String, Object>> tutors_array, 
            String cityId, TextView tv) {
        this.context = context;
        this.itemsOriginal = tutors_array;
        this.items = tutors_array;
        this.cityId = cityId;
        this.tv = tv;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_action_person)
                .showImageForEmptyUri(R.drawable.ic_action_person)
                .showImageOnLoading(R.drawable.ic_action_person)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        azIndexer = new HashMap<String, Integer>();
        int size = items.size();
        // Walking backwards means the last put for a letter comes from the smallest index, so each
        // letter maps to its first row; this assumes items are already sorted by title.
        for (int i = size - 1; i >= 0; i--) {
            // Every title must be non-empty, or substring(0, 1) throws.
            String element = items.get(i).get("title").toString();
            //We store the first letter of the word, and its index.
            //The Hashmap will replace the value for identical keys are putted in
            azIndexer.put(element.substring(0, 1), i);
        }

        //Stak all the keys into the list
        Set<String> keys = azIndexer.keySet();

        Iterator<String> it = keys.iterator();
        ArrayList<String> keyList = new ArrayList<String>();
        while (it.hasNext()) {
            String key = it.next();
            keyList.add(key);
        }

        //Sort the keyList using the Collections built-in method
        Collections.sort(keyList);

        //Creating a String array for the SectionIndexer and adding all the sections from the list
        //we create using the HashMap
        sections = new String[keyList.size()];
        // sections holds the distinct first letters sorted, so section i matches the i-th letter.
        keyList.toArray(sections);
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
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_tutors_list_2, parent, false);
            holder = new ViewHolder();
            holder.titleTextView = (TextView) view.findViewById(R.id.tutorsTutName);
            holder.teaserTextView = (TextView) view.findViewById(R.id.tutorsTutTiser);
            holder.imageView = (ImageView) view.findViewById(R.id.tutorsTutImage);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        holder.titleTextView.setText(Html.fromHtml(items.get(position).get(TUTOR_NAME).toString()));
        holder.teaserTextView.setText(Html.fromHtml(items.get(position).get(TUTOR_TEASER).toString()));
        ImageView im = holder.imageView;
        if (items.get(position).get(TUTOR_IMAGE) != null) {
            imageLoader.displayImage(items.get(position).get(TUTOR_IMAGE).toString(), im, options);
        } else {
            // A null URI cancels the recycled row's last load and shows the placeholder.
            imageLoader.displayImage(null, im, options);
        }

        return view;
    }
    
    
    @Override
    public int getPositionForSection(int section) {
        String letter = sections[section];
        // Throws if section is outside the sections array; an empty list has no sections at all.
        return azIndexer.get(letter);
    }

    @Override
    public int getSectionForPosition(int position) {
        //Iterate over the sections of the alphabet
        for (int i = sections.length - 1; i >= 0; i--) {
            //If the position of the item wanted if located after the position of the starting of the section
            //it means that the item is in that section ("First" : [0-5], "Second" : [6-10] etc)
            //Then we return it's "index" (which is used to retrieve the letter it begins with
            if (position >= azIndexer.get(sections[i])) {
                // Sections are scanned from the last, so the first one whose start is at or before
                // position is the row's section.
                return i; //Position found, returning    
            }
        }
        
        // Also returned when sections is empty.
        return 0;//Position not found, returning first section    
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                //Making it clean
                azIndexer = new HashMap<String, Integer>();
                // The filter result replaces items, and the letter index is rebuilt to match the
                // new list.
                items = (ArrayList<HashMap<String, Object>>) results.values;

                //This part is the same as in the constructor, we set the indexer
                int size = items.size();
                for (int i = size - 1; i >= 0; i--) {
                    String element = items.get(i).get("title").toString();
                    //We store the first letter of the word, and its index.
                    //The Hashmap will replace the value for identical keys are putted in
                    azIndexer.put(element.substring(0, 1), i);
                }

                //Stak all the keys into the list
                Set<String> keys = azIndexer.keySet();

                Iterator<String> it = keys.iterator();
                ArrayList<String> keyList = new ArrayList<String>();
                while (it.hasNext()) {
                    String key = it.next();
                    keyList.add(key);
                }

                //Sort the keyList using the Collections built-in method
                Collections.sort(keyList);

                //Creating a String array for the SectionIndexer and adding all the sections from the list
                //we create using the HashMap
                sections = new String[keyList.size()];
                keyList.toArray(sections);

                // tv is the empty-state label, shown only when the filter leaves no rows.
                if (size == 0) {
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
                // Must run after items and sections are replaced so the list redraws with the new
                // index.
                notifyDataSetChanged();
            }

            //Filters by title, or by city when the constraint starts with the city prefix
            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                ArrayList<HashMap<String, Object>> filteredResults = new ArrayList<HashMap<String, Object>>();

                // An empty constraint restores the full original list.
                if (constraint == null || constraint.length() <= 0) {
                    //No filter implemented we return all the list
                    results.values = itemsOriginal;
                    return results;
                }

                if (itemsOriginal == null || itemsOriginal.size() <= 0) {
                    results.values = filteredResults;
                    return results;
                }

                //We perform filtering operation
                for (int i = 0; i < itemsOriginal.size(); i++) {
                    // Constraints shorter than the prefix can't be city filters, so they match by
                    // title, ignoring case.
                    if (constraint.length() < CONSTRAINT_CITY.length()) {
                        if (itemsOriginal.get(i).get("title").toString().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredResults.add(itemsOriginal.get(i));
                        }
                    } else {
                        // A long constraint without the city prefix is still a case-insensitive
                        // title search.
                        if (!CONSTRAINT_CITY.equals(constraint.toString().substring(0, CONSTRAINT_CITY.length()))
                                && itemsOriginal.get(i).get("title").toString().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredResults.add(itemsOriginal.get(i));
                        } else if (CONSTRAINT_CITY.equals(constraint.toString().substring(0, CONSTRAINT_CITY.length()))
                                && itemsOriginal.get(i).containsKey("locations")) {
                            // For a city filter the text after "filter-city:" must equal one entry
                            // of the tutor's locations list; tutors without locations never match.
                            ArrayList<String> locationsList = (ArrayList<String>) itemsOriginal.get(i).get("locations");
                            if (locationsList.contains(constraint.toString().substring(CONSTRAINT_CITY.length(), constraint.length()))) {
                                filteredResults.add(itemsOriginal.get(i));
                            }
                        }
                    }
                }

                results.values = filteredResults;

                return results;
            }
        };
    }

    /**
     * Caches the views of one tutor row; stored as the row tag.
     */
    private static class ViewHolder {

        public ImageView imageView;
        public TextView titleTextView;
        public TextView teaserTextView;
    }
    
}
