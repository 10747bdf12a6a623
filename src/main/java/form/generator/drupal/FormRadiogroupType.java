/*
 * Shows the schema's options as a single-choice radio group and reports the key of the checked
 * option. Each option gets a button whose id is its index in the options' key order, and _values
 * holds the keys at the same indexes, so getValue, setValue and the buttons stay aligned.
 * setToggleHandler swaps in SelectionHandler so the form's toggle handler hears each change.
 */
package form.generator.drupal;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Map;

import moscow.business.school.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormRadiogroupType extends FormWidget {

    protected JSONObject _options;
    protected Map<Integer, String> _propmap;
    protected ArrayAdapter<String> _adapter;

    protected RadioButton _input;
    protected RadioGroup _group;
    protected String[] _values;

    public FormRadiogroupType(Context context, String field_name, JSONObject property) {
        super(context, field_name, property);

        try {
            _options = property.getJSONObject(FormActivity.SCHEMA_KEY_OPTIONS);
        } catch (JSONException error) {
            Log.e("Еба!!", "Не удалось получить \"" + FormActivity.SCHEMA_KEY_OPTIONS + "\" для Radiogroup c сообщением: " + error.getMessage());
            // Without options the group stays empty and the value is "".
            _options = new JSONObject();
        }

        _group = new RadioGroup(context);
        _group.setLayoutParams(FormActivity.defaultLayoutParams);

        // names() is null for an empty options object.
        JSONArray propertyNames = _options.names() != null ? _options.names() : new JSONArray();

        _values = new String[propertyNames.length()];
        // A JSON error stops the loop, keeping only the buttons made before it.
        try {
            for (int i = 0; i < propertyNames.length(); i++) {
                String name = propertyNames.getString(i);
                String p = _options.getString(name);

                // For options {"a":"Alpha","b":"Beta"} in that key order, _values is ["a","b"] and
                // the buttons read Alpha and Beta with ids 0 and 1; checking Beta makes getValue
                // return "b".
                _values[i] = name;

                RadioButton _button = new RadioButton(context);
                _button.setText(p);
                _button.setId(i);
                _button.setTextColor(_context.getResources().getColor(R.color.black));

                _group.addView(_button);
            }
        } catch (JSONException e ) {}

        _group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            }
        });

        _layout.addView(_label);
        _layout.addView(_group);
    }

    /**
     * With nothing checked the id is -1 and the value is empty.
     */
    public String getValue() {
        return _group.getCheckedRadioButtonId() == -1 ? "" : _values[_group.getCheckedRadioButtonId()];
    }

    /**
     * Finds the key equal to value and checks the button with the same index; a value that matches
     * no key changes nothing.
     */
    public void setValue(String value) {
        try {
            JSONArray names = _options.names() != null ? _options.names() : new JSONArray();
            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                if (name.equals(value)) {
                    String item = _options.getString(name);
                    RadioButton button = (RadioButton) _group.findViewById(i);
                    button.setTag(item);
                    button.setChecked(true);
                }
            }
        } catch (JSONException e) {
            Log.e("Еба!!", e.getMessage());
        }
    }

    /**
     * Passes each checked change to the form's toggle handler together with this widget, when a
     * handler is set.
     */
    class SelectionHandler implements RadioGroup.OnCheckedChangeListener {

        protected FormWidget _widget;

        public SelectionHandler(FormWidget widget) {
            _widget = widget;
        }
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (_handler != null) {
                _handler.toggle(_widget);
            }
        }
    }
    @Override
    public void setToggleHandler(FormActivity.FormWidgetToggleHandler handler) {
        super.setToggleHandler(handler);
        // Replaces the empty listener set in the constructor, so changes reach the handler only
        // after this call.
        _group.setOnCheckedChangeListener(new SelectionHandler(this));
    }
}
