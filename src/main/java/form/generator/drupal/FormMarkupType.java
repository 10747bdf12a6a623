/*
 * Shows two read-only texts side by side: a label taken from the schema's markup-type key and a
 * TextView holding the schema's markup string. getValue and setValue read and write only that
 * TextView's text, so the widget reports whatever markup it displays.
 */
package form.generator.drupal;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class FormMarkupType extends FormWidget {

    protected TextView _input;

    public FormMarkupType(Context context, String field_name, JSONObject property) {
        super(context, field_name, property);

        _layout.setOrientation(LinearLayout.HORIZONTAL);

        // If the markup-type key is missing, the error is only logged and the label keeps the
        // display text the parent constructor gave it.
        try {
            //можем получить по ключу для type=markup
            _displayText = property.getString(FormActivity.SCHEMA_KEY_TYPE_MARKUP).toString();
        } catch (JSONException error) {
            Log.e("Еба!!", "Не удалось задать текст для лейбла " + field_name + " с сообщением: " + error.getMessage());
        }

        _label.setLayoutParams(FormActivity.itemLayoutParams);

        _input = new TextView(context);

        try {
            // A missing markup key leaves the text empty, so getValue returns "".
            _input.setText(property.getString(FormActivity.SCHEMA_KEY_MARKUP).toString());
        } catch (JSONException error) {
            _input.setText("");
        }

        _input.setLayoutParams(FormActivity.itemLayoutParams);

        _layout.addView(_label);
        _layout.addView(_input);
    }

    public String getValue() {
        return _input.getText().toString();
    }

    public void setValue(String value) {
        _input.setText(value);
    }

    @Override
    public void setHint(String hint) {
        _input.setHint(hint);
    }
}
