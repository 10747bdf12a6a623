/*
 * Builds the shared base of a form field from a JSON property: the constructor reads the field
 * name, the required flag and the title, makes a vertical layout with a bold label, then calls the
 * setChildrens hook so subclasses can add nested widgets. Subclasses override getValue, setValue
 * and similar no-op methods. checkValidate walks the child widgets first, and only then checks
 * this widget's own value. Toggle maps, set from outside, turn the current value into lists of
 * names to show or hide.
 */
package form.generator.drupal;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import moscow.business.school.R;

import org.json.JSONException;
import org.json.JSONObject;

abstract class FormWidget 
{
	protected boolean _required = false;
	protected String _field_name;	
	protected String _displayText;
	protected String _titleSuffix;
	protected String _parent_name;
	protected int _priority;	
	protected FormActivity.FormWidgetHandler _widgetHandler = null;
	protected boolean _hasName = true;
	protected ArrayList<FormWidget> _childrens;
	/**
	 * Template for the empty-field message; the %:::% placeholder is swapped for the display text
	 * in checkValidate.
	 */
	protected String _error_message = "■ Поле \"%:::%\" обязательно для заполнения.\n";
	protected LinearLayout _layout;
	protected TextView _label;	
	protected HashMap<String, ArrayList<String>> _toggles;
	protected HashMap<String, ArrayList<String>> _togglesRequired;
	protected Activity _context;
	protected FormActivity.FormWidgetToggleHandler _handler;
	protected View _view;
	
	public JSONObject public_property;
	
	public FormWidget(Context context, String name, JSONObject property) 
	{
		//Создаем LinearLayout
		_context = (Activity)context;
		_layout = new LinearLayout(context);
		// FormActivity.defaultLayoutParams is a static object shared by every widget, so this
		// margin change also applies to every layout and label that uses it.
		FormActivity.defaultLayoutParams.setMargins(0, 0, 0, 10);
		_layout.setLayoutParams(FormActivity.defaultLayoutParams);
		_layout.setOrientation(LinearLayout.VERTICAL); //set vertical orientation
		
		try
		{
			// If the property has no name key, the schema key passed in is used instead, and
			// hasName() reports false.
			_field_name = property.getString(FormActivity.SCHEMA_KEY_NAME);
		}
		catch (JSONException e)
		{
			Log.w("Еба!!", "Не удалось получить имя виджета для \"" + name + "\"!! Было присвоено значение: \"" + name + "\". Сообщение: " + e.getMessage());
			_field_name = name;
			_hasName = false;
		}
		
		public_property = property;
		
		try 
		{
			if (public_property.has(FormActivity.SCHEMA_KEY_REQUIRED)) 
			{
				// Only the string values "true" or "1" mark the field as required; any other
				// value, or a JSON error, leaves it optional.
				if ((public_property.getString(FormActivity.SCHEMA_KEY_REQUIRED).toString().equals("true"))||(public_property.getString(FormActivity.SCHEMA_KEY_REQUIRED).toString().equals("1"))) 
				{
					_required = true;
				}
			}
			
		} 
		catch (JSONException e) {}			

		_titleSuffix = "";
		// Required fields get an asterisk, which setLabelText shows as a red superscript.
		if (required()) {
			_titleSuffix = "*";
		}
		
		try
		{
			_displayText = property.getString(FormActivity.SCHEMA_KEY_TITLE);
		}
		catch (JSONException e)
		{
			_displayText = "";
		}
		
		//Создание label
		_label = new TextView(_context);				
		_label.setLayoutParams(FormActivity.defaultLayoutParams);
		_label.setTextColor(_context.getResources().getColor(R.color.black));
		_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		setLabelText();
		//Создание label end
		
		_childrens = new ArrayList<FormWidget>();
		// Subclass hook; it runs last, after the name, required flag, title and label are set, so
		// overrides can read them.
		setChildrens();
		
		
	}
	
	/**
	 * Each call adds the children's views to the layout again through insertIntoLayout, so call it
	 * once per widget.
	 */
	public View getView() {
		
		insertIntoLayout();
		return _layout;
	}
	
	public boolean hasName() {
		
		return _hasName;
	}
	
	public void setLabelText() {
		
		// For example, the title "Email" on a required field is shown as bold "Email:" with a red
		// superscript "*".
		_label.setText(Html.fromHtml("<b>" + getDisplayText() + ":<font color=\"red\"><sup>" + getTitleSuffix() + "</sup></font></b> "));
		
	}
	
	/**
	 * 
	 * @return string of errors in childrens widgets or empty string if no errors found
	 */
	public String checkChildValidate() {
		
		String childrens_errors = "";
		if (_childrens.size() > 0) {
			
			// Children are checked in list order, and their messages are joined with no separator;
			// each message ends with its own newline.
			for (FormWidget widget : _childrens) 
			{
				String errors = widget.checkValidate();
				if (errors.length() > 0)
				{
					childrens_errors += errors;
				}
			}
		}
		
		return childrens_errors;
	}
	
	/**
	 * 
	 * @return string of errors in childrens widgets or error message if widget is empty or "" if no errors found
	 */
	public String checkValidate() {
		
		// Errors from children take priority; this widget's own value is checked only when every
		// child passes.
		String childrens_errors = checkChildValidate();
		if (childrens_errors.length() > 0)
		{
			return childrens_errors;
		}
		else
		{
			if ((getValue().length() == 0)) 
			{
				// The replacement is stored back into _error_message, so later calls and
				// getErrorMessage return the already-filled text.
				_error_message = FormFunctions.str_replace(_error_message, "%:::%", getDisplayText());
				return _error_message;
			}
		}
		
		return "";
				
	}
	
	public String getErrorMessage() {
		
		return _error_message;
	}
	
	public void setVisibility(int value) 
	{
		_layout.setVisibility(value);		
	}
	
	/**
	 * 
	 * @return true or false if widget requires manual fill in
	 */
	public boolean required() {
		
		return _required;
	}
	
	public ArrayList<FormWidget> getChildrens() {
		
		return _childrens;
	}
	
	public void setChildrens() {
		
	}
	
	public void setWidgetHandler(FormActivity.FormWidgetHandler widgetHandler) {
		
	}
	
	public String getValue() {
		
		return "";
	}
	
	/**
	 * Writes the passed widget's property name and value into the given object, replacing any
	 * earlier value under that key, and returns that same object.
	 */
	public JSONObject getData(JSONObject data, FormWidget widget) throws JSONException
    {

        data.put(widget.getPropertyName(), widget.getValue());

        return data;
    }
	
	public void setValue(String value) {
		
	}
	
	public void setValueAutopick(String value, boolean autopick) {
		
	}
	
	public void setHint(String value) 
	{
		
	}
	
	public void setModifiers(JSONObject modifiers) {
		
	}
	
	public void setPriority(int value) {
		
		_priority = value;
	}
	
	public int getPriority() {
		
		return _priority;
	}
	
	public String getPropertyName() {
		
		return _field_name;
	}
	
	public String getDisplayText() {
		
		return _displayText;	
	}
	
	public String getTitleSuffix() {
		
		return _titleSuffix;
	}
	
	public String toTitleCase(String input) {
		
        // Example: "  hello WORLD" is trimmed and lowercased to "hello world". The first letter
        // after the start or after whitespace is then uppercased, giving "Hello World".
        char[] text = input.trim().toLowerCase().toCharArray();
        boolean uc = false;

        for (int i = 0; i < text.length; i++) 
        {
            if (!uc && Character.isLetter(text[i]))
            {
                text[i] = Character.toUpperCase(text[i]);
                uc = true;
            }
            else if (Character.isWhitespace(text[i]))
            {
                uc = false;
            }
        }

        return String.valueOf(text);
    }
    
    public void setToggles(HashMap<String, ArrayList<String>> value) {
		
		_toggles = value;
	}
	
	public void setTogglesRequired(HashMap<String, ArrayList<String>> value) {
		
		_togglesRequired = value;
	}
	
	public ArrayList<String> getToggledOn() 
	{		
		if (_toggles == null) return new ArrayList<String>();
		
		// Looks up the list for the widget's current value; with no map, or no entry for that
		// value, an empty list is returned.
		return (_toggles.get(getValue()) != null) ? _toggles.get(getValue()) : new ArrayList<String>();
	}
	
	public ArrayList<String> getToggledOff() 
	{		
		ArrayList<String> list = new ArrayList<String>();	
		
		if (_toggles == null) return list;
		
		// Joins the lists of every key other than the current value, in map order, so duplicates
		// may appear.
		Set<String> set = _toggles.keySet();
		
		for (String s : set) 
		{
			if (!s.equals(getValue())) 
			{
				ArrayList<String> one_toggle = _toggles.get(s);
				
				// If any other key maps to null, everything gathered so far is dropped and an
				// empty list is returned.
				if (one_toggle == null) return new ArrayList<String>();
				
				for (int i = 0; i < one_toggle.size(); ++i) {
					list.add(one_toggle.get(i));					
				}
			}
		}	
		
		return list;
	}
	
	public ArrayList<String> getToggledOnRequired() 
	{		
		// Same lookup as getToggledOn, but over the required-toggle map.
		if (_togglesRequired == null) return new ArrayList<String>();
		return (_togglesRequired.get(getValue()) != null) ? _togglesRequired.get(getValue()) : new ArrayList<String>();
	}
	
	public ArrayList<String> getToggledOffRequired() 
	{		
		ArrayList<String> list = new ArrayList<String>();	
		
		if (_togglesRequired == null) return list;
		
		Set<String> set = _togglesRequired.keySet();
		
		for (String s : set) 
		{
			if (!s.equals(getValue())) 
			{
				ArrayList<String> one_toggle = _togglesRequired.get(s);
				
				if (one_toggle == null) return new ArrayList<String>();
				
				for (int i = 0; i < one_toggle.size(); ++i) {
					list.add(one_toggle.get(i));					
				}
			}
		}	
		
		return list;
	}
	
	public void setToggleHandler(FormActivity.FormWidgetToggleHandler handler) 
	{
		_handler = handler;
	}
	
	public void insertIntoLayout()
	{
		// Adds each child's view in list order below this widget's own content.
		if (_childrens.size() > 0) 
		{
			for (int i = 0; i < _childrens.size(); i++) 
			{				
				View view = _childrens.get(i).getView();
				_layout.addView(view);
				Log.v("","");
			}
		}
	}
}
