package form.generator.drupal;

import android.content.Context;
import android.view.Gravity;

import org.json.JSONObject;

/**
 * Multi-line text input ("textarea"): a textfield of at least three lines.
 */
public class FormTextarea extends FormEditText {

    public FormTextarea(Context context, String field_name, JSONObject property) {
        super(context, field_name, property);
        // Undoes the single-line mode FormEditText set.
        _input.setSingleLine(false);
        _input.setMinLines(3);
        // TOP makes typing start on the first line instead of the middle of the three-line box.
        _input.setGravity(Gravity.TOP | Gravity.LEFT);
    }
}
