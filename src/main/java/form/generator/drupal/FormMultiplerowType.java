/*
 * Collects a list of rows of sub-fields, one row for each entry added through a modal dialog. The
 * constructor reads the sub-field definitions into _fields_row, sorted by weight, and adds a row
 * container and an add button. The button's ClickListener builds a dialog with one labelled
 * EditText per sub-field. addParticipant validates the entered text and appends it to _input as a
 * row, and reDrawParticipants rebuilds the visible list with a remove button for each row.
 * getValue serializes _input as JSON, checkValidate requires at least one row, and _block_add
 * keeps only one dialog open at a time.
 */
package form.generator.drupal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import moscow.business.school.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormMultiplerowType extends FormWidget {
    //ключ - набор полей
    public static String SCHEMA_KEY_FIELDSROW = "#fields_row";
    //ключ - кнопка добавления в модальном окне
    public static String SCHEMA_KEY_BTN_ADD_TITLE = "#add_fields_row_button_title";
    //ключ - объект, из которого берется имя поля
    public static String SCHEMA_KEY_FIELDS_VALUE = "fields_value";
    //Обязательное поле
    public static String SCHEMA_KEY_FIELDS_REQUIRED = "#required";
    //имя поля, будет использоваться как ключ
    public static String SCHEMA_KEY_FIELDS_NAME = "#name";
    //вес включенного в него поля
    public static String SCHEMA_KEY_FIELDS_WEIGHT = "#weight";

    /**
     * Rows entered so far, in the order they were added; each row maps a sub-field name to the
     * text typed for it.
     */
    protected ArrayList<HashMap<String, String>> _input;
    protected LinearLayout _part_container;
    /**
     * True while the add dialog is open. It is set when the dialog opens and cleared by a
     * successful add or by the close button, so repeated taps on the add button cannot open a
     * second dialog.
     */
    protected boolean _block_add = false;

    protected AlertDialog _ad;
    protected Button _btn_add;

    /**
     * Sub-field definitions built by initFieldsRow and sorted by weight; they set both the inputs
     * in the dialog and the lines shown for each stored row.
     */
    protected ArrayList<HashMap<String, String>> _fields_row;
    /**
     * Maps each sub-field's name to its EditText in the open dialog; it is replaced every time the
     * dialog opens.
     */
    protected HashMap<String, View> _dialog_fields_views;

    public FormMultiplerowType(Activity context, String field_name, JSONObject property) {
        // After super, the sub-field definitions are read and the submitted name is replaced by
        // the #name inside fields_value; a schema missing either object ends construction early.
        super(context, field_name, property);

        //сборка полей
        try {
            //Во избежание NULL обрашемся именно к ключу на который есть обязательное правило
            initFieldsRow();
            //в качестве name берем поле 'fields_value"."name'
            _field_name = public_property.getJSONObject(SCHEMA_KEY_FIELDS_VALUE).getString(SCHEMA_KEY_FIELDS_NAME);
        } catch (JSONException error) {
            // After this return, _btn_add and _part_container stay null and no row can be added,
            // so the value stays "{}".
            Log.e("Еба!!", "Не удалось получить типы полей для " + _field_name + ". Message: " + error.getMessage());
            _input = new ArrayList<HashMap<String, String>>();
            return;
        }


        //в начале все пусто... 0 десятков картошек
        _input = new ArrayList<HashMap<String, String>>();

        //подготовка кнопки
        _btn_add = new Button(_context);
        try {
            _btn_add.setText(public_property.getString(SCHEMA_KEY_BTN_ADD_TITLE));
        } catch (JSONException error) {
            _btn_add.setText("Добавить");
            Log.w("Еба!!", "Не удалось получить " + SCHEMA_KEY_BTN_ADD_TITLE + " для кнопки.");
        }
        // The fixed id 666 is what ClickListener's switch matches to open the dialog.
        _btn_add.setId(666);
        _btn_add.setLayoutParams(FormActivity.itemLayoutParams);
        _btn_add.setOnClickListener(new ClickListener());

        //создание контейнера для частей формы (прежде всего присоединенных полей)
        _part_container = new LinearLayout(_context);
        _part_container.setLayoutParams(FormActivity.defaultLayoutParams);
        _part_container.setOrientation(LinearLayout.VERTICAL);
        //отображение
        _layout.addView(_part_container);
        _layout.addView(_btn_add);
    }

    /**
     * Rows are keyed by their position as a string: two rows give
     * {"0":{"name":"A"},"1":{"name":"B"}}, and no rows give "{}". Removing a row shifts the keys
     * of the rows after it down by one.
     */
    public String getValue() {
        JSONObject value = new JSONObject();
        try {
            for (int i = 0; i < _input.size(); i++) {
                JSONObject row = new JSONObject();
                Set<String> keys = _input.get(i).keySet();
                for (String key : keys) {
                    row.put(key, _input.get(i).get(key));
                }
                value.put(String.valueOf(i), row);
            }
            return value.toString();
        } catch (JSONException error) {
            Log.e("Еба!!", "Не удалось получить данные из массива значений для MultipleRows. " + error.getMessage());
        }
        return "";
    }

    public void setValue(String value) {
    }

    /**
     * Only the number of rows is checked here; required sub-fields are enforced for each row in
     * addParticipant.
     */
    public String checkValidate() {
        if (_input.size() > 0) {
            return "";
        } else {
            _error_message = "■ В поле \"" + getDisplayText() + "\" добавьте, по крайней мере, одну позицию\n";
            return _error_message;
        }
    }


    /**
     * Attached only to _btn_add; on a tap while no dialog is open it builds a fresh dialog from
     * _fields_row.
     */
    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case 666:
                    if (!_block_add) {
                        _block_add = true;
                        _dialog_fields_views = new HashMap<String, View>();
                        //окно
                        AlertDialog.Builder _adb = new AlertDialog.Builder(_context);
                        _adb.setTitle("Форма добавления участника");

                        //наполнение
                        LinearLayout view = (LinearLayout) _context.getLayoutInflater().inflate(R.layout.dialog_add_participant, null);
                        // The inflated layout must provide the fields_container, btn_add and
                        // btn_close ids; inputs are added in _fields_row order.
                        LinearLayout container = (LinearLayout) view.findViewById(R.id.fields_container);

                        for (HashMap<String, String> item : _fields_row) {
                            TextView label = new TextView(_context);
                            String titleSuffix = "";
                            // A sub-field counts as required when its definition has the #required
                            // key at all, whatever value that key holds.
                            if (item.containsKey(SCHEMA_KEY_FIELDS_REQUIRED)) {
                                titleSuffix = "<font color=\"red\"><sup>*</sup></font>";
                            }
                            label.setText(Html.fromHtml(item.get(FormActivity.SCHEMA_KEY_TITLE) + ":" + titleSuffix));

                            EditText input = new EditText(_context);

                            container.addView(label);
                            container.addView(input);
                            _dialog_fields_views.put(item.get(SCHEMA_KEY_FIELDS_NAME), input);
                        }


                        Button btn_add = (Button) view.findViewById(R.id.btn_add);
                        btn_add.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addParticipant();
                            }
                        });

                        Button btn_close = (Button) view.findViewById(R.id.btn_close);
                        btn_close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _ad.cancel();
                                _block_add = false;
                            }
                        });

                        //сборка диалога
                        _adb.setView(view);
                        // Not cancelable, so the dialog closes only through its add or close
                        // button, and both of them reset _block_add.
                        _adb.setCancelable(false);
                        _adb.create();
                        _ad = _adb.create();
                        _ad.show();
                    }
                    break;
                case R.id.remove_participant:
                    Log.v("", "remove_parrttrrtr");
                    break;
                default:
            }
        }
    }

    protected void addParticipant() {
        // Every required field is checked before the result is used, so all empty required inputs
        // turn pink at once, not just the first one.
        boolean validate = true;
        //валидация полей
        for (HashMap<String, String> item : _fields_row) {
            if (item.containsKey(SCHEMA_KEY_FIELDS_REQUIRED)) {
                EditText edit = (EditText) _dialog_fields_views.get(item.get(SCHEMA_KEY_FIELDS_NAME));
                if (edit.getText().toString().length() == 0) {
                    //пометить ошибку акцентировав внимание на поле
                    edit.setBackgroundColor(_context.getResources().getColor(R.color.pink));
                    validate = false;
                } else {
                    edit.setBackgroundColor(_context.getResources().getColor(R.color.white));
                }
            }
        }

        // The row is stored and the dialog closed only on success; on failure the dialog stays
        // open with the pink fields.
        if (validate) {
            HashMap<String, String> hm = new HashMap<String, String>();
            // Every sub-field gets an entry, required or not; a blank input is stored as an empty
            // string.
            for (HashMap<String, String> item : _fields_row) {
                EditText edit = (EditText) _dialog_fields_views.get(item.get(SCHEMA_KEY_FIELDS_NAME));
                hm.put(item.get(SCHEMA_KEY_FIELDS_NAME), edit.getText().toString());
            }
            _input.add(hm);
            _ad.cancel();
            _block_add = false;
            reDrawParticipants();
        }
    }

    /**
     * Rebuilds the whole list from _input each time, so the row numbers #1, #2, … always match the
     * current positions after adds and removals.
     */
    protected void reDrawParticipants() {
        //затираем все
        _part_container.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //обрабатываем
        for (int i = 0; i < _input.size(); i++) {
            //получаем шаблон
            View rowView = inflater.inflate(R.layout.dialog_participant_row, null);
            //извлекаем контейнер для полей
            LinearLayout wrapper_for_fields = (LinearLayout) rowView.findViewById(R.id.wrapper_for_fields);
            //индекс
            ((TextView) rowView.findViewById(R.id.part_number)).setText("#" + (i + 1));
            //кнопка удаления
            Button btn_remove = (Button) rowView.findViewById(R.id.remove_participant);
            // The tag is the row map itself. List.remove(Object) matches with equals, and HashMap
            // equality compares contents, so when two rows hold identical text the earlier of them
            // is removed.
            btn_remove.setTag(_input.get(i));
            btn_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _input.remove(v.getTag());
                    reDrawParticipants();
                }
            });

            //заполняем текстом из _input сейв
            for (HashMap<String, String> item : _fields_row) {
                TextView tv = new TextView(_context);
                tv.setText(Html.fromHtml("<b><font color=\"black\">" + item.get(FormActivity.SCHEMA_KEY_TITLE) + ": </font></b><font color=\"black\">" + _input.get(i).get(item.get(SCHEMA_KEY_FIELDS_NAME)) + "</font>"));
                wrapper_for_fields.addView(tv);
            }
            //обвес вьюхи
            _part_container.addView(rowView);
        }
    }

    /**
     * Throws JSONException when #fields_row is missing or a sub-field entry is not an object; the
     * constructor then stops setting up the widget.
     */
    protected void initFieldsRow() throws JSONException {
        JSONObject field_names = public_property.getJSONObject(SCHEMA_KEY_FIELDSROW);
        JSONArray names = field_names.names();
        JSONArray paramsNames;
        JSONObject params;
        HashMap<String, String> hm;
        // Each entry holds every parameter of one sub-field as a string, plus its own key under
        // "#name" and its weight, 0 when missing, under "#weight".
        _fields_row = new ArrayList<HashMap<String, String>>(names.length());
        for (int i = 0; i < names.length(); i++) {
            String field_name = names.getString(i);
            //Все значения приводим к строке
            hm = new HashMap<String, String>();
            params = field_names.getJSONObject(field_name);
            paramsNames = params.names();
            for (int j = 0; j < paramsNames.length(); j++) {
                String paramTitle = paramsNames.getString(j);
                // getString turns numbers and booleans into their text, so every parameter is
                // stored as a string.
                hm.put(paramTitle, params.getString(paramTitle).toString());
            }
            hm.put(SCHEMA_KEY_FIELDS_NAME, field_name);
            // This is written after the copy loop, so the normalized weight replaces the copied
            // one: a weight of 3 becomes "3", and a missing weight becomes "0".
            hm.put(SCHEMA_KEY_FIELDS_WEIGHT, String.valueOf(params.optInt(SCHEMA_KEY_FIELDS_WEIGHT)));
            _fields_row.add(hm);
        }

        //сортировка _fields_row
        Collections.sort(_fields_row, new PriorityComparisonFieldMultiple());
    }

    /**
     * Sorts by ascending weight; for example, weights 5, -1 and 0 sort to -1, 0, 5. Parsing cannot
     * fail, because initFieldsRow always stores an integer string.
     */
    class PriorityComparisonFieldMultiple implements Comparator<HashMap<String, String>> {

        @Override
        public int compare(HashMap<String, String> item1, HashMap<String, String> item2) {
            // Equal weights keep the schema's order.
            return Integer.valueOf(item1.get(FormMultiplerowType.SCHEMA_KEY_FIELDS_WEIGHT)).compareTo(Integer.valueOf(item2.get(FormMultiplerowType.SCHEMA_KEY_FIELDS_WEIGHT)));
        }
    }
}
