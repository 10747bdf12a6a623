package form.generator.drupal;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import moscow.business.school.R;

import org.json.JSONObject;

/**
 * Single-line text input ("textfield"); its value is the typed text, so an empty field fails the
 * base required check.
 */
public class FormEditText extends FormWidget {

    protected EditText _input;

    public FormEditText(Context context, String field_name, JSONObject property) {
        super(context, field_name, property);
        _input = new EditText(context);
        _input.setLayoutParams(FormActivity.defaultLayoutParams);
        // The keyboard's action key reads Done. Together with single-line mode, Enter ends input
        // instead of adding a line break. FormTextarea turns single-line mode off again.
        _input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        _input.setSingleLine(true);

        // Replaces the platform's default field background with the app's own input drawable.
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

    /**
     * Every text change re-applies the "#states" that depend on this field.
     */
    class ChangeHandler implements TextWatcher {

        protected FormWidget _widget;

        public ChangeHandler(FormWidget widget) {
            _widget = widget;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // _handler is read when the text changes, so the latest handler set is the one called.
            if (_handler != null) {
                _handler.toggle(_widget);
            }
        }
    }

    @Override
    public void setToggleHandler(FormActivity.FormWidgetToggleHandler handler) {
        // init_states may call this twice (visible and required rules); one watcher is enough.
        if (_handler == null) {
            _input.addTextChangedListener(new ChangeHandler(this));
        }
        // This must run after the null check above, or the first call would already see a handler
        // and add no watcher.
        super.setToggleHandler(handler);
    }
}
