/*
 * Builds a form field where the user types a place name, fetches matching settlements from a
 * geocoder web service, and keeps the picked entry as a map of location, city, region and country.
 * Each text change of two or more characters starts a SearchProcess task. The task waits half a
 * second and queries only if its text is still the latest search key; its results replace the
 * parallel lists _locality (labels) and _locality_array (address maps) and fill the dropdown. A
 * pick stores the map in _value and swaps the input for an underlined label, and tapping that
 * label clears the choice.
 */
package form.generator.drupal;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import moscow.business.school.Functions;
import moscow.business.school.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormAutocomplete extends FormWidget {
	
	protected AutoCompleteTextView _input;
	/**
	 * Dropdown labels; entry i matches entry i of _locality_array. Replaced as a whole by each
	 * successful search rather than edited in place.
	 */
	protected ArrayList<String> _locality = new ArrayList<String>();
	/**
	 * Address maps with keys location, city, region and country, parallel to _locality; null until
	 * the first successful search.
	 */
	protected ArrayList<HashMap<String, String>> _locality_array;
	protected String _field_name;
	/**
	 * Set by setValueAutopick and cleared by the next successful search, which then picks the
	 * first result on its own.
	 */
	protected boolean _autopick = false;
	/**
	 * Text of the most recent search request; a task whose key no longer equals it skips the
	 * network call.
	 */
	protected String _searchKey;

	protected TextView _selected_text;
	protected RelativeLayout _field_wrapper;
	protected ProgressBar _loader;
	
	/**
	 * The chosen address map; an empty map means nothing is chosen, and both checkValidate and
	 * getData read it.
	 */
	protected HashMap<String,String> _value;
	
	public FormAutocomplete(final Context context,String field_name, JSONObject property) {
		super(context,field_name,property);
		
		this.init_elements();
		
		// Обработчик события добавления букв
		_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skips texts that are already dropdown labels, such as the text the view fills in
                // after a pick, and texts shorter than two characters. Every other change starts
                // its own task; older tasks drop out after their pause because _searchKey has
                // moved on.
                if (!_locality.contains(s.toString()) && s.length() > 1)
                {
                	_searchKey = s.toString();
                    SearchProcess process = new SearchProcess();
                    _loader.setVisibility(View.VISIBLE);
                    process.setData(_input);
                    process.execute(_searchKey);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
		
		
		
		// Обработчик события выбора значения из списка 
	    _input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> av, View arg1, int index, long arg3) {
	            // _locality and _locality_array are filled in step by the same loop, so one index
	            // points to the same place in both. The dropdown may show a filtered part of the
	            // list, so the tapped entry is looked up in _locality.
	            index = _locality.indexOf(av.getItemAtPosition(index));
	            if(_locality_array.size()!=0){
	            	if (index < _locality_array.size()) {
		            	_value = _locality_array.get(index);
		            	
		            	_selected_text.setVisibility(View.VISIBLE);
		                String text = _locality.get(index);
		                SpannableString spanText = new SpannableString(text);
		                spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), 0);
		                _selected_text.setText(spanText);
		            	_input.setVisibility(View.GONE);
		            	
	            	}
	            }
	        }
	    });
		
		
	    
	    // _loader is added after _input so it draws over the right edge of the field, where its
	    // layout rules from init_elements place it.
	    _field_wrapper.addView(_input);
	    _field_wrapper.addView(_loader);
		_layout.addView(_label);
	    _layout.addView(_field_wrapper);
	    _layout.addView(_selected_text);
	    
	    // Starts empty so checkValidate reports the field as unfilled until a pick.
	    _value = new HashMap<String, String>();
	    
	}

	/**
	 * Builds every view that the constructor later wires to listeners and adds to _layout, so it
	 * must run first. The label text comes from the location title in public_property, falling
	 * back to the Russian word for city when that key is missing.
	 */
	protected void init_elements() {
		_field_wrapper = new RelativeLayout(_context);
		_field_wrapper.setLayoutParams(FormActivity.defaultLayoutParams);
		
		_selected_text = new TextView(_context);
	    _selected_text.setLayoutParams(FormActivity.defaultLayoutParams);
	    _selected_text.setVisibility(View.GONE);
	    _selected_text.setTextColor(_context.getResources().getColor(R.color.selectedLocation));
	    _selected_text.setTextSize(20);
	    _selected_text.setClickable(true);
	    
	    // Нажатие на выбранный город сбрасывает выбор и возвращает поле ввода
	    _selected_text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A new empty map rather than clearing the old one, because the old map is also an
				// element of _locality_array.
				_value = new HashMap<String, String>();
				// An empty text starts no search, since onTextChanged needs at least two
				// characters.
				_input.setText("");
				_input.setVisibility(View.VISIBLE);
				_input.requestFocus();
				_selected_text.setVisibility(View.GONE);
			}
		});
	    
		_loader = new ProgressBar(_context, null,
				android.R.attr.progressBarStyleSmall);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params.setMargins(0, 0, 10, 0);
		_loader.setLayoutParams(params);
		_loader.setVisibility(View.GONE);
		
	    try {
        	_displayText = public_property.getJSONObject(FormActivity.FIELD_NAME_LOCATION).getString(FormActivity.SCHEMA_KEY_TITLE);
		} catch (JSONException e1) {
			_displayText = "Город";
		}
	    this.setLabelText();
	    
	    _input = new AutoCompleteTextView(_context);
	    _input.setLayoutParams(FormActivity.defaultLayoutParams);
	    _input.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.input));
	    
	    
	}
	
	public String checkValidate() {
        String error_m = "";
		// A choice exists only after a pick from the list; typed text alone, however complete,
		// leaves _value empty and yields this message. An empty return means the field is valid.
		if (_value.size() == 0) {
            error_m = "\u25A0 "+"Введите город в поле \"" + this.getDisplayText() + "\" и выберите из списка.\n";
            _error_message = error_m;
        }
		return error_m;
		
	}

	public HashMap<String,String> getValueLocation() {
		return _value;
	}
	
	public void setValue(String value) {
		_input.setText(value);
	}
	
	public void setValueAutopick(String value, boolean pick) {
		_autopick = pick;
		_input.setText(value);
	}

	public void setHint(String hint) {
	    _input.setHint(hint);
	}
	
	public JSONObject getData(JSONObject _data, FormWidget object) throws JSONException{
		  // Each value goes under the field's property name with a bracketed sub-key. When _value
		  // is empty the get calls return null, and org.json's put with a null value removes the
		  // key instead of storing it.
		  _data.put(object.getPropertyName()+"["+FormActivity.FIELD_NAME_LOCATION+"]",_value.get("location"));
		  _data.put(object.getPropertyName()+"["+FormActivity.FIELD_NAME_LOCATION_CITY+"]",_value.get("city"));
		  _data.put(object.getPropertyName()+"["+FormActivity.FIELD_NAME_LOCATION_REGION+"]",_value.get("region"));
		  _data.put(object.getPropertyName()+"["+FormActivity.FIELD_NAME_LOCATION_COUNTRY+"]",_value.get("country"));
		return _data;
	}
	
	
	/**
	 * Runs one geocoder query off the UI thread and gives the outer class the lists that the
	 * dropdown shows.
	 */
	class SearchProcess extends  AsyncTask<String, Boolean, Boolean>{
	
		/**
		 * The input whose adapter and dropdown this task updates; setData must set it before
		 * execute.
		 */
		AutoCompleteTextView autocompleteText;
		JSONArray jsonArray;
    	JSONObject jsonObject;
        String element;
        JSONObject local_kind;
        String local_kind_string;
        String description;
        String rows; 
		ArrayAdapter<String> adapter;
		/**
		 * Per-task result lists, handed to the outer fields only when the task succeeds.
		 */
		ArrayList<String> locality;
		ArrayList<HashMap<String, String>> locality_array;
		
        
		public void setData(AutoCompleteTextView ac){
			autocompleteText = ac;
		}
		
 		@Override
		protected Boolean doInBackground(String... keys) {
			// The task fills its own lists and onPostExecute hands them to the widget, so the lists
			// of the shown dropdown stay in place while a newer search runs.
			locality = new ArrayList<String>();
			locality_array = new ArrayList<HashMap<String,String>>();
			
			boolean result = false;
		
			try {
				// Debounce pause: typing "Mo" and then "Mos" within 500 ms starts two tasks, but
				// the first one then sees _searchKey "Mos", differs from its key "Mo", and returns
				// false without a request.
				Thread.sleep(500);
		    } catch (Exception e) {
		    	
		    }
			// Запрос выполняется только если ключ не изменился за время паузы
			if (_searchKey.equals(keys[0])) {
		    	// result is set before the request, so an IO failure still shows the (possibly
		    	// partial) list, while a JSON or other error hides it.
		    	result = true;
					try {
						String jsonLocality = Functions.getStringContent("http://geocode-maps.yandex.ru/1.x/?geocode="+URLEncoder.encode(keys[0],"UTF-8")+"&format=json");
						
						jsonArray = new JSONObject(jsonLocality).getJSONObject("response").getJSONObject("GeoObjectCollection").getJSONArray("featureMember");
						// Only GeoObjects whose geocoder kind is locality become entries, and each
						// adds one label and one map, which keeps the two lists index-aligned.
						for (int i=0; i<jsonArray.length(); i++) {
						    jsonObject = jsonArray.getJSONObject(i);
			                element = jsonObject.getString("GeoObject");
			                jsonObject = new JSONObject(element);
			                local_kind = jsonObject.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData");
			                if (local_kind.getString("kind").toString().equals("locality")) {
			                	element = jsonObject.getString("name").toString();
			                    description= jsonObject.getString("description");
			                    String insert;
			                	// The label joins name and description unless they match: name
			                	// "Kazan" with description "Russia" gives "Kazan (Russia)".
			                	if (element.equals(description)) insert = element;
			                	else insert = element+" ("+description+")";
			                    locality.add(insert);
			                    
			                    // A missing Country object throws JSONException, which ends the
			                    // loop and makes the task return false, so no part of this result
			                    // is shown.
			                    JSONObject address_json = local_kind.getJSONObject("AddressDetails").getJSONObject("Country");
			                    String country = address_json.getString("CountryName").toString();
			                    String city;
			                    // Missing locality details fall back to the displayed name, and a
			                    // missing administrative area leaves region empty rather than
			                    // failing the entry.
			                    try{
			                    	city = address_json.getJSONObject("Locality").getString("LocalityName").toString();
			                    }catch (Exception e){
			                    	city = element;
			                    }
			                    String region = "";
			                    try{
			                    	region = address_json.getJSONObject("AdministrativeArea").getString("AdministrativeAreaName").toString();
			                    }catch (Exception e){
			                    	
			                    }
		                        HashMap<String,String> hm = new HashMap<String, String>();

			                    hm.put("location", insert);
			                    hm.put("city", city);
			                    hm.put("region", region);
			                    hm.put("country", country);
			                    locality_array.add(hm);
			                }
				        }
						
						
					} catch (IOException e) {
						Log.e("Еба!!","IOE: "+e.getMessage());
					} catch (JSONException e) {
						Log.e("Еба!!","JSON: "+e.getMessage());
						result = false;
					} catch (Exception e) {
						result = false;
					}
			}
				
			return result;
		}
		
		
		@Override
        protected void onPostExecute(Boolean result) {
	        // On failure or a stale key the shown lists and adapter stay as they were; only the
	        // loader is hidden.
	        if(result){
	            _locality = locality;
	            _locality_array = locality_array;
	            // The adapter wraps the same list object as _locality, which the item click
	            // handler searches with indexOf.
	            adapter = new ArrayAdapter<String>(_context, android.R.layout.simple_dropdown_item_1line, _locality);
	            autocompleteText.setAdapter(adapter);
	            adapter.notifyDataSetChanged();
	            autocompleteText.showDropDown();
	            if (_autopick) {
	            	// Only the search started by setValueAutopick picks on its own.
	            	_autopick = false;
	            	// With no results the autopick request is still consumed, leaving the typed
	            	// text in the input for a manual pick.
	            	if (_locality.size() >= 1) {
	            		autocompleteText.dismissDropDown();
		            	_value = _locality_array.get(0);
		            	
		            	_selected_text.setVisibility(View.VISIBLE);
		                String text = _locality.get(0);
		                SpannableString spanText = new SpannableString(text);
		                spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), 0);
		                _selected_text.setText(spanText);
		            	_input.setVisibility(View.GONE);
		            	
	            	}
	            }
	        }
	        // Runs for every outcome, so each task hides the shared spinner, even while a newer
	        // task is still waiting.
	        _loader.setVisibility(View.GONE);
		}
	}	
	
}
