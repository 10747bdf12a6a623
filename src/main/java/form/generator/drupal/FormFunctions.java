/*
 * Static helpers for building forms from a schema. getWidget is the factory that maps a property's
 * type string to a widget class, and getDefault picks the initial value for a property.
 * str_replace does literal substring replacement.
 */
package form.generator.drupal;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FormFunctions {
    /**
     * Returns a new widget, or null when the type key is missing, unknown or a constructor throws;
     * the cause is only logged, so callers must check for null. The map hm is passed only to the
     * Facebook and VK login widgets.
     */
    public static FormWidget getWidget(Activity context, String field_name, JSONObject property, Map<String, FormWidget> hm){
        try {
            String field_type = property.getString(FormActivity.SCHEMA_KEY_TYPE);
            if(field_type.equals(FormActivity.SCHEMA_KEY_ITEM)){
                return new FormItemType(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_MARKUP)){
                return new FormMarkupType(context, field_name, property);

            } else if(field_type.equals(FormActivity.SCHEMA_KEY_TEXTFIELD)){
                return new FormEditText(context, field_name, property);

            } else if(field_type.equals(FormActivity.SCHEMA_KEY_APP_DISCOUNT)){
                return new FormAppDiscount(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_EMAIL)){
                return new FormEmailType(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_FIELDSET)){
                return new FormFieldsetType(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_TEXTAREA)){
                return new FormTextarea(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_DATE_TEXT)){
                return new FormDatePicker(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_VALUE) || field_type.equals(FormActivity.SCHEMA_KEY_HIDDEN)) {
                return new FormValueType(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_APP_ORDER_SOURCE)) {
                return new FormAppOrderSourceType(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_TYPE_SELECT)) {
                return new FormSpinner(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_RADIOS)) {
                return new FormRadiogroupType(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_APP_DISCOUNT_RADIOS)) {
                return new FormAppDiscount(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_BOOL)) {
                return new FormCheckBox(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_INT)) {
                return new FormNumericEditText(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_MULTIPLEROW)) {
                return new FormMultiplerowType(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_AUTOCOMPLETE)) {
                return new FormAutocomplete(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_SUBMIT)) {
                return new FormButtonSubmit(context, field_name, property);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_APP_FACEBOOK)) {
                return new FormFacebookLogin(context, field_name, property, hm);
            } else if(field_type.equals(FormActivity.SCHEMA_KEY_APP_VK)) {
                return new FormVkLogin(context, field_name, property, hm);
            } else {
                Log.w("!!!", "Найден неопознанный тип поля! \""+field_type+"\"");
            }
        } catch (JSONException e) {
            Log.e("Еба!!", "Вылетело в getWidget() при парсинге Json. Message: "+e.getMessage());
        } catch (Exception e) {
            Log.e("Еба!!", "Вылетело в getWidget(). Message: "+e.getMessage());
        }
        return null;
    }
    /**
     * Item properties take their initial value from the markup key and every other type from the
     * default key; a missing type or key yields null, which FormDatePicker, for example, turns
     * into its placeholder.
     */
    public static String getDefault(JSONObject property) {
        try {
            if (property.getString(FormActivity.SCHEMA_KEY_TYPE).equals(FormActivity.SCHEMA_KEY_ITEM)) {
                return property.getString(FormActivity.SCHEMA_KEY_TYPE_MARKUP);
            } else {
                return property.getString(FormActivity.SCHEMA_KEY_DEFAULT);
            }
        } catch (JSONException e) {
            return null;
        }
    }
    /**
     * Replaces every non-overlapping occurrence of pattern, scanning left to right; e.g. ("a-b-c",
     * "-", "+") gives "a+b+c". The pattern must be non-empty, because an empty one matches at s
     * again and the loop never advances.
     */
    static String str_replace(String str, String pattern, String replace) {
        int s = 0;
        int e = 0;
        StringBuffer result = new StringBuffer();

        while ((e = str.indexOf(pattern, s)) >= 0) {
            result.append(str.substring(s, e));
            result.append(replace);
            // Resuming after the match keeps the search non-overlapping: for "aaa" with pattern
            // "aa", only the first two characters are replaced, since the next search from index 2
            // finds nothing.
            s = e+pattern.length();
        }
        result.append(str.substring(s));
        return result.toString();
    }
}
