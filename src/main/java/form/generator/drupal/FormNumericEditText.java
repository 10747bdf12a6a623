package form.generator.drupal;

import android.content.Context;
import android.text.InputType;

import org.json.JSONObject;

/**
 * Single-line input for whole numbers ("integer"): a textfield whose keyboard accepts digits only.
 */
public class FormNumericEditText extends FormEditText {

    public FormNumericEditText(Context context, String field_name, JSONObject property) {
        super(context, field_name, property);
        // Plain number class without the signed or decimal flags, so the keyboard offers no minus
        // sign and no decimal point.
        _input.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
