/*
 * Shows a month calendar of events for a chosen city and lets the user add that city's calendar to
 * a Google account. LoadEvents fetches a JSON document for the saved city id and fills the city
 * lists, eventsJsonObject and subscribeCalendarId; onPostExecute then draws today's month with
 * fillNewMonth. fillNewMonth builds a 6×7 grid and tags each cell with a yyyy.MM.dd key. It passes
 * in-month cells to calendarItemFill, which styles each cell and swaps its tag for that day's
 * events JSON; fillEventsContainer lists those events when the cell is selected. The sync button
 * gets a calendar OAuth token from AccountManager, and a worker thread then POSTs the calendar id
 * in sendMessage.
 */
package moscow.business.school;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEvents extends BaseActivity {

    /**
     * Display options for the per-day background images, built once in onCreate: a stub image
     * while loading, plus memory and disc caching.
     */
    private DisplayImageOptions options;
    /**
     * Keys read from the events JSON. EVENTS_SAVED_CITY is the exception: it is the preferences
     * key under which the chosen city id is stored.
     */
    private static final String LOCATIONS = "locations";
    private static final String PARAMS = "params";
    private static final String EVENTS = "events";
    private static final String SUBSCRIBE_CALENDAR_ID = "subscribe_calendar_id";
    private static final String DATE = "date";
    private static final String TITLE = "title";
    private static final String NID = "nid";
    private static final String LOCATION_TID = "location_tid";
    private static final String LOCATION_TITLE = "location_title";
    private static final String BACKGROUND_COLOR = "background_color";
    private static final String SELECT_BACKGROUND_COLOR = "select_background_color";
    private static final String NUMBER_COLOR = "number_color";
    private static final String SELECT_NUMBER_COLOR = "select_number_color";
    private static final String BACKGROUND_IMAGE = "background_image";
    private static final String EVENTS_COUNT = "events_count";
    private static final String TID = "tid";
    private static final String EVENTS_SAVED_CITY = "events_saved_city";

    /**
     * Ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_ACCOUNTS = 1;
    private static final int DIALOG_INSTRUCTIONS = 2;

    /**
     * Maps yyyy.MM.dd date keys to per-day JSON strings. fillNewMonth looks up each in-month
     * cell's tag here, so this must be set by a successful load before any grid is drawn.
     */
    private JSONObject eventsJsonObject;
    /**
     * Parallel to cityIds: index i in both refers to the same location, and the spinner position
     * indexes both.
     */
    private String[] cityNames;
    private ArrayList<String> cityIds;
    /**
     * Each entry is a single-key map from a date key to that day's JSON string, filled in
     * doInBackground.
     */
    private ArrayList<HashMap<String,String>> eventsArray = new ArrayList<HashMap<String,String>>();

    /**
     * Indexed by Calendar.MONTH, so index 0 is the first month of the year.
     */
    private String[] monthNames = {"Январь","Февраль","Март","Апрель","Май","Июнь","Июль","Август","Сентябрь","Октябрь","Ноябрь","Декабрь"};

    /**
     * The today* values are fixed in onCreate. currentMonth and currentYear are the month on
     * screen, which the arrow buttons move.
     */
    private int todayCurrentDay;
    private int todayCurrentMonth;
    private int todayCurrentYear;
    private int currentMonth;
    private int currentYear;

    /**
     * Location id substituted into events_url. It is "" when no city has been saved, and each
     * successful load replaces it with the server's params.location_tid.
     */
    private String currentCity;
    private String currentCityTitle;
    /**
     * Same format as the cell tags, so an equality test marks today. For example, MONTH 2 and day
     * 5 of year Y give "Y.03.05".
     */
    private String todayDateString;

    private Spinner spinner;
    private LinearLayout calendarContainerLL;
    private LinearLayout eventsContainerLL;
    private ScrollView eventsSV;
    private Button calendarSyncButton;

    private ImageView prevMonthButton;
    private ImageView nextMonthButton;
    private ImageView refreshButton;
    private TextView monthName;

    /**
     * The cell currently drawn as selected. The click handler deselects it before recording the
     * new one, so clicks leave at most one selected cell.
     */
    private View prevSelectedCalendarItem = null;
    /**
     * The spinner adapter and listener are installed only on the first successful load. Later
     * loads from the spinner or refresh keep them.
     */
    private boolean firstLoading = true;
    /**
     * Read from params.subscribe_calendar_id. Null, "null" or "" keeps the sync button hidden.
     */
    private String subscribeCalendarId = null;

    /**
     * token is written by OnTokenAcquired before the sendMessage thread starts, and that thread
     * reads it for the Authorization header.
     */
    private AccountManager am;
    private String token;
    private SharedPreferences sPref;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // loadingLayout and updaterWrapper, assigned below, are inherited from BaseActivity.
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.activity_events);


        loadingLayout = (LinearLayout)findViewById(R.id.load_layout);
        eventsSV = (ScrollView)findViewById(R.id.events_scrollview);
        calendarContainerLL = (LinearLayout)findViewById(R.id.calendar_wrapper);
        eventsContainerLL = (LinearLayout)findViewById(R.id.events_list_container);
        monthName = (TextView)findViewById(R.id.month_name);
        prevMonthButton = (ImageView)findViewById(R.id.button_month_prev);
        nextMonthButton = (ImageView)findViewById(R.id.button_month_next);
        refreshButton = (ImageView)findViewById(R.id.button_refresh);
        spinner = (Spinner)findViewById(R.id.city_spinner);
        calendarSyncButton = (Button)findViewById(R.id.calendar_subscribe_button);
        updaterWrapper = (LinearLayout)findViewById(R.id.updater_wrapper);

        TextView activityTitle = (TextView)findViewById(R.id.activity_title);
        activityTitle.setText(getString(R.string.activity_events_title));

        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.clear_image)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        am = AccountManager.get(this);

        // The displayed month and today's date come from the same Calendar reading, so the first
        // grid shows today's month.
        Calendar c = Calendar.getInstance();
        currentMonth = c.get(Calendar.MONTH);
        currentYear = c.get(Calendar.YEAR);
        todayCurrentDay = c.get(Calendar.DAY_OF_MONTH);
        todayCurrentMonth = c.get(Calendar.MONTH);
        todayCurrentYear = c.get(Calendar.YEAR);

        // Month is zero-based in Calendar, hence the +1 before padding to two digits.
        todayDateString = todayCurrentYear+"."+zeroAdder(todayCurrentMonth+1)+"."+zeroAdder(todayCurrentDay);

        monthName.setText(monthNames[currentMonth]+" "+currentYear);

        prevMonthButton.setOnClickListener(prevMonthButtonListner);
        nextMonthButton.setOnClickListener(nextMonthButtonListner);

        // loadCity must run before the check, because currentCity stays null until it does.
        loadCity();
        if(currentCity.equals("")) { // Проверяем, сохранён ли город пользователя
            LoadEvents le = new LoadEvents();
            // With no saved city, the nocity URL is used and the server's params decide which
            // location is returned.
            le.execute(getApplicationContext().getString(R.string.events_nocity_url));
        } else {
            LoadEvents le = new LoadEvents();
            // String.format inserts the saved city id into the events_url resource.
            le.execute(String.format(getApplicationContext().getString(R.string.events_url), currentCity));
        }

        calendarSyncButton.setOnClickListener(subscribeCalendarButtonListner);
    }

    /**
     * Public with a View parameter, so it can serve as a layout onClick handler.
     * saveReminder("show") lets onPostExecute show updaterWrapper again when checkApiVersion is
     * false.
     */
    public void refresh(View v) {
        saveReminder("show");

        LoadEvents le = new LoadEvents();
        // Reloads the current city. onPostExecute then redraws today's month, whichever month was
        // on screen.
        le.execute(String.format(getApplicationContext().getString(R.string.events_url), currentCity));

    }

    /**
     * Draws a Monday-first grid of six weeks. Leading cells hold the previous month's last days,
     * trailing cells the next month's first days, and only in-month cells get event data and click
     * handling.
     */
    private void fillNewMonth(int year, int month) {
        calendarContainerLL.removeAllViews();
        // 42 = 6 rows × 7 days, which covers any month, whatever weekday it starts on.
        int[] monthDays = new int[42];

        Calendar cal = new GregorianCalendar(year, month, 1);
        int currentMonthDaysCount = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs Sunday=1…Saturday=7; the branch below remaps it to Monday=1…Sunday=7. A
        // month starting on Wednesday gets 4, which becomes 3, leaving two leading cells.
        int monthStartPosition = cal.get(Calendar.DAY_OF_WEEK);
        if(monthStartPosition == Calendar.SUNDAY) {
            monthStartPosition = 7;
        } else {
            monthStartPosition = monthStartPosition-1;
        }
        // For January, month-1 is -1; the lenient GregorianCalendar rolls this to December of the
        // previous year, and month+1 for December rolls forward the same way.
        Calendar prevMonthCal = new GregorianCalendar(year, month-1, 1);
        int prevMonthDaysCount = prevMonthCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar nextMonthCal = new GregorianCalendar(year, month+1, 1);

        // Fills the monthStartPosition-1 leading cells with the previous month's final days. With
        // a 30-day previous month and start 3, cells 0 and 1 get 28+0 and 28+1, that is 29 and 30.
        for(int i=0; i<monthStartPosition-1; i++) {
            monthDays[i] = prevMonthDaysCount-monthStartPosition+2+i;
        }
        // Day d of the month lands at index d+monthStartPosition-2, so the month occupies indices
        // monthStartPosition-1 through monthEndPosition-1.
        for(int i=0; i<currentMonthDaysCount; i++) {
            monthDays[i+monthStartPosition-1] = i+1;
        }
        // Index of the first trailing cell. With start 3 and 31 days it is 33: the month fills
        // 2..32, and the loop below writes 1..9 into 33..41.
        int monthEndPosition = monthStartPosition+currentMonthDaysCount-1;
        for(int i=0; i< 42-monthEndPosition; i++) {
            monthDays[i+monthEndPosition] = i+1;
        }

        LayoutInflater ltInflater = getLayoutInflater();

        // One horizontal LinearLayout per week row, added before its cells are inflated into it.
        for (int i = 0; i < 6; i++) {
            LinearLayout weekLL = new LinearLayout(this);
            LinearLayout.LayoutParams weekLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            weekLL.setLayoutParams(weekLP);

            calendarContainerLL.addView(weekLL);

            for(int j=0; j < 7; j++) {
                int position = i*7+j;
                View calendarItem = ltInflater.inflate(R.layout.calendar_item, weekLL, false);
                // Zero width with weight 1 splits each row into seven equal columns. The height is
                // fixed by getCalendarItemHeight.
                LinearLayout.LayoutParams calendarItemLP = new LinearLayout.LayoutParams(0, getCalendarItemHeight(), 1);
                calendarItem.setLayoutParams(calendarItemLP);

                ((TextView)calendarItem.findViewById(R.id.calendar_item_number)).setText(""+monthDays[position]);
                ((TextView)calendarItem.findViewById(R.id.calendar_item_number)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(getCalendarItemHeight()*0.35));
                ((TextView)calendarItem.findViewById(R.id.calendar_item_dots)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(getCalendarItemHeight()*0.4));

                // Padding cells are greyed out and tagged with the neighbouring month's date, taken
                // from prevMonthCal and nextMonthCal so that the year wraps too. The tags only
                // matter for the today check, because events are filled only for in-month cells.
                if(position < monthStartPosition-1) {
                    ((TextView)calendarItem.findViewById(R.id.calendar_item_number)).setTextColor(Color.parseColor("#cccccc"));
                    calendarItem.setTag(prevMonthCal.get(Calendar.YEAR)+"."+zeroAdder(prevMonthCal.get(Calendar.MONTH)+1)+"."+zeroAdder(monthDays[position]));
                } else if (position > monthEndPosition-1) {
                    ((TextView)calendarItem.findViewById(R.id.calendar_item_number)).setTextColor(Color.parseColor("#cccccc"));
                    calendarItem.setTag(nextMonthCal.get(Calendar.YEAR)+"."+zeroAdder(nextMonthCal.get(Calendar.MONTH)+1)+"."+zeroAdder(monthDays[position]));
                } else {
                    calendarItem.setTag(year+"."+zeroAdder(month+1)+"."+zeroAdder(monthDays[position]));
                }

                // Padding cells also carry real date tags, so today gets the overlay even when it
                // falls in the leading or trailing cells.
                if(calendarItem.getTag().toString().equals(todayDateString)) {
                    calendarItem.findViewById(R.id.calendar_item_black_overlay).setVisibility(View.VISIBLE);
                }

                // Only in-month cells reach calendarItemFill, so padding cells keep their date tag
                // and get no colors or click listener.
                if(position>=monthStartPosition-1 && position<=monthEndPosition-1) {
                    // Cells without an entry still go through calendarItemFill with null. That
                    // gives them default colors, an empty events tag and a click listener.
                    if(eventsJsonObject.has(calendarItem.getTag().toString())) {
                        calendarItemFill(calendarItem, eventsJsonObject.optString(calendarItem.getTag().toString()));
                    } else {
                        calendarItemFill(calendarItem, null);
                    }
                }

                weekLL.addView(calendarItem);
            }
        }
    }

    /**
     * Styles one in-month cell from its day JSON (or defaults when null) and replaces its date tag
     * with that day's events array string. If the cell is today, it is selected and its events are
     * listed at once, which is how today's list appears after each load.
     */
    private void calendarItemFill(View calendarItem, String jsonString) {
        // Defaults: grey background in both states, and a black number that turns white when
        // selected.
        String backgroundColor = "#b4b4b4";
        String backgroundColorSelected = "#b4b4b4";
        String textColor = "#000000";
        String textColorSelected = "#ffffff";
        String backgroundImage;
        String dotsString = "";
        int eventsCount;

        RelativeLayout background = (RelativeLayout)calendarItem.findViewById(R.id.calendar_item_bg);
        ImageView backgroundOverlay = (ImageView)calendarItem.findViewById(R.id.calendar_item_overlay_image);
        TextView number = (TextView)calendarItem.findViewById(R.id.calendar_item_number);
        TextView dots = (TextView)calendarItem.findViewById(R.id.calendar_item_dots);

        if(jsonString!=null) {
            JSONObject itemJsonObject;
            try {
                itemJsonObject = new JSONObject(jsonString);

                if(itemJsonObject.has(BACKGROUND_COLOR)) {
                    // Colors arrive without the leading '#', which Color.parseColor needs. For
                    // example, "ff0000" becomes "#ff0000".
                    backgroundColor = "#"+itemJsonObject.getString(BACKGROUND_COLOR);
                }
                if(itemJsonObject.has(SELECT_BACKGROUND_COLOR)) {
                    backgroundColorSelected = "#"+itemJsonObject.getString(SELECT_BACKGROUND_COLOR);
                }
                if(itemJsonObject.has(NUMBER_COLOR)) {
                    textColor = "#"+itemJsonObject.getString(NUMBER_COLOR);
                }
                if(itemJsonObject.has(SELECT_NUMBER_COLOR)) {
                    textColorSelected = "#"+itemJsonObject.getString(SELECT_NUMBER_COLOR);
                }
                if(itemJsonObject.has(BACKGROUND_IMAGE)) {
                    backgroundImage = itemJsonObject.getString(BACKGROUND_IMAGE);
                    // The image is loaded asynchronously into the overlay ImageView laid over the
                    // cell's background.
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.init(ImageLoaderConfiguration.createDefault(this));
                    imageLoader.displayImage(backgroundImage, backgroundOverlay, options);
                }
                // optInt gives 0 when events_count is missing, so no dots appear. A count of 3
                // gives "...".
                eventsCount = itemJsonObject.optInt(EVENTS_COUNT);
                for ( int d=0; d<eventsCount; d++ ) {
                    dotsString = dotsString+".";
                }
                dots.setText(dotsString);

                // The date tag must be read before setTag overwrites it, because the today check
                // below compares against the date, not the events data.
                String oldCalendarItemTag = calendarItem.getTag().toString();
                calendarItem.setTag(itemJsonObject.optString(EVENTS)); // устанавливаем данные для clickListener
                if(oldCalendarItemTag.equals(todayDateString)) {
                    calendarItem.setSelected(true);
                    prevSelectedCalendarItem = calendarItem;
                    // Passes the events string just stored in the tag, so today's list matches
                    // what a click on this cell would show.
                    fillEventsContainer(calendarItem.getTag().toString());
                }

            } catch (JSONException e1) {
                // A parse failure leaves the default colors in place.
                e1.printStackTrace();
            }
        } else {
            // No data for this day: the tag becomes "", which fillEventsContainer renders as the
            // no-events row.
            String oldCalendarItemTag = calendarItem.getTag().toString();
            calendarItem.setTag("");
            if(oldCalendarItemTag.equals(todayDateString)) {
                calendarItem.setSelected(true);
                prevSelectedCalendarItem = calendarItem;
                fillEventsContainer(calendarItem.getTag().toString());
            }
        }

        ColorDrawable cd = new ColorDrawable(Color.parseColor(backgroundColor));
        ColorDrawable cdSelected = new ColorDrawable(Color.parseColor(backgroundColorSelected));
        StateListDrawable stateListBackground = new StateListDrawable();
        // A StateListDrawable uses the first state that matches. The empty state set matches
        // everything, so it must come after the selected state or the selected color would never
        // show.
        stateListBackground.addState(new int[] {android.R.attr.state_selected}, cdSelected);
        stateListBackground.addState(new int[] {}, cd);
        background.setBackgroundDrawable(stateListBackground);

        // Same ordering rule as the background: the selected color is listed first and the
        // fallback last, and the dots below reuse it.
        number.setTextColor(new ColorStateList(
                new int[][] {
                        new int[] {android.R.attr.state_selected},
                        new int[] {}
                },
                new int[] { Color.parseColor(textColorSelected), Color.parseColor(textColor)}));

        dots.setTextColor(new ColorStateList(
                new int[][] {
                        new int[] {android.R.attr.state_selected},
                        new int[] {}
                },
                new int[] { Color.parseColor(textColorSelected), Color.parseColor(textColor)}));


        // Clicking an already selected cell does nothing. Otherwise the cell is selected, the
        // previous one is deselected, and the cell's tag, now an events JSON string, is listed.
        calendarItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!v.isSelected()) {
                    v.setSelected(true);
                    if(prevSelectedCalendarItem != null) {
                        prevSelectedCalendarItem.setSelected(false);
                        prevSelectedCalendarItem = v;
                    } else {
                        prevSelectedCalendarItem = v;
                    }
                    fillEventsContainer(v.getTag().toString());
                }
            }
        });
    }

    /**
     * Rebuilds the list under the calendar. A JSON array string becomes one row per event with
     * title, date and nid, each opening ActivityEventsSingle. An empty string produces a single
     * placeholder row.
     */
    private void fillEventsContainer(String jsonEventsString) {
        eventsContainerLL.removeAllViews();

        if(!"".equals(jsonEventsString)) {
            JSONObject eventItemJson;
            JSONArray jsonArray;

            try {
                jsonArray = new JSONArray(jsonEventsString);
                for(int e=0; e<jsonArray.length(); e++) {
                    eventItemJson = jsonArray.optJSONObject(e);

                    LayoutInflater ltInflater = getLayoutInflater();
                    View eventItem = ltInflater.inflate(R.layout.list_item_event, eventsContainerLL, false);

                    ((TextView)eventItem.findViewById(R.id.item_title)).setText(eventItemJson.optString(TITLE));
                    ((TextView)eventItem.findViewById(R.id.item_sub_title)).setText(eventItemJson.optString(DATE));
                    // The nid is kept on the row's tag so the shared listener below knows which
                    // event to open.
                    eventItem.setTag(eventItemJson.optString(NID));
                    eventItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ActivityEvents.this, ActivityEventsSingle.class);
                            // ActivityEventsSingle receives the event id under the extra "nid".
                            intent.putExtra("nid", v.getTag().toString());
                            startActivity(intent);
                        }
                    });

                    eventsContainerLL.addView(eventItem);
                }
            } catch (JSONException e1) {
                // Rows added before the failing element stay in the list.
                e1.printStackTrace();
            }
        } else {
            // The placeholder reuses the event row layout with the subtitle and arrow hidden, and
            // gets no click listener.
            LayoutInflater ltInflater = getLayoutInflater();
            View eventItem = ltInflater.inflate(R.layout.list_item_event, eventsContainerLL, false);

            ((TextView) eventItem.findViewById(R.id.item_title)).setText(R.string.activity_events_noevents_label);
            eventItem.findViewById(R.id.item_sub_title).setVisibility(View.GONE);
            eventItem.findViewById(R.id.item_arrow_next).setVisibility(View.GONE);

            eventsContainerLL.addView(eventItem);
        }

    }

    /**
     * Pads to two digits so tags match todayDateString: 3 gives "03", 12 gives "12".
     */
    private String zeroAdder(int number) {
        String stringNumber = "";
        if(number < 10) {
            stringNumber = "0" + number;
        } else {
            stringNumber = "" + number;
        }
        return stringNumber;
    }

    /**
     * Cell height in pixels: 40dp when Functions.getScreenSizeId is 4 or less, otherwise 60dp. At
     * density 2, 40dp is 80px, which fillNewMonth turns into 28px number text and 32px dots.
     */
    private int getCalendarItemHeight() {
        int calendarItemHeight;
        if(Functions.getScreenSizeId(this) <= 4) {
            calendarItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        } else {
            calendarItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        }
        return calendarItemHeight;
    }

    /**
     * Opens the Google account picker, which starts the token request and then the calendar
     * subscription.
     */
    View.OnClickListener subscribeCalendarButtonListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog(DIALOG_ACCOUNTS);
        }
    };

    /**
     * showDialog calls this only the first time for each id, so the account list is read when the
     * picker first opens.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        if (id == DIALOG_ACCOUNTS) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.activity_events_auth_request_block);
            // names follows the order of the returned accounts, so the chosen index maps back to
            // the same account as long as the list has not changed.
            Account[] accounts = am.getAccountsByType("com.google");
            int size = accounts.length;
            String[] names = new String[size];
            for (int i = 0; i < size; i++) {
                names[i] = accounts[i].name;
            }
            builder.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Bundle options = new Bundle();
                    options.putString("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com");
                    // Asks for a token with the Google Calendar OAuth2 scope. OnTokenAcquired is
                    // run through the Handler created here on the main thread.
                    am.getAuthToken(
                            am.getAccountsByType("com.google")[which],                     // Account retrieved using getAccountsByType
                            "oauth2:https://www.googleapis.com/auth/calendar",                        // Auth scope
                            options,                        // Authenticator-specific options
                            ActivityEvents.this,                          // Your activity
                            new OnTokenAcquired(),                          // Callback called when a token is successfully acquired
                            new Handler(new OnError()));    // Callback called if an error occurs

                }
            });
            dialog = builder.create();
        } else if (id == DIALOG_INSTRUCTIONS) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Message-only dialog shown by sendMessage after the server accepts the subscription.
            builder.setMessage(R.string.activity_events_sync_activation_description);
            dialog = builder.create();
        }
        return dialog;
    }

    /**
     * Adds subscribeCalendarId to the user's Google Calendar list using the bearer token. It runs
     * on a thread of its own, started by the AccountManager callback, and shows a dialog or toast
     * on the main thread depending on the response. The request body is built by string
     * concatenation, so the id is not JSON-escaped.
     */
    public void sendMessage() throws IOException {
        // Body for calendarList insert: the calendar id plus one default email reminder 10 minutes
        // before events.
        String postJsonString = "{\"id\": \""+subscribeCalendarId+"\",\"defaultReminders\":[{\"method\": \"email\",\"minutes\": 10}]}";
        byte[] postData = postJsonString.getBytes("UTF-8");

        URL url = new URL("https://www.googleapis.com/calendar/v3/users/me/calendarList");

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Content-Length", ""+ postJsonString.length());
        // Uses the token that OnTokenAcquired stored just before starting this method's thread.
        conn.setRequestProperty("Authorization","Bearer "+token);

        // Writing and closing the body sends the request, and getResponseCode blocks until the
        // server answers.
        OutputStream out = conn.getOutputStream();
        out.write(postData);
        out.close();

        // final so the Runnable below can capture it.
        final int responseCode = conn.getResponseCode();

        Log.w("EVENTS TEST", conn.getResponseMessage()+" "+responseCode);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 200 or 201 means the calendar was added, and the instructions dialog follows.
                // Any other code shows the generic auth error toast. An IOException thrown here
                // reaches the caller's thread, which shows the same toast.
                if(responseCode == 200 || responseCode == 201) {
                    showDialog(DIALOG_INSTRUCTIONS);
                } else {
                    Toast.makeText(ActivityEvents.this, R.string.activity_events_auth_error_any, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads the token from the finished AccountManager request, then hands the network call to a
     * new thread.
     */
    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                // Get the result of the operation from the AccountManagerFuture.
                Bundle bundle = result.getResult();

                // The token is a named value in the bundle. The name of the value
                // is stored in the constant AccountManager.KEY_AUTHTOKEN.
                token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                // This callback runs on the main thread, where Android forbids network use.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendMessage();
                        } catch (IOException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ActivityEvents.this, R.string.activity_events_auth_error_any, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            } catch (OperationCanceledException e) {
                // A cancelled request is only logged, with no toast. Authenticator and IO failures
                // below show the generic error.
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
                Toast.makeText(ActivityEvents.this, R.string.activity_events_auth_error_any, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(ActivityEvents.this, R.string.activity_events_auth_error_any, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The month changes at once. Both arrows stay disabled until the fade-in ends, so a second
     * click cannot move the month while the grid is hidden. Going back from month 0 gives month 11
     * of the previous year.
     */
    View.OnClickListener prevMonthButtonListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Загрузка анимации
            final Animation animFadeOut = AnimationUtils.loadAnimation(ActivityEvents.this, R.anim.fast_fade_out);
            final Animation animFadeIn = AnimationUtils.loadAnimation(ActivityEvents.this, R.anim.fast_fade_in);

            currentMonth = currentMonth-1;
            if(currentMonth < 0) {
                currentMonth = 11;
                currentYear = currentYear-1;
            }

            prevMonthButton.setEnabled(false);
            nextMonthButton.setEnabled(false);

            // Fade out, then fade in. The grid is swapped in fillNewMonth when the fade-in starts,
            // so the change is not visible mid-transition.
            calendarContainerLL.startAnimation(animFadeOut);

            animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    calendarContainerLL.startAnimation(animFadeIn);
                }

            });

            animFadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    fillNewMonth(currentYear, currentMonth);
                    monthName.setText(monthNames[currentMonth]+" "+currentYear);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    prevMonthButton.setEnabled(true);
                    nextMonthButton.setEnabled(true);

                    // Hides the back arrow once the month before today's is shown, limiting back
                    // navigation to one month. If today is in January, the first test would need
                    // month -1, so the second test catches December of the previous year.
                    if(currentYear == todayCurrentYear && currentMonth == todayCurrentMonth-1) {
                        prevMonthButton.setVisibility(View.INVISIBLE);
                        prevMonthButton.setEnabled(false);
                    } else if(currentYear == todayCurrentYear-1 && currentMonth == 11 && todayCurrentMonth == 0) {
                        prevMonthButton.setVisibility(View.INVISIBLE);
                        prevMonthButton.setEnabled(false);
                    }
                }
            });
        }
    };

    /**
     * Forward navigation has no limit. Each step rolls month 11 over to 0 of the next year, and
     * re-shows the back arrow when the fade-in ends.
     */
    View.OnClickListener nextMonthButtonListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Загрузка анимации
            final Animation animFadeOut = AnimationUtils.loadAnimation(ActivityEvents.this, R.anim.fast_fade_out);
            final Animation animFadeIn = AnimationUtils.loadAnimation(ActivityEvents.this, R.anim.fast_fade_in);

            currentMonth = currentMonth+1;
            if(currentMonth > 11) {
                currentMonth = 0;
                currentYear = currentYear+1;
            }

            prevMonthButton.setEnabled(false);
            nextMonthButton.setEnabled(false);
            calendarContainerLL.startAnimation(animFadeOut);

            animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    calendarContainerLL.startAnimation(animFadeIn);
                }

            });

            animFadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    fillNewMonth(currentYear, currentMonth);
                    monthName.setText(monthNames[currentMonth]+" "+currentYear);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    prevMonthButton.setEnabled(true);
                    nextMonthButton.setEnabled(true);
                    prevMonthButton.setVisibility(View.VISIBLE);
                }
            });

        }
    };

    // Service classes
    private class OnError implements Handler.Callback {
        /**
         * Handler.Callback that logs any message. Returning false leaves the Handler's own
         * handleMessage to process it as well.
         */
        @Override
        public boolean handleMessage(Message msg) {
            Log.w("TEST YOUTUBE", "ERROR: "+msg);
            return false;
        }
    }


    // Загрузка данных о городах и первом календаре
    class LoadEvents extends AsyncTask<String, Boolean, Boolean> {

        /**
         * Shows the progress view and hides the calendar. Refresh is disabled until onPostExecute
         * runs, so that button cannot start a second load meanwhile.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            refreshButton.setEnabled(false);
            loadingLayout.setVisibility(View.VISIBLE);
            eventsSV.setVisibility(View.GONE);
            loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.VISIBLE);
            loadingLayout.findViewById(R.id.try_reload).setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            JSONObject mainJSObject;

            try {
                // params[0] is the complete URL built by the caller. The fetched string is parsed
                // as the root object, whose "api" part goes to initApiParams.
                mainJSObject = new JSONObject(Functions.getApiJsonString(ActivityEvents.this, params[0]));
                initApiParams(mainJSObject.getJSONObject("api"));

                // Both city lists are rebuilt on every load and filled in the same order, so they
                // stay index-aligned.
                cityIds = new ArrayList<String>();
                cityNames = new String[mainJSObject.getJSONArray(LOCATIONS).length()];

                JSONObject jsobj;

                for(int i=0; i<mainJSObject.getJSONArray(LOCATIONS).length(); i++) {
                    jsobj = mainJSObject.getJSONArray(LOCATIONS).getJSONObject(i);
                    cityIds.add(jsobj.getString(TID));
                    cityNames[i] = jsobj.getString(TITLE);
                }
                // The server's params decide the current city even when the request named one.
                // saveCity persists it so the next onCreate uses events_url.
                currentCity = mainJSObject.getJSONObject(PARAMS).getString(LOCATION_TID);
                currentCityTitle = mainJSObject.getJSONObject(PARAMS).getString(LOCATION_TITLE);

                saveCity();

                // A missing key gives null. A JSON null value comes back as the text "null", which
                // onPostExecute also treats as absent.
                subscribeCalendarId = mainJSObject.getJSONObject(PARAMS).optString(SUBSCRIBE_CALENDAR_ID, null);

                // Missing events makes getJSONObject throw, which fails the whole load.
                eventsJsonObject = mainJSObject.getJSONObject(EVENTS);

                // eventsArray is appended to on every load and never cleared, so repeated
                // refreshes accumulate entries. names() is null for a city without events.
                JSONArray eventsJsonArray = eventsJsonObject.names();
                for(int i=0; eventsJsonArray != null && i<eventsJsonArray.length(); i++) {
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put(eventsJsonArray.getString(i), eventsJsonObject.getString(eventsJsonArray.getString(i)));
                    eventsArray.add(hm);
                }
            } catch (Exception je) {
                // Any exception, from the fetch or from parsing, reports failure. Fields assigned
                // before the failure keep their new values.
                Log.e("Exception", "Ошибка обработки JSON: "+je.getMessage()+". Класс: ActivityEvents.");
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure the loading layout stays visible with its retry view instead of the
            // progress bar, and refresh becomes usable again.
            super.onPostExecute(result);
            // если не удалось обработать JSON
            if(result == false) {

                refreshButton.setEnabled(true);
                loadingLayout.findViewById(R.id.progressbar_bg).setVisibility(View.GONE);
                loadingLayout.findViewById(R.id.try_reload).setVisibility(View.VISIBLE);

            } else {

                // A successful load sends an analytics screen view named by trackerString.
                Tracker t = ((MBSApplication)getApplication()).getTracker();
                t.setScreenName(trackerString);
                t.send(new HitBuilders.ScreenViewBuilder().build());

                if(firstLoading) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityEvents.this, android.R.layout.simple_spinner_item, cityNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    // Selects the spinner row whose id matches the city returned by the server.
                    spinner.setSelection(cityIds.indexOf(currentCity), true);
                    spinner.setPrompt(getString(R.string.activity_seminars_spinner_title));

                    ((TextView) spinner.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    ((TextView) spinner.getChildAt(0)).setTextColor(Color.parseColor("#8e31cd"));
                    ((TextView) spinner.getChildAt(0)).setEllipsize(TextUtils.TruncateAt.END);

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            ((TextView) spinner.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            ((TextView) spinner.getChildAt(0)).setTextColor(Color.parseColor("#8e31cd"));
                            ((TextView) spinner.getChildAt(0)).setEllipsize(TextUtils.TruncateAt.END);

                            // The spinner position indexes both parallel lists. Choosing a city
                            // saves it and starts a fresh load for it.
                            currentCity = cityIds.get(position);
                            currentCityTitle = cityNames[position];

                            saveCity();

                            LoadEvents le = new LoadEvents();
                            le.execute(String.format(getApplicationContext().getString(R.string.events_url), currentCity));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });

                    firstLoading = false;
                }

                // The button is hidden on every load and shown only when the calendar id is
                // present, not "null" and not empty.
                calendarSyncButton.setVisibility(View.GONE);
                if(subscribeCalendarId!=null) {
                    if(!subscribeCalendarId.equals("null") && !subscribeCalendarId.equals("")) {
                        calendarSyncButton.setVisibility(View.VISIBLE);
                    }
                }

                // After each load the grid shows today's month again, and the displayed month,
                // year and back arrow are reset to match.
                fillNewMonth(todayCurrentYear, todayCurrentMonth);
                monthName.setText(monthNames[todayCurrentMonth]+" "+todayCurrentYear);
                currentMonth = todayCurrentMonth;
                currentYear = todayCurrentYear;
                prevMonthButton.setVisibility(View.VISIBLE);
                prevMonthButton.setEnabled(true);

                // The update banner appears only when the stored reminder is "show" and
                // checkApiVersion returns false.
                if(loadReminder().equals("show") && !checkApiVersion()) {
                    updaterWrapper.setVisibility(View.VISIBLE);
                }

                eventsSV.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                refreshButton.setEnabled(true);
            }
        }

    }

    /**
     * Stores currentCity in this activity's private preferences. commit writes synchronously, and
     * this runs both from doInBackground and from the spinner listener on the main thread.
     */
    void saveCity() {
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(EVENTS_SAVED_CITY, currentCity);
        ed.commit();
    }
    /**
     * Falls back to "" when nothing has been saved; onCreate treats that as no city.
     */
    void loadCity() {
        sPref = getPreferences(MODE_PRIVATE);
        currentCity = sPref.getString(EVENTS_SAVED_CITY, "");
    }

}
