package form.generator.drupal;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import moscow.business.school.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drop-down choice ("select") built from the options object: the spinner shows the option labels,
 * and _values maps a position back to the option key, which is the widget's value.
 */
public class FormSpinner extends FormWidget {

    protected JSONObject _options;
    protected ArrayAdapter<String> _adapter;

    protected Spinner _input;
    protected String[] _values;

    public FormSpinner(Context context, String field_name, JSONObject property) {
        super(context, field_name, property);

        try {
            // getJSONObject throws when the options key is missing or is not an object. The error
            // is logged and the spinner is built with no choices.
            _options = property.getJSONObject(FormActivity.SCHEMA_KEY_OPTIONS);
        } catch (JSONException error) {
            Log.e("Еба!!", "Не удалось получить \"" + FormActivity.SCHEMA_KEY_OPTIONS + "\" для Select c сообщением: " + error.getMessage());
            _options = new JSONObject();
        }

        // names() is null for an empty options object; the spinner then stays empty.
        JSONArray propertyNames = _options.names();
        int count = (propertyNames != null) ? propertyNames.length() : 0;

        // _values and labels share indices: spinner position i shows labels[i] and stands for
        // _values[i].
        _values = new String[count];
        String[] labels = new String[count];
        try {
            for (int i = 0; i < count; i++) {
                String name = propertyNames.getString(i);
                _values[i] = name;
                labels[i] = _options.getString(name);
            }
        } catch (JSONException e) {}

        _adapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, labels);
        _adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        _input = new Spinner(context);
        _input.setLayoutParams(FormActivity.defaultLayoutParams);
        _input.setAdapter(_adapter);

        _layout.addView(_label);
        _layout.addView(_input);
    }

    /**
     * The key of the selected option; "" when there are no options. An option with the key ""
     * (an empty choice) therefore fails the base required check.
     */
    public String getValue() {
        int position = _input.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected, which is always the case
        // with no options.
        if (position < 0 || position >= _values.length) {
            return "";
        }
        return _values[position];
    }

    /**
     * Matches by option key, not by label; null or an unknown value keeps the current selection.
     */
    public void setValue(String value) {
        for (int i = 0; i < _values.length; i++) {
            // Comparing from the stored key means a null value matches nothing. JSON object keys
            // are unique, so at most one index matches.
            if (_values[i].equals(value)) {
                _input.setSelection(i);
            }
        }
    }

    /**
     * onNothingSelected also toggles, so dependent states are re-applied when the selection goes
     * away as well as when it changes.
     */
    class SelectionHandler implements AdapterView.OnItemSelectedListener {

        protected FormWidget _widget;

        public SelectionHandler(FormWidget widget) {
            _widget = widget;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (_handler != null) {
                _handler.toggle(_widget);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (_handler != null) {
                _handler.toggle(_widget);
            }
        }
    }

    @Override
    public void setToggleHandler(FormActivity.FormWidgetToggleHandler handler) {
        super.setToggleHandler(handler);
        // The new listener replaces any earlier one, so repeated calls still give one toggle per
        // selection.
        _input.setOnItemSelectedListener(new SelectionHandler(this));
    }
}
