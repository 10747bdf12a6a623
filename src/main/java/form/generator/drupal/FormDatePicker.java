/*
 * Shows a date field as a button whose text holds the chosen date as dd.MM.yyyy, or the
 * placeholder "__.__.____" when none is set. Tapping the button runs ClickListener, which parses
 * the current text into year, month and day and opens a DatePickerDialog seeded with them.
 * DatePickerListener then writes the picked date back onto the button in the same zero-padded
 * form. The button text is the state the listeners and accessors share, and getValue reports the
 * placeholder as an empty string.
 */
package form.generator.drupal;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class FormDatePicker extends FormWidget {
    /**
     * Placeholder meaning no date yet; getValue maps it to an empty string, and onClick tests for
     * it to choose the starting year.
     */
    protected final String DEFAULT_VALUE = "__.__.____";
    int myYear = 2012;
    int myMonth = 1;
    int myDay = 1;

    protected Button _input;

    public FormDatePicker(Activity context, String field_name, JSONObject property) {
        super(context, field_name, property);

        try {
            // The nested "date" object supplies the field name when it has a name key; on failure
            // _field_name keeps the value it held before this line and only a warning is logged.
            _field_name = property.getJSONObject("date").getString(FormActivity.SCHEMA_KEY_NAME);
        } catch (JSONException e) {
            Log.w("Ёба!!", "Не удалось получить имя для переменной типа Дата");
        }
        _input = new Button(context);
        _input.setLayoutParams(FormActivity.itemLayoutParams);
        _input.setOnClickListener(new ClickListener());
        _layout.addView(_label);
        _layout.addView(_input);
    }

    public String getValue() {
        String value = _input.getText().toString();
        if(value.equals(DEFAULT_VALUE)) value = "";
        return value;
    }

    public void setValue(String value) {
        if(value != null) {
            _input.setText(value);
        } else {
            // A null value resets the button to the placeholder, which getValue then reports as
            // empty.
            _input.setText(DEFAULT_VALUE);
        }
    }

    public void setHint(String value) {
        _input.setHint(value);
    }

    class ClickListener implements View.OnClickListener {
        public void onClick(View v) {
            int year;
            // Month is 0-based as DatePickerDialog expects, so the default 0 is January.
            int month = 0;
            int day = 1;
            if  (_input.getText().toString().equals(DEFAULT_VALUE)) {
                // no date chosen yet: start 18 years back
                year = Calendar.getInstance().get(Calendar.YEAR)-18;
            } else {
                // text is "dd.MM.yyyy"
                year = Integer.valueOf(_input.getText().toString().substring(6,10));
                // The stored month is 1-based text, so 1 is subtracted; e.g. "05.03.1990" gives
                // year 1990, month 2 and day 5.
                month = Integer.valueOf(_input.getText().toString().substring(3,5))-1;
                day = Integer.valueOf(_input.getText().toString().substring(0,2));
            }

            DatePickerDialog tpd = new DatePickerDialog(_context, new DatePickerListener(),year, month, day);
            tpd.show();
        }
    }

    class DatePickerListener implements DatePickerDialog.OnDateSetListener {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String day = "";
            String month = "";
            if (dayOfMonth < 10) {
                day += "0";
                day += dayOfMonth;
            } else {
                day += dayOfMonth;
            }
            // The dialog reports months 0-based, so adding 1 restores calendar numbering before
            // padding: (1990, 2, 5) becomes "05.03.1990", the layout onClick parses back.
            monthOfYear = monthOfYear + 1;
            if (monthOfYear < 10) {
                month += "0";
                month += monthOfYear;
            } else {
                month += monthOfYear;
            }
            _input.setText(day + "." + month + "." + year);
        }
    }


}
