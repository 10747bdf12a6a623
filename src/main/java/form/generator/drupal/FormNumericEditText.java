package form.generator.drupal;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import moscow.business.school.R;

import org.json.JSONObject;

/**
 * Single-line input for whole numbers ("integer"); the keyboard accepts digits only, and the value
 * is the typed text, so an empty field fails the base required check.
 */
public class FormNumericEditText extends FormWidget {

    protected EditText _input;

    public FormNumericEditText(Context context, String field_name, JSONObject property) {
        super(context, field_name, property);
        _input = new EditText(context);
        _input.setLayoutParams(FormActivity.defaultLayoutParams);
        _input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        _input.setSingleLine(true);
        _input.setInputType(InputType.TYPE_CLASS_NUMBER);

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
