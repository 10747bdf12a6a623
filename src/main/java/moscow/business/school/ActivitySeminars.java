/*
 * Shows seminar topics for one city in two tabs, each holding a two-level expandable list: one for
 * items of type "category" and one for items of type "branch". onCreate restores the saved city id
 * and starts LoadCategories with a URL built from it. The task parses the response off the main
 * thread into helper lists and the city arrays, and stores the city the server returns. On the
 * main thread it then copies the helpers into the adapter lists and rebuilds both adapters and
 * their click listeners; on the first success it also fills the city spinner. Choosing a city
 * saves it and starts a new load, and clicking a leaf item opens ActivitySeminarsList with the
 * chosen tid, the city id and the titles.
 */
package moscow.business.school;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity whose whole screen state is refreshed by LoadCategories; the fields below are shared
 * between the UI thread and that task.
 */
public class ActivitySeminars extends BaseActivity
{
	public String tag="Seminars";

	ExpandableListView elvCategory;
	ExpandableListView elvBranch;
	SimpleExpandableListAdapter categoryAdapter;
	SimpleExpandableListAdapter branchAdapter;
	/**
	 * Overlay inside the first tab that holds a progress background and a retry view; it is shown
	 * while a load runs.
	 */
	LinearLayout loadLayout1;
	/**
	 * Same overlay for the second tab, looked up inside that tab so the two share one layout id.
	 */
	LinearLayout loadLayout2;
	
	// Сохраняем названия городов в массив, для заполнения спиннера:
	String[] cityNames;
	/**
	 * Parallel to cityNames: spinner position i stands for the city whose id is cityIds.get(i).
	 */
	ArrayList<String> cityIds; // Создаем массив id городов
	/**
	 * Read from preferences before the first request, then replaced by the server's location_tid
	 * after each successful parse.
	 */
	String currentCity; // Переменная для хранения id города, выбранного в спиннере
	String currentCityTitle;
	Spinner spinner;
	TabHost tabHost;
	LinearLayout seminarsTab1;
	LinearLayout seminarsTab2;
	TextView noSeminarsText1;
	TextView noSeminarsText2;
	/**
	 * Message shown in both tabs when a list has no groups; it falls back to a string resource
	 * when the server sends none.
	 */
	String noSeminarsString;
	
	// Переменные, связанные с сохранением выбора города
    SharedPreferences sPref;
	
	// Дополнительные переменные
	String LOCATIONS="locations";
	/**
	 * JSON keys of the response and map keys used by the adapters; the group maps and child maps
	 * use the same key names as the JSON.
	 */
	String CATEGORIES="categories";
	String EMPTY_MESSAGE="empty_message";
	String COUNT="seminars_count";
	String IMAGE="image";
	String TID="tid";
	String TITLE="title";
	String TYPE="type";
	String WEIGHT="weight";
	String CHILDREN="children";
	/**
	 * Preference key under which saveCity and loadCity keep the city id.
	 */
	String SAVED_CITY="current_city"; // Здесь храним идентификатор города
	String PARAMS="params";
	String LOCATION_TID="location_tid";
	String LOCATION_TITLE="location_title";
	String LOCATION_TITLE_WHERE="location_title_where";
	
	ImageView refresher;

	/**
	 * True until the first successful onPostExecute; it hides the lists on the first load and
	 * makes the spinner set-up run only once.
	 */
	boolean firstLoading=true;
	
	/**
	 * Groups shown by the category adapter; index i here matches child list i in
	 * categoryChildData.
	 */
	ArrayList<Map<String, String>> categoryGroupData=new ArrayList<Map<String, String>>();
	ArrayList<Map<String, String>> branchGroupData=new ArrayList<Map<String, String>>();
	/**
	 * The Helper lists are filled by doInBackground and copied into the adapter lists only in
	 * onPostExecute, so adapters never see a half-built list.
	 */
	ArrayList<Map<String, String>> categoryGroupDataHelper=new ArrayList<Map<String, String>>();
	ArrayList<Map<String, String>> branchGroupDataHelper=new ArrayList<Map<String, String>>();

	ArrayList<ArrayList<Map<String, String>>> categoryChildData=new ArrayList<ArrayList<Map<String, String>>>();
	ArrayList<ArrayList<Map<String, String>>> branchChildData=new ArrayList<ArrayList<Map<String, String>>>();
	ArrayList<ArrayList<Map<String, String>>> categoryChildDataHelper=new ArrayList<ArrayList<Map<String, String>>>();
	ArrayList<ArrayList<Map<String, String>>> branchChildDataHelper=new ArrayList<ArrayList<Map<String, String>>>();
	
	/**
	 * Scratch map reused for every group and child map built during parsing.
	 */
	Map<String, String> m;
	/**
	 * Child list under construction for the current category group; a new list is made for each
	 * group.
	 */
	ArrayList<Map<String, String>> categoryChildDataItem;
	ArrayList<Map<String, String>> branchChildDataItem;
	
	  /**
	   * Singleton loader that fetches group icons; it is initialised in onCreate before any
	   * adapter asks for an image.
	   */
	  private ImageLoader imageLoader;
	  private DisplayImageOptions options;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	     super.onCreate(savedInstanceState);
	    // Requests a 32-bit window format for the images drawn on this screen.
	    getWindow().setFormat(PixelFormat.RGBA_8888);
	    
	    
	    imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	    imageLoader.init(ImageLoaderConfiguration.createDefault(this));
	      // Shows the same picture icon while loading, on failure and for an empty URI, and caches
	      // images in memory and on disk.
	      options = new DisplayImageOptions.Builder()
	        .showImageOnFail(R.drawable.ic_action_picture)
	        .showImageForEmptyUri(R.drawable.ic_action_picture)
	        .showImageOnLoading(R.drawable.ic_action_picture)
	        .cacheInMemory(true)
	        .cacheOnDisk(true)
	        .build();
	    

		setContentView(R.layout.activity_seminars);
		
		refresher=(ImageView)findViewById(R.id.button_refresh);
		spinner=(Spinner)findViewById(R.id.seminars_spinner_1);
		elvCategory=(ExpandableListView)findViewById(R.id.seminars_elv_1);
		elvBranch=(ExpandableListView)findViewById(R.id.seminars_elv_2);
		seminarsTab1=(LinearLayout)findViewById(R.id.seminars_tab_1);
		seminarsTab2=(LinearLayout)findViewById(R.id.seminars_tab_2);
		
		tabHost=(TabHost)findViewById(android.R.id.tabhost);
		// Each tab has its own load_layout, so it is looked up inside the tab view rather than in
		// the activity.
		loadLayout1=(LinearLayout)seminarsTab1.findViewById(R.id.load_layout);
		loadLayout2=(LinearLayout)seminarsTab2.findViewById(R.id.load_layout);
		// updaterWrapper comes from BaseActivity; onResume and a successful load decide its
		// visibility from loadReminder.
		updaterWrapper=(LinearLayout)findViewById(R.id.updater_wrapper);
		noSeminarsText1=(TextView)findViewById(R.id.no_seminars_text_1);
		noSeminarsText2=(TextView)findViewById(R.id.no_seminars_text_2);
		
		((TextView)findViewById(R.id.activity_title)).setText(R.string.activity_seminars_title);
		
		LayoutInflater ltInflater = getLayoutInflater();
		// TabHost found by id needs setup() before addTab is called.
		tabHost.setup();
		// The first tab shows the category list (seminars_tab_1) and the second tab shows the
		// branch list (seminars_tab_2), each with a custom inflated indicator.
		TabHost.TabSpec tabSpec=tabHost.newTabSpec("tag1");
		View tab1=ltInflater.inflate(R.layout.tab_item_seminars_categories, null);
		tabSpec.setIndicator(tab1);
		tabSpec.setContent(R.id.seminars_tab_1);
		tabHost.addTab(tabSpec);
		tabSpec=tabHost.newTabSpec("tag2");
		View tab2=ltInflater.inflate(R.layout.tab_item_seminars_branches, null);
		tabSpec.setIndicator(tab2);
		tabSpec.setContent(R.id.seminars_tab_2);
		tabHost.addTab(tabSpec);
		
		// Установление размеров индикаторов (по правому краю):
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Puts the expand indicator at the right edge: at density 2.0, 30*2+0.5 = 60.5 truncates
		// to 60 px, so on a 1080 px wide screen it spans 1020 to 1080. Only the category list is
		// set this way.
		elvCategory.setIndicatorBounds(
				dm.widthPixels - ((int) (30 * getResources().getDisplayMetrics().density + 0.5f)), 
				dm.widthPixels); // 30dp - размер отступа
		
		
		// Must run before the URL is built so that the first request carries the saved city id.
		loadCity();
		
		// Загрузка городов и категорий
		LoadCategories lc=new LoadCategories();
		// The URL template from resources is formatted with the city id as its single argument.
		lc.execute(new String[]{String.format(getApplicationContext().getString(R.string.seminars_categories_list_url), currentCity)});
	}
	
	/**
	 * Click handler for the refresh button; it takes the clicked View as its only argument.
	 */
	public void refresh(View v)
	{
		// Показать сообщение об обновлении приложения:
		saveReminder("show");
		
		 // Перезагрузить данные:
			LoadCategories lc=new LoadCategories();
			lc.execute(new String[]{String.format(getApplicationContext().getString(R.string.seminars_categories_list_url), currentCity)});
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	} 

	/**
	 * Writes currentCity under SAVED_CITY in this activity's private preferences; commit writes
	 * synchronously.
	 */
	void saveCity()
	{
	    sPref = getPreferences(MODE_PRIVATE);
	    SharedPreferences.Editor ed = sPref.edit();
	    ed.putString(SAVED_CITY, currentCity);
	    ed.commit();
	}
	
	/**
	 * Reads the saved city id back, defaulting to an empty string when nothing has been stored.
	 */
	void loadCity()
	{
	    sPref = getPreferences(MODE_PRIVATE);
	    currentCity = sPref.getString(SAVED_CITY, "");
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();

		// Проверка наличия полученной информации менять виджет обновления приложения или нет:
		if(loadReminder().equals("hide"))
		{
			updaterWrapper.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Loads the city and topic data from params[0]; the result is true only when the whole
	 * response parsed.
	 */
	class LoadCategories extends AsyncTask<String, Boolean, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			// Locks the refresh button, spinner and both tabs during a load. On failure only the
			// refresher is unlocked again; the spinner and tabs wait for a later success.
			refresher.setEnabled(false);
			spinner.setEnabled(false);
			loadLayout1.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
			loadLayout1.findViewById(R.id.try_reload).setVisibility(View.GONE);
			loadLayout2.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
			loadLayout2.findViewById(R.id.try_reload).setVisibility(View.GONE);
			loadLayout1.setVisibility(View.VISIBLE);
			loadLayout2.setVisibility(View.VISIBLE);
			tabHost.getTabWidget().getChildTabViewAt(0).setEnabled(false);
			tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(false);
			
			// On later loads the old lists stay visible under the overlay; they are hidden only
			// before the very first data arrives.
			if(firstLoading)
			{
				elvCategory.setVisibility(View.GONE);
				elvBranch.setVisibility(View.GONE);
			}
			
			// Helpers are cleared on the UI thread before doInBackground appends to them, so a
			// failed earlier load leaves nothing behind.
			categoryGroupDataHelper.clear();
			branchGroupDataHelper.clear();
			categoryChildDataHelper.clear();
			branchChildDataHelper.clear();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			JSONObject mainJson;
			
			try
			{
				// Parses the string returned by Functions.getApiJsonString for the URL. Any
				// missing key or malformed value throws and ends in the catch below.
				mainJson=new JSONObject(Functions.getApiJsonString(ActivitySeminars.this, params[0]));
				JSONArray jscitiesarray=new JSONArray(mainJson.getString(LOCATIONS));
				
				// The nested "api" object is handed to initApiParams before any other field is
				// read.
				initApiParams(mainJson.getJSONObject("api"));
				
				// Проходимся в цикле по городам
				cityIds=new ArrayList<String>();
				cityNames=new String[jscitiesarray.length()];
				
				for(int i=0; i<jscitiesarray.length(); i++)
				{
					JSONObject jsobj=jscitiesarray.getJSONObject(i);					
					cityIds.add(jsobj.getString(TID));
					cityNames[i]=jsobj.getString(TITLE);
				}
				
				// The params object names the city the response is for; it replaces currentCity
				// and is saved so that the next launch asks for it.
				JSONObject paramsjsobj=new JSONObject(mainJson.getString(PARAMS));
				currentCity=paramsjsobj.getString(LOCATION_TID);
				currentCityTitle=paramsjsobj.getString(LOCATION_TITLE);
				
				// Сохраняем выбор города:
				saveCity();
				
				
				// optString yields an empty string when the key is absent; onPostExecute then
				// swaps in the default resource text.
				noSeminarsString=mainJson.optString(EMPTY_MESSAGE);
				
				// Each element is routed by its "type": "branch" goes to the branch lists and
				// "category" to the category lists. Any other type is skipped, so neither list
				// gains a group for it.
				JSONArray jscategoriesarray=new JSONArray(mainJson.getString(CATEGORIES));
				// Проходимся в цикле по всем категориям и направлениям
				for(int i=0; i<jscategoriesarray.length(); i++)
				{
					JSONObject jsobj=jscategoriesarray.getJSONObject(i);
					String catType=jsobj.getString(TYPE);
					if(catType.equals("branch"))
					{
						m=new HashMap<String, String>();
						m.put(COUNT, jsobj.getString(COUNT));
						m.put(IMAGE, jsobj.getString(IMAGE));
						m.put(TID, jsobj.getString(TID));
						m.put(TITLE, jsobj.getString(TITLE));
						m.put(WEIGHT, jsobj.getString(WEIGHT));					
						branchGroupDataHelper.add(m);
						
						// Заполняем подкатегории
						branchChildDataItem=new ArrayList<Map<String, String>>();
						JSONArray jschildrenarray=new JSONArray(jsobj.getString(CHILDREN));
						
						// Если подкатегории есть, добавляем фейковую подкатегорию:
						if(jschildrenarray.length()!=0)
						{
							// Сначала - фейковая подкатегория, затем - реальные подкатегории
							m=new HashMap<String, String>();
							m.put(COUNT, jsobj.getString(COUNT));
							m.put(TID, jsobj.getString(TID));
							m.put(TITLE, getString(R.string.activity_seminars_all_title));
							// Weight is left empty for the synthetic "all" entry; the real
							// children take theirs from the JSON.
							m.put(WEIGHT, "");
							branchChildDataItem.add(m);
							
							for(int j=0; j<jschildrenarray.length(); j++)
							{
								JSONObject jsobjsub=jschildrenarray.getJSONObject(j);	
								
								m=new HashMap<String, String>();
								m.put(COUNT, jsobjsub.getString(COUNT));
								m.put(TID, jsobjsub.getString(TID));
								m.put(TITLE, jsobjsub.getString(TITLE));
								m.put(WEIGHT, jsobjsub.getString(WEIGHT));					
								branchChildDataItem.add(m);
							}
						}
						// The list is added here even when it is empty; an empty list later drives
						// the clear arrow and the direct group click.
						branchChildDataHelper.add(branchChildDataItem);
					}
					else if(catType.equals("category"))
					{
						m=new HashMap<String, String>();
						m.put(COUNT, jsobj.getString(COUNT));
						m.put(IMAGE, jsobj.getString(IMAGE));
						m.put(TID, jsobj.getString(TID));
						m.put(TITLE, jsobj.getString(TITLE));
						m.put(WEIGHT, jsobj.getString(WEIGHT));					
						categoryGroupDataHelper.add(m);
						
						// Заполняем подкатегории
						categoryChildDataItem=new ArrayList<Map<String, String>>();
						JSONArray jschildrenarray=new JSONArray(jsobj.getString(CHILDREN));
						
						// Если подкатегории есть, добавляем фейковую подкатегорию:
						if(jschildrenarray.length()!=0)
						{
							// Сначала - фейковая подкатегория, затем - реальные подкатегории
							m=new HashMap<String, String>();
							m.put(COUNT, jsobj.getString(COUNT));
							m.put(TID, jsobj.getString(TID));
							m.put(TITLE, getString(R.string.activity_seminars_all_title));
							m.put(WEIGHT, "");
							categoryChildDataItem.add(m);
							
							for(int j=0; j<jschildrenarray.length(); j++)
							{
								JSONObject jsobjsub=jschildrenarray.getJSONObject(j);	
								
								m=new HashMap<String, String>();
								m.put(COUNT, jsobjsub.getString(COUNT));
								m.put(TID, jsobjsub.getString(TID));
								m.put(TITLE, jsobjsub.getString(TITLE));
								m.put(WEIGHT, jsobjsub.getString(WEIGHT));					
								categoryChildDataItem.add(m);
							}
						}
						categoryChildDataHelper.add(categoryChildDataItem);
					}
				}
			}
			catch(Exception je)
			{
				Log.e("Exception", "\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438 JSON: " + je.getMessage() + ". \u041a\u043b\u0430\u0441\u0441: ActivitySeminars, \u043f\u043e\u0434\u043a\u043b\u0430\u0441\u0441: LoadCategories, \u043c\u0435\u0442\u043e\u0434: doInBackground. \u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u043c\u044b\u0445 \u043a\u043e\u043d\u0441\u0442\u0430\u043d\u0442 \u043c\u043e\u0436\u043d\u043e \u043d\u0430\u0439\u0442\u0438 \u0432 \u043a\u043b\u0430\u0441\u0441\u0435 ActivitySeminars.");
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			
			// Failure path: the spinner is swapped for the retry view in both tabs and only the
			// refresh button works again.
			if(!result)
			{
				refresher.setEnabled(true);
				loadLayout1.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
				loadLayout1.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
				loadLayout2.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
				loadLayout2.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);
			}
			else
			{
			      // A screen view named by trackerString is sent only after a successful load.
			      Tracker t = ((MBSApplication) ActivitySeminars.this.getApplication()).getTracker();
			      t.setScreenName(trackerString);
			      t.send(new HitBuilders.ScreenViewBuilder().build());
				
			      // The spinner adapter and its listener are attached only on the first success;
			      // later loads leave the spinner as it is.
			      if(firstLoading)
			      {
			    	  ArrayAdapter<String> adapter=new ArrayAdapter<String>(ActivitySeminars.this, android.R.layout.simple_spinner_item, cityNames);
			    	  adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    	  spinner.setAdapter(adapter);
			    	  // Selects the position of currentCity in cityIds, so the spinner shows the
			    	  // city the server answered for.
			    	  spinner.setSelection(cityIds.indexOf(currentCity), true);
			    	  spinner.setPrompt(getString(R.string.activity_seminars_spinner_title));
			    	  
			    		((TextView)spinner.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			    		((TextView)spinner.getChildAt(0)).setTextColor(Color.parseColor("#8e31cd"));
		    			  ((TextView)spinner.getChildAt(0)).setEllipsize(TextUtils.TruncateAt.END);
		    		  
			    		  spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			    		  {
			    		    // The styling is applied again because the selected view is rebuilt on
			    		    // selection. The chosen city is then saved and a new load starts with
			    		    // its id.
			    		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			    		    {
			    		    	  ((TextView)spinner.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			    		    	  ((TextView)spinner.getChildAt(0)).setTextColor(Color.parseColor("#8e31cd"));
			    		    	  ((TextView)spinner.getChildAt(0)).setEllipsize(TextUtils.TruncateAt.END);
			    		    	  
			    		    	currentCity=cityIds.get(position);
			    		    	currentCityTitle=cityNames[position];
			    		    	
			    		    	// Сохраняем выбор города:
			    		    	saveCity();
			    		    	
								// Стартуем загрузку категорий
								LoadCategories lc=new LoadCategories();
								lc.execute(new String[]{String.format(getApplicationContext().getString(R.string.seminars_categories_list_url), currentCity)});
			    		      
			    		    }

			    		    public void onNothingSelected(AdapterView<?> arg) {
			    		    }
			    		  });
			    		  firstLoading=false;
			      }
			  	  
			  	  // Falls back to the resource text when the server sent no empty message or an
			  	  // empty one.
			  	  if(noSeminarsString.equals("")) noSeminarsString=getResources().getString(R.string.activity_seminars_empty);
			  	  noSeminarsText1.setText(noSeminarsString);
			  	  noSeminarsText2.setText(noSeminarsString);
			        
				elvCategory=(ExpandableListView)findViewById(R.id.seminars_elv_1);
				categoryGroupData.clear();
				categoryChildData.clear();

				// Перезапись исходного массива данных новым
				for(int i=0; i<categoryGroupDataHelper.size(); i++)
					categoryGroupData.add(categoryGroupDataHelper.get(i));
				for(int i=0; i<categoryChildDataHelper.size(); i++)
					categoryChildData.add(categoryChildDataHelper.get(i));
				
				// Если категорий не найдено, выводим сообщение, если найдено - не выводим:
				if(categoryGroupData.isEmpty())
				{
					noSeminarsText1.setVisibility(View.VISIBLE);
					elvCategory.setVisibility(View.GONE);
				}
				else
				{
					noSeminarsText1.setVisibility(View.GONE);
					elvCategory.setVisibility(View.VISIBLE);
				}
				
				
				// Создание адаптера для расширяющегося списка категорий
				categoryAdapter=new SimpleExpandableListAdapter(
					ActivitySeminars.this,
					categoryGroupData,
					0,
					null,
					new int[0],
					categoryChildData,
					0,
					null,
					new int[0])
				{
					@Override
					public View getGroupView(int groupPosition, boolean isExpanded, View convertView, 
							ViewGroup parent) 
					{
						// The superclass reuses convertView or calls the overridden newGroupView,
						// so v always has the list_item_seminars layout.
						View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
						
						((TextView) v.findViewById(R.id.textView1)).setText(
								Html.fromHtml(((Map) getGroup(groupPosition)).get(TITLE) + "&nbsp;" + "(" + ((Map) getGroup(groupPosition)).get(COUNT) + ")"));
					
						ImageView tImage=((ImageView) v.findViewById(R.id.imageView1));
						// Loads the group's image URL asynchronously into the row with the shared
						// options.
						imageLoader.displayImage(
								((Map) getGroup(groupPosition))
								.get(IMAGE)
								.toString(), tImage, options);
						
						// Установка стрелочек
						if(categoryChildData.get(groupPosition).isEmpty())
						{
							((ImageView) v.findViewById(R.id.imageView2)).setImageResource(R.drawable.exp_list_item_clear);
						}
						else
						{
							if(isExpanded)
							{
								((ImageView) v.findViewById(R.id.imageView2)).setImageResource(R.drawable.arrow_close);
							}
							else
							{
								((ImageView) v.findViewById(R.id.imageView2)).setImageResource(R.drawable.arrow_open);
							}
						}
						return v;
					}
					
					@Override 
					public View newGroupView(boolean isExpanded, ViewGroup parent) 
					{
						// Inflated without a parent; the adapter attaches the row itself.
						return ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_seminars, null, false);
					}
					
					@Override
					  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, 
					                ViewGroup parent) 
					{
						// The child row uses list_item_seminars_2 and shows title and count, with
						// the same HTML handling as the group rows.
						View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
						
						((TextView) v.findViewById(R.id.textView1)).setText(
								Html.fromHtml(
										((Map) getChild(groupPosition, childPosition)).get(TITLE) + "&nbsp;"
										+ "(" + ((Map) getChild(groupPosition, childPosition)).get(COUNT) + ")"));
					    
						return v;
					  }
					
					@Override 
					public View newChildView(boolean isLastChild, ViewGroup parent) 
					{
						return ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_seminars_2, null, false);
					}
				};					
				elvCategory.setAdapter(categoryAdapter);
				
				
				// Теперь сохраняем данные для расширяющегося списка направлений
				elvBranch=(ExpandableListView)findViewById(R.id.seminars_elv_2);
				// Same copy-then-build sequence as for categories, applied to the branch lists.
				branchGroupData.clear();
				branchChildData.clear();
				
				// Перезапись исходного массива данных новым
				for(int i=0; i<branchGroupDataHelper.size(); i++)
					branchGroupData.add(branchGroupDataHelper.get(i));
				for(int i=0; i<branchChildDataHelper.size(); i++)
					branchChildData.add(branchChildDataHelper.get(i));
				
				// Если направлений не найдено, выводим сообщение, если найдено - не выводим:
				if(branchGroupData.isEmpty())
				{
					noSeminarsText2.setVisibility(View.VISIBLE);
					elvBranch.setVisibility(View.GONE);
				}
				else
				{
					noSeminarsText2.setVisibility(View.GONE);
					elvBranch.setVisibility(View.VISIBLE);
				}
					
				// Создание адаптера для расширяющегося списка направлений
				branchAdapter=new SimpleExpandableListAdapter(
					ActivitySeminars.this,
					branchGroupData,   
					0, 
					null, 
					new int[]{},
					branchChildData,   
					0, 
					null, 
					new int[]{}
				)	
					{
						@Override
						public View getGroupView(int groupPosition, boolean isExpanded, View convertView, 
								ViewGroup parent) 
						{
							// Unlike the category list, branch titles are shown as plain text with
							// an ordinary space before the count.
							View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
							
							((TextView) v.findViewById(R.id.textView1)).setText(
									((Map) getGroup(groupPosition)).get(TITLE) + " (" + ((Map) getGroup(groupPosition)).get(COUNT) + ")");
							
							ImageView tImage=((ImageView) v.findViewById(R.id.imageView1));

							ImageLoader imageLoader = ImageLoader.getInstance();
							imageLoader.init(ImageLoaderConfiguration.createDefault(ActivitySeminars.this));
							imageLoader.displayImage(
									((Map) getGroup(groupPosition))
									.get(IMAGE)
									.toString(), tImage, options);

							// Установка стрелочек
							if(branchChildData.get(groupPosition).isEmpty())
							{
								((ImageView) v.findViewById(R.id.imageView2)).setImageResource(
									R.drawable.exp_list_item_clear);
							}
							else
							{
								if(isExpanded)
								{
									((ImageView) v.findViewById(R.id.imageView2)).setImageResource(
										R.drawable.arrow_close);
								}
								else
								{
									((ImageView) v.findViewById(R.id.imageView2)).setImageResource(
										R.drawable.arrow_open);
								}
							}
							
							return v;
						}
						
					  @Override 
						  public View newGroupView(boolean isExpanded, ViewGroup parent) 
					  {
						    // inflate a new view
						    return ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
						        R.layout.list_item_seminars, null, false);
						  }
					  
					@Override
					  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, 
					                ViewGroup parent) 
					{
						View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
						
						((TextView) v.findViewById(R.id.textView1)).setText(
								((Map) getChild(groupPosition, childPosition)).get(TITLE) + " (" + ((Map) getChild(groupPosition, childPosition)).get(COUNT) + ")");
						
						return v;
					  }

					@Override 
					public View newChildView(boolean isLastChild, ViewGroup parent) 
					{
						return ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.list_item_seminars_2, null, false);
					}
				};
	
				elvBranch.setAdapter(branchAdapter);
				

					
				// Список категорий
					elvCategory.setOnGroupClickListener(
					new ExpandableListView.OnGroupClickListener()
					{
						// Opens the seminar list only for a group without children. Returning
						// false lets the list handle the click, so groups with children expand or
						// collapse.
						public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) 
						{
							if(categoryAdapter.getChildrenCount(groupPosition)==0)
							{
								Intent intent = new Intent(ActivitySeminars.this, ActivitySeminarsList.class);
								intent.putExtra("category_tid", categoryGroupData.get(groupPosition).get(TID));
								intent.putExtra("location_tid", currentCity);
								intent.putExtra("category_title", categoryGroupData.get(groupPosition).get(TITLE));
								intent.putExtra("city_title", currentCityTitle);
								startActivity(intent);
							}
			                return false;
						}
				});
					
				elvCategory.setOnChildClickListener(
					new ExpandableListView.OnChildClickListener() 
					{
						// For a child, the child's tid and title are sent with the parent's title.
						// For the synthetic "all" child, the tid is the parent's own.
						public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, 
								int childPosition, long id) 
						{		
							Intent intent = new Intent(ActivitySeminars.this, ActivitySeminarsList.class);
							intent.putExtra("category_tid", categoryChildData.get(groupPosition).get(childPosition).get(TID));
							intent.putExtra("location_tid", currentCity);
							intent.putExtra("category_title", categoryGroupData.get(groupPosition).get(TITLE));
							intent.putExtra("category_subtitle", categoryChildData.get(groupPosition).get(childPosition).get(TITLE));
							intent.putExtra("city_title", currentCityTitle);
							startActivity(intent);
		                // Returning false leaves the click unconsumed by this listener.
		                return false;
		            }
					});
	
					
				// Список направлений
					elvBranch.setOnGroupClickListener(
					new ExpandableListView.OnGroupClickListener()
					{
						// Branch groups follow the same rule: a childless group opens directly and
						// any other group toggles.
						public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) 
						{
							if(branchAdapter.getChildrenCount(groupPosition)==0)
							{
								Intent intent = new Intent(ActivitySeminars.this, ActivitySeminarsList.class);
								intent.putExtra("category_tid", branchGroupData.get(groupPosition).get(TID));
								intent.putExtra("location_tid", currentCity);
								intent.putExtra("category_title", branchGroupData.get(groupPosition).get(TITLE));
								intent.putExtra("city_title", currentCityTitle);
								startActivity(intent);
							}
			                return false;
						}
				});
					
				elvBranch.setOnChildClickListener(
					new ExpandableListView.OnChildClickListener() 
					{
						public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, 
								int childPosition, long id) 
						{		
							Intent intent = new Intent(ActivitySeminars.this, ActivitySeminarsList.class);
							// The branch item's id is sent under the same "category_tid" key that
							// category items use.
							intent.putExtra("category_tid", branchChildData.get(groupPosition).get(childPosition).get(TID));
							intent.putExtra("location_tid", currentCity);
							intent.putExtra("category_title", branchGroupData.get(groupPosition).get(TITLE));
							intent.putExtra("category_subtitle", branchChildData.get(groupPosition).get(childPosition).get(TITLE));
							intent.putExtra("city_title", currentCityTitle);
							startActivity(intent);
		                return false;
		            }
					});
					
				// Проверка наличия полученной информации менять виджет обновления приложения или нет:
					if(loadReminder().equals("show")&&!checkApiVersion())
					{
						updaterWrapper.setVisibility(View.VISIBLE);
					}

				// Ends the loading state begun in onPreExecute: the controls are re-enabled, both
				// overlays are hidden and both lists are made visible.
				refresher.setEnabled(true);
				spinner.setEnabled(true);
				tabHost.getTabWidget().getChildTabViewAt(0).setEnabled(true);
				tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(true);
				loadLayout1.setVisibility(View.GONE);
				loadLayout2.setVisibility(View.GONE);
				
				elvCategory.setVisibility(View.VISIBLE);
				elvBranch.setVisibility(View.VISIBLE);
			}
		}
	}
	}
