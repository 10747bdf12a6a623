/*
 * Renders a titled group box holding nested widgets built from its own property object.
 * setChildrens walks every key of the property. Each child object that has a type becomes a widget
 * through FormFunctions.getWidget and receives its default, priority and hint. getData lets each
 * child add its entries to the submitted data in list order, checkValidate delegates to the
 * children, and setValue ignores its argument.
 */
package form.generator.drupal;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import moscow.business.school.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormFieldsetType extends FormWidget {

    protected TextView _input;

    public FormFieldsetType(Activity context, String field_name, JSONObject property) {
        super(context, field_name, property);
        _layout.setOrientation(LinearLayout.VERTICAL);
        _layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.style_form_fieldset));

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, 0, 0, 10);
        _label.setLayoutParams(labelParams);
        _label.setTextSize(22);
        _layout.addView(_label);
    }

    public void setValue(String value) {
    }

    public void setHint(String value) {
        // A fieldset has no input of its own, so its hint is shown nowhere.
        if (_input != null) _input.setHint(value);
    }

    public String checkValidate() {
        return checkChildValidate();
    }

    public JSONObject getData(JSONObject data, FormWidget widget) throws JSONException {
        if(_childrens.size() > 0) {
            for(FormWidget w : _childrens) {
                // Each child may return a different data object, so the result is passed through
                // the loop; with no children the input comes back unchanged.
                data = w.getData(data, w);
            }
        }
        return data;
    }

    public void setChildrens() {
        // A nested fieldset is built by its constructor and again by its parent's call below, so
        // the second build replaces the first instead of adding to it.
        _childrens.clear();
        try {
            JSONArray names = public_property.names();
            for (int i=0;i<names.length();i++){
                String key = names.getString(i);
                JSONObject child;
                // Keys whose value is not a JSON object, such as plain title or type strings, make
                // getJSONObject throw and are skipped.
                try {
                    child = public_property.getJSONObject(key);
                } catch (Exception e) {
                    continue;
                }
                if(child.has(FormActivity.SCHEMA_KEY_TYPE)) {
                    String field_default_value = FormFunctions.getDefault(child);
                    // A child without a priority key gets 0.
                    int field_priority = child.optInt(FormActivity.SCHEMA_KEY_PRIORITY);
                    Map<String, FormWidget> hm = new HashMap<String, FormWidget>();
                    FormWidget field = FormFunctions.getWidget(_context, key, child, hm);
                    // getWidget returns null for an unknown type or a failed constructor, and such
                    // children are left out.
                    if(field!= null){
                        field.setPriority(field_priority);
                        field.setValue(field_default_value);
                        // Calling setChildrens on each child lets nested fieldsets build their own
                        // children recursively.
                        field.setChildrens();
                        if(child.has(FormActivity.SCHEMA_KEY_HINT)) field.setHint(child.getString(FormActivity.SCHEMA_KEY_HINT));
                        _childrens.add(field);
                    }
                }
            }
            Log.v("", "");
        } catch (JSONException e) {
            Log.e("MakeMachine", "generateForm() " + e.getMessage());
        }
    }
}
