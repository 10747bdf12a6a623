/*
 * Shows a read-only label and text side by side, and uses the text as the widget's value.
 */
package form.generator.drupal;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import moscow.business.school.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FormItemType extends FormWidget {

    protected TextView _input;

    public FormItemType(Context context, String field_name, JSONObject property) {
        super(context, field_name, property);
        _layout.setOrientation(LinearLayout.HORIZONTAL);
        _label.setLayoutParams(FormActivity.itemLayoutParams);
        _input = new TextView(context);
        _input.setLayoutParams(FormActivity.itemLayoutParams);
        _input.setTextColor(_context.getResources().getColor(R.color.black));

        // The label is added only when the title is present and neither empty nor the literal text
        // "null", so an untitled item shows just its text.
        if(!(property.optString(FormActivity.SCHEMA_KEY_TITLE).equals("null") || property.optString(FormActivity.SCHEMA_KEY_TITLE).equals(""))) _layout.addView(_label);
        _layout.addView(_input);
    }

    public String getValue() {
        return _input.getText().toString();
    }

    public void setValue(String value) {
        _input.setText(value);
    }

    public void setHint(String value) {
        _input.setHint(value);
    }

    /**
     * Returns data untouched, so an item adds nothing to the submitted data even though getValue
     * returns its text.
     */
    public JSONObject getData(JSONObject data, FormWidget widget) throws JSONException {
        return data;
    }
}
