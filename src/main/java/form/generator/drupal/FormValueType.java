/*
 * Holds a value that has no view, since getView returns null; setValue(null) falls back to the
 * schema's value key, or to null if that key is missing.
 */
package form.generator.drupal;

import android.content.Context;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class FormValueType extends FormWidget {

    protected String _value;
    protected Context _context;

    public FormValueType(Context context, String field_name, JSONObject property) {
        super(context, field_name, property);
        _context = context;
    }

    @Override
    public String getValue() {
        return _value;
    }

    @Override
    public void setValue(String value) {
        // A null value loads the schema's value instead of clearing it.
        if (value == null) {
            try {
                _value = public_property.getString(FormActivity.SCHEMA_KEY_TYPE_VALUE);
            } catch (JSONException e) {
                _value = null;
            }
        } else {
            _value = value;
        }
    }

    @Override
    public View getView() {
        return null;
    }
}
