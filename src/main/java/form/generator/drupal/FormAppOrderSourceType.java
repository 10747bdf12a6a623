/*
 * A hidden field that always saves the value "android" and ignores any default or populated value.
 * It returns no view, so generateForm adds nothing for it to the layout.
 */
package form.generator.drupal;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

public class FormAppOrderSourceType extends FormWidget {
	
	protected String _value;
	protected Context _context;
	
	public FormAppOrderSourceType(Context context, String field_name, JSONObject property) {
		super(context, field_name, property);
	}
	
	@Override
	public String getValue() {
		return "android";
	}
	
	@Override
	public void setValue(String value) {
		
	}
	
	@Override
	public View getView() {
		return null;
	}
}
