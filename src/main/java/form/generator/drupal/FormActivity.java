/*
 * Builds an Android form screen from a JSON schema of Drupal Form API-style elements and reads the
 * values back out. generateForm turns each typed entry of the schema's "form" object into a
 * FormWidget and keeps it in _widgets, in _map by name, and in _required if needed. init_states
 * then reads every widget's "#states" to decide which widgets each one shows, hides or makes
 * required for a given value. The list is sorted by "#weight", initToggles applies those rules
 * once, and the views go into a ScrollView inside parent_layout. populate and save use _map and
 * _widgets, so they only work after generateForm.
 */
package form.generator.drupal;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import moscow.business.school.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FormActivity extends Activity {
	// Ключи описания формы.
	public static String SCHEMA_KEY_TYPE = "#type";
	public static String SCHEMA_KEY_VALUE = "value";
	public static String SCHEMA_KEY_MARKUP = "markup";
	public static String SCHEMA_KEY_RADIOS = "radios";
	public static String SCHEMA_KEY_APP_DISCOUNT_RADIOS = "app_discount_radio";
	public static String SCHEMA_KEY_TYPE_SELECT = "select";
	public static String SCHEMA_KEY_BOOL = "checkbox";
	public static String SCHEMA_KEY_INT = "integer";
	public static String SCHEMA_KEY_ITEM = "item";
	public static String SCHEMA_KEY_HIDDEN = "hidden";
	public static String SCHEMA_KEY_TEXTFIELD = "textfield";
	public static String SCHEMA_KEY_TEXTAREA = "textarea";
	public static String SCHEMA_KEY_AUTOCOMPLETE = "app_geocoder";
	public static String SCHEMA_KEY_SUBMIT = "submit";
	public static String SCHEMA_KEY_DATE_TEXT = "date_text";
	public static String SCHEMA_KEY_FIELDSET = "fieldset";
	public static String SCHEMA_KEY_MULTIPLEROW = "app_multiplerows";
	public static String SCHEMA_KEY_EMAIL = "app_email";
	public static String SCHEMA_KEY_APP_ORDER_SOURCE = "app_order_source";
	public static String SCHEMA_KEY_APP_DISCOUNT = "app_discount";
	public static String SCHEMA_KEY_APP_FACEBOOK = "app_facebook";
	public static String SCHEMA_KEY_APP_VK = "app_vk";
	public static String SCHEMA_KEY_TYPE_MARKUP = "#markup";
	public static String SCHEMA_KEY_PRIORITY = "#weight";
	public static String SCHEMA_KEY_TITLE = "#title";
	public static String SCHEMA_KEY_TYPE_VALUE = "#value";
	public static String SCHEMA_KEY_OPTIONS = "#options";
	public static String SCHEMA_KEY_DEFAULT = "#default_value";
	public static String SCHEMA_KEY_REQUIRED = "#required";
	public static String SCHEMA_KEY_NAME = "#name";
	public static String SCHEMA_KEY_STATES = "#states";
	public static String SCHEMA_KEY_STATES_VISIBLE = "visible";
	public static String SCHEMA_KEY_STATES_REQUIRED = "required";
	public static String SCHEMA_KEY_STATES_OPTIONS = "options";
	public static String SCHEMA_KEY_MODIFIERS = "modifiers";
	public static String SCHEMA_KEY_HINT = "hint";

	
	protected static String FIELD_NAME_LOCATION = "location";
	protected static String FIELD_NAME_LOCATION_CITY = "location_city";
	protected static String FIELD_NAME_LOCATION_REGION = "location_region";
	protected static String FIELD_NAME_LOCATION_COUNTRY = "location_country";

	public static final LinearLayout.LayoutParams defaultLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	public static final LinearLayout.LayoutParams defaultLayoutParamsSpinner = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	public static final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	public static final LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	public static int VALIDATE_DIALOG_ID = 666;
	
	
	/**
	 * Transform JSON string into defined layout
	 * 
	 * @param data
	 *            JSON object string with a "form" entry to parse
	 */
	public void generateForm(String data, String url, int layout_container, int parent_layout) {
		// Each call starts fresh collections, so widgets from an earlier call are dropped and
		// later populate, save and toggle calls see only this form.
		_widgets = new ArrayList<FormWidget>();
		_map = new HashMap<String, FormWidget>();
		_required = new ArrayList<FormWidget>();

		// Stored in a static field, so every instance shares the URL of the most recent form
		// built.
		FormActivity.url = url;

		try {
			// If "form" is missing, the JSONException is caught below; the widget list stays empty
			// but an empty layout is still built and shown.
			JSONObject schema = new JSONObject(data).getJSONObject("form");
			JSONArray names = schema.names();
			for (int i = 0; i < names.length(); i++) {
				String name = names.getString(i);
				
				JSONObject property = null; 
				
				try {
					// Entries whose value is not a JSON object, such as plain strings or numbers,
					// are skipped rather than aborting the whole form.
					property = schema.getJSONObject(name);
					
				} catch (Exception e) {
					continue;
				}

				// Only entries that carry "#type" become widgets; other object entries are
				// ignored.
				if (property.has(SCHEMA_KEY_TYPE)) {
					String defaultValue = getDefault(property);
					// A missing "#weight" counts as 0, as in Drupal.
					int priority = property.optInt(SCHEMA_KEY_PRIORITY);

					// getWidget receives the map of widgets built so far; a null result means no
					// widget for this entry, and it is left out of every collection.
					FormWidget widget = FormFunctions.getWidget(this, name, property, _map);
					
					if (widget == null) {
						continue;
					}

					// Only submit buttons get a handler that exposes the full widget list.
					if (widget instanceof FormButtonSubmit) {
						widget.setWidgetHandler(new FormWidgetHandler());
					}
					
					widget.setPriority(priority);
					// The default may be null when the entry has no default or markup; see
					// getDefault.
					widget.setValue(defaultValue);
					
					if (property.has(SCHEMA_KEY_HINT)) {
						widget.setHint(property.getString(SCHEMA_KEY_HINT));
					}

					// _required records only widgets that are required when they are created;
					// widgets made required later by "#states" are not added here.
					if (widget.required()) {
						_required.add(widget);
					}

					_widgets.add(widget);
					// Keys of a JSON object are unique, so each name maps to exactly one widget.
					_map.put(name, widget);
				}
			}
		} catch (JSONException e) {
			// A JSON error here ends the loop; widgets built before it are kept and the rest of
			// the form is still laid out.
			Log.e("MakeMachine", "generateForm() " + e.getMessage());
		}

		// States are keyed by field name rather than list position, so running this before the
		// sort does not affect the result.
		init_states();

		// Sort by priority.
		Collections.sort(_widgets, new PriorityComparison());

		_container = new LinearLayout(this);
		_container.setOrientation(LinearLayout.VERTICAL);
		_container.setLayoutParams(defaultLayoutParams);

		_viewport = new ScrollView(this);
		_viewport.setLayoutParams(defaultLayoutParams);

		_layout = new LinearLayout(this);
		_layout.setOrientation(LinearLayout.VERTICAL);
		_layout.setLayoutParams(defaultLayoutParams);

		// Runs after init_states has given controlling widgets their toggles, so the first
		// visibility and required flags are set before any view is shown.
		initToggles();

		for (int i = 0; i < _widgets.size(); i++) {
			View view = _widgets.get(i).getView();

			if (view != null) {
				_layout.addView(view);
			}
		}

		_viewport.addView(_layout);
		_container.addView(_viewport);
				
		// This replaces the whole content view, so layout_container must contain both
		// R.id.load_layout and the parent_layout id, or findViewById returns null.
		setContentView(layout_container);
		
		LinearLayout load_layout = (LinearLayout) findViewById(R.id.load_layout);
		load_layout.setVisibility(View.GONE);
		
		LinearLayout ll_par = (LinearLayout) findViewById(parent_layout);

		ll_par.setBackgroundColor(getResources().getColor(R.color.white));

		getWindowManager().getDefaultDisplay();

		ll_par.addView(_container);
	}

	/**
	 * Sort comparator.
	 */
	class PriorityComparison implements Comparator<FormWidget> {
		@Override
		public int compare(FormWidget item1, FormWidget item2) {
			// Orders widgets by ascending "#weight"; equal weights keep the schema's order.
			return Integer.compare(item1.getPriority(), item2.getPriority());
		}
	}

	/**
	 * Inititalize states.
	 */
	protected void init_states() {
		// For each widget taken as a controller, scans every widget's "#states" for rules keyed by
		// the controller's field name. This costs n² checks for n widgets. For example, if widget
		// B has {"visible": {"A": {"value": "1"}}}, A gets the toggle map {"1": ["B"]}.
		int count = _widgets.size();

		for (int i = 0; i < count; i++) {
			FormWidget mainWidget = _widgets.get(i);

			String field_name = mainWidget._field_name;

			HashMap<String, ArrayList<String>> field_name_states = new HashMap<String, ArrayList<String>>();
			HashMap<String, ArrayList<String>> field_name_states_required = new HashMap<String, ArrayList<String>>();

			for (int j = 0; j < _widgets.size(); j++) {
				FormWidget widget = _widgets.get(j);

				if (hasStates(widget.public_property)) {

					try {

						JSONObject states = widget.public_property.getJSONObject(SCHEMA_KEY_STATES);
						// A missing "visible" block throws and skips only this part; the
						// "required" rules are read in a separate try so they still apply.
						JSONObject states_visible = states.getJSONObject(SCHEMA_KEY_STATES_VISIBLE);

						if (states_visible.has(field_name)) {
							states_visible = states_visible.getJSONObject(field_name);

							ArrayList<String> values = new ArrayList<String>();
							// A rule without "value" throws here and is skipped.
							String value = states_visible.getString(SCHEMA_KEY_VALUE);
							// The first dependant for a value finds no list; the null get throws,
							// and the catch starts a new list. Later dependants for the same value
							// are appended to it.
							try {
								field_name_states.get(value).add(widget._field_name);
							} catch (Exception e) {
								values.add(widget._field_name);
								field_name_states.put(value, values);
							}
						}
					} catch (JSONException e) {
					}

					try {

						JSONObject states = widget.public_property.getJSONObject(SCHEMA_KEY_STATES);
						JSONObject states_required = states.getJSONObject(SCHEMA_KEY_STATES_REQUIRED);

						if (states_required.has(field_name)) {

							states_required = states_required.getJSONObject(field_name);

							ArrayList<String> values = new ArrayList<String>();
							String value = states_required.getString(SCHEMA_KEY_VALUE);
							
							try {
								field_name_states_required.get(value).add(widget._field_name);
								
							} catch (Exception e) {
								values.add(widget._field_name);
								field_name_states_required.put(value, values);
							}
						}
					} catch (JSONException e) {
					}
				}
			}

			// Only widgets that control at least one other widget get toggles and a handler. When
			// both kinds exist, the second handler replaces the first.
			if (field_name_states.size() > 0) {
				mainWidget.setToggles(field_name_states);
				mainWidget.setToggleHandler(new FormWidgetToggleHandler());
			}

			if (field_name_states_required.size() > 0) {
				mainWidget.setTogglesRequired(field_name_states_required);
				mainWidget.setToggleHandler(new FormWidgetToggleHandler());
			}

			Log.v("", "");
		}
	}

	/**
	 * Populate form with provided values.
	 */
	protected void populate(String jsonString) {
		// Keys with no matching widget are ignored. Malformed JSON makes the call do nothing, but
		// values set before an error stay in place.
		try {
			JSONObject data = new JSONObject(jsonString);
			JSONArray properties = data.names();

			// names() is null for an empty object, which changes nothing.
			for (int i = 0; properties != null && i < properties.length(); i++) {
				String prop = properties.getString(i);

				if (_map.containsKey(prop)) {
					FormWidget widget = _map.get(prop);

					widget.setValue(data.getString(prop));
				}
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Save form data.
	 */
	protected JSONObject save() {
		boolean success = true;

		JSONObject data = new JSONObject();

		try {
			for (int i = 0; i < _widgets.size(); i++) {
				FormWidget widget = _widgets.get(i);

				// An autocomplete widget is saved as four bracketed keys. For example, property
				// name "address" gives "address[location_city]" taken from the "city" entry of
				// getValueLocation().
				if (widget instanceof FormAutocomplete) {
					data.put(widget.getPropertyName() + "[" + FIELD_NAME_LOCATION + "]", ((FormAutocomplete) widget).getValueLocation().get("location"));
					data.put(widget.getPropertyName() + "[" + FIELD_NAME_LOCATION_CITY + "]", ((FormAutocomplete) widget).getValueLocation().get("city"));
					data.put(widget.getPropertyName() + "[" + FIELD_NAME_LOCATION_REGION + "]", ((FormAutocomplete) widget).getValueLocation().get("region"));
					data.put(widget.getPropertyName() + "[" + FIELD_NAME_LOCATION_COUNTRY + "]", ((FormAutocomplete) widget).getValueLocation().get("country"));
				} else {
					if (widget instanceof FormMultiplerowType) {
						data.put(widget.getPropertyName(), widget.getValue());
					}
					// Widgets are saved in weight order, so a later widget with the same property
					// name overwrites an earlier one.
					data.put(widget.getPropertyName(), widget.getValue());
				}

			}
		} catch (JSONException e) {
			Log.i("MakeMachine", "Save error - " + e.getMessage());
			// Any put that throws makes the whole save return null instead of partial data.
			return null;
		}

		if (success) {
			Log.i("MakeMachine", "Save success " + data.toString());
		} else {
			Log.v("", "");
			data = null;
		}

		return data;
	}

	/**
	 * Returns true only when "#states" exists and its value is a JSON object.
	 */
	protected boolean hasStates(JSONObject obj) {
		boolean result = false;

		try {
			// Try to get the states node.
			obj.getJSONObject(SCHEMA_KEY_STATES);
			// Found it.
			result = true;
		} catch (JSONException e) {
			// Ignore the exception not necessary to do anything here.
		}

		return result;
	}

	/**
	 * Initialize toggles.
	 */
	protected void initToggles() {
		for (int i = 0; i < _widgets.size(); i++) {
			FormWidget widget = _widgets.get(i);

			updateToggles(widget);
		}
	}

	/**
	 * Update widget toggles.
	 */
	protected void updateToggles(FormWidget widget) {
		// Applies a controller's current toggles to its dependants. Names with no widget are
		// skipped. Widgets shown in the first loop go on the ignore list, so a widget that is both
		// toggled on and off stays visible. The same list is used for the required passes, so a
		// widget shown or made required here is also left unchanged by the last loop.
		ArrayList<FormWidget> ignore = new ArrayList<FormWidget>();
		ArrayList<String> toggles = widget.getToggledOn();

		// Get toggled elements.
		for (int i = 0; i < toggles.size(); i++) {
			String name = toggles.get(i);

			if (_map.get(name) != null) {
				FormWidget toggle = _map.get(name);

				ignore.add(toggle);
				toggle.setVisibility(View.VISIBLE);
			}
		}

		// Get toggled OFF elements.
		toggles = widget.getToggledOff();

		for (int i = 0; i < toggles.size(); i++) {
			String name = toggles.get(i);

			if (_map.get(name) != null) {
				FormWidget toggle = _map.get(name);

				if (!ignore.contains(toggle)) {
					toggle.setVisibility(View.GONE);
				}
			}
		}

		// Get toggled to REQUIRED elements.
		toggles = widget.getToggledOnRequired();

		for (int i = 0; i < toggles.size(); i++) {
			String name = toggles.get(i);

			if (_map.get(name) != null) {
				FormWidget toggle = _map.get(name);
				
				ignore.add(toggle);
				toggle._required = true;

				// The label gets the "*" suffix only if required() still reports true after the
				// flag is set.
				if (toggle.required()) {
					toggle._titleSuffix = "*";
					toggle.setLabelText();
				}
			}
		}

		// Get toggled to NOT REQUIRED elements.
		toggles = widget.getToggledOffRequired();

		for (int i = 0; i < toggles.size(); i++) {
			String name = toggles.get(i);

			if (_map.get(name) != null) {
				FormWidget toggle = _map.get(name);

				if (!ignore.contains(toggle)) {
					toggle._required = false;
					// The label text is reset from getDisplayText when the widget becomes
					// optional.
					toggle._label.setText(toggle.getDisplayText());
				}
			}
		}
	}

	/**
	 * Get default value.
	 */
	public String getDefault(JSONObject obj) {
		// For "item" elements returns "#markup", otherwise "#default_value". A missing type or key
		// throws inside getString, is caught, and gives null.
		String s = null;
		try {

			// If form element type is item - return markup.

			s = obj.getString(SCHEMA_KEY_TYPE).equals(SCHEMA_KEY_ITEM) ? obj.getString(SCHEMA_KEY_TYPE_MARKUP) : obj.getString(SCHEMA_KEY_DEFAULT);

			// If default value is not provided, return null
		} catch (JSONException e) {
		}

		return s;
	}

	/**
	 * Widget container.
	 */
	protected LinearLayout _container;
	/**
	 * Holds the widget views in sorted order; it sits inside _viewport, which sits inside
	 * _container.
	 */
	protected LinearLayout _layout;
	protected ArrayList<FormWidget> _widgets;
	protected ArrayList<FormWidget> _required;
	/**
	 * Keyed by the schema entry name; toggle rules, populate and updateToggles all look widgets up
	 * here.
	 */
	protected Map<String, FormWidget> _map;
	protected Button _submitButton;

	protected ScrollView _viewport;

	/**
	 * Gives widgets access to the form's widget list.
	 */
	class FormWidgetHandler {

		public ArrayList<FormWidget> getMainWidgets() {
			return _widgets;
		}

	}

	/**
	 * Widget event handler.
	 */
	class FormWidgetToggleHandler {

		/**
		 * Re-applies the given controller's toggles; init_states installs this handler only on
		 * widgets that control others.
		 */
		public void toggle(FormWidget widget) {
			updateToggles(widget);
		}

	}

	public static int DIALOG_DATE = 1;
	public static String validateMessage = "";
	public static int DIALOG_ADD_PARTICIPANT = 2;
	
	/**
	 * Static and shared by all instances; generateForm overwrites it on each call.
	 */
	public static String url = "";
}
