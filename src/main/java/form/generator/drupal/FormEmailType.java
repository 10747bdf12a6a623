/*
 * Builds a single-line text input for an e-mail address, uses its text as the widget's value, and
 * validates it on demand.
 */
package form.generator.drupal;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import moscow.business.school.Functions;
import moscow.business.school.R;

import org.json.JSONObject;

public class FormEmailType extends FormWidget {

    protected EditText _input;

    public FormEmailType(Context context, String field_name, JSONObject property) {
        super(context, field_name, property);
        _input = new EditText(context);
        _input.setLayoutParams(FormActivity.defaultLayoutParams);
        _input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        _input.setSingleLine(true);

        _input.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.input));

        _layout.addView(_label);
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

    public void setChildrens() {}

    /**
     * Checks run in order and the first failure wins: any message from child widgets, then an
     * empty value, then an address rejected by Functions.eMailValidation. The chosen message is
     * also stored in _error_message, and an empty string means valid.
     */
    public String checkValidate() {
        if(checkChildValidate().length() > 0) {
            return checkChildValidate();
        } else {
            if(getValue().length() == 0) {
                _error_message = "■ Поле \"" + getDisplayText() + "\" обязательно для заполнения.\n";
                return _error_message;
            } else {
                if (!Functions.eMailValidation(getValue())) {
                    _error_message = "■ В поле \"" + getDisplayText() + "\" укажите корректный E-mail.\n";
                    return _error_message;
                }
            }
            return "";
        }
    }
}
