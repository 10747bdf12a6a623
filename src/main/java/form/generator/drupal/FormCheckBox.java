package form.generator.drupal;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Single check box ("checkbox") with its label beside it. The value is "1" when checked and ""
 * when unchecked, so an unchecked required box fails the base required check (empty means
 * missing), and "#states" rules on it use {"value": "1"}.
 */
public class FormCheckBox extends FormWidget {

    public static final String VALUE_CHECKED = "1";
    public static final String VALUE_UNCHECKED = "";

    protected CheckBox _input;

    public FormCheckBox(Context context, String field_name, JSONObject property) {
        super(context, field_name, property);
        // The box comes before its label, so the row lays out left to right with both centred
        // vertically.
        _layout.setOrientation(LinearLayout.HORIZONTAL);
        _layout.setGravity(Gravity.CENTER_VERTICAL);

        _input = new CheckBox(context);
        _input.setLayoutParams(FormActivity.itemLayoutParams);

        _layout.addView(_input);
        _layout.addView(_label);
    }

    public String getValue() {
        return _input.isChecked() ? VALUE_CHECKED : VALUE_UNCHECKED;
    }

    /**
     * "1" or "true" (a JSON true read as a string) checks the box; anything else, null included,
     * unchecks it.
     */
    public void setValue(String value) {
        _input.setChecked(VALUE_CHECKED.equals(value) || "true".equals(value));
    }

    /**
     * Both checking and unchecking re-apply the "#states" that depend on this box. _handler is
     * read when the event fires, so a handler set later is the one called.
     */
    class CheckedHandler implements CompoundButton.OnCheckedChangeListener {

        protected FormWidget _widget;

        public CheckedHandler(FormWidget widget) {
            _widget = widget;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (_handler != null) {
                _handler.toggle(_widget);
            }
        }
    }

    @Override
    public void setToggleHandler(FormActivity.FormWidgetToggleHandler handler) {
        super.setToggleHandler(handler);
        // setOnCheckedChangeListener replaces any earlier listener, so calling this twice still
        // gives one toggle per change.
        _input.setOnCheckedChangeListener(new CheckedHandler(this));
    }
}
