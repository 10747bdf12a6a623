package form.generator.drupal;

import android.content.Context;
import android.view.Gravity;
import android.widget.EditText;

import moscow.business.school.R;

import org.json.JSONObject;

/**
 * Multi-line text input ("textarea"); its value is the typed text, so an empty field fails the
 * base required check.
 */
public class FormTextarea extends FormWidget {

    protected EditText _input;

    public FormTextarea(Context context, String field_name, JSONObject property) {
        super(context, field_name, property);
        _input = new EditText(context);
        _input.setLayoutParams(FormActivity.defaultLayoutParams);
        _input.setSingleLine(false);
        _input.setMinLines(3);
        _input.setGravity(Gravity.TOP | Gravity.LEFT);

        _input.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.input));

        _layout.addView(_label);
        _layout.addView(_input);
    }

    public String getValue() {
        return _input.getText().toString();
    }

    /**
     * A null value (no "#default_value") leaves the field empty.
     */
    public void setValue(String value) {
        _input.setText(value);
    }

    public void setHint(String value) {
        _input.setHint(value);
    }
}
