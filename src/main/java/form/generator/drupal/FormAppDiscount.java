/*
 * Presents a price calculator for a seminar form: the user picks a date and, where the schema
 * offers them, a pay date in a dialog, and the widget shows the base price, the discounts and the
 * total. The constructor parses the schema into the inner ParseParams, builds the date radio group
 * with its default checked, builds the pay-date group for that date (hidden when it has none) and
 * then draws the collapsed summary. DateSelectListener refills the pay-date group for each new
 * date and PayDateSelectListener redraws; both end in setContentForMainContainer, which also
 * refreshes the dialog's breakdown. The radio groups and labels are fields shared across dialogs,
 * and getData reads the checked ids from them to emit the date and a numbered price breakdown.
 */
package form.generator.drupal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import moscow.business.school.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormAppDiscount extends form.generator.drupal.FormWidget{
	
	public static final String tag = "AppDiscount";
	
	/**
	 * The two SCHEMA_KEY_NAME_ values are not read from the schema: getData appends them in square
	 * brackets to the widget's property name to form the output keys, so a property named p gives
	 * p[seminar_date].
	 */
	public static String
			// JSON-ключи для значений в json-схеме	
			
			SCHEMA_KEY_TITLE_DATE = "#seminar_date_title",
			SCHEMA_KEY_TITLE_BASE_PRICE = "#base_price_title",
			SCHEMA_KEY_TITLE_DISCOUNT_BY_DATE = "#discount_by_date_title",
			SCHEMA_KEY_TITLE_DISCOUNT_BY_APP = "#discount_by_app_enter_title",
			SCHEMA_KEY_TITLE_PAYDATE = "#pay_date_title",
			SCHEMA_KEY_TITLE_TEXTVIEW = "#text_view_title",
			SCHEMA_KEY_TITLE_TEXTVIEW_WITH_DISCOUNT = "#price_title_with_discount",
			SCHEMA_KEY_TITLE_TEXTVIEW_WITHOUT_DISCOUNT = "#price_title_without_discount",

			SCHEMA_KEY_OPTIONS_DATE = "#seminar_date_options",
			SCHEMA_KEY_OPTIONS_PAYDATE = "#pay_date_options",
			
			SCHEMA_KEY_DEFAULT_DATE = "#seminar_date_options_default",
			SCHEMA_KEY_DEFAULT_PAYDATE = "#pay_date_options_default",
			SCHEMA_KEY_DEFAULT_TEXTVIEW = "#text_view_default",
			
			
			SCHEMA_KEY_NAME_DATESELECT = "seminar_date",
			SCHEMA_KEY_NAME_PAYDATE = "seminar_discount_value";
					
			protected RadioButton _dateSelectSelectedRadioButton;
			
	protected LayoutInflater _inflater;
	protected View _formView;
	protected LinearLayout _viewDiscount;
	
	protected String _dateSelectTitle="";
	protected TextView _dateSelectLabel;
		
	protected ParseParams _payDateParams;
	
	/**
	 * Both constructor branches that get past the first lookup create _payDate, the hidden branch
	 * included. DateSelectListener relies on it being set.
	 */
	protected RadioGroup _dateSelect,_payDate=null;
	protected boolean _payDateNoItems = false;
	
	protected TextView _payDateLabel;
	protected String _payDateTitle;
	
	protected String _viewDiscountTitle,
		_viewDiscountDefault,
		_viewDiscountBasePriceTitle,
		_viewDiscountEnterByApp,
		_viewDiscountByDateTitle,
		_viewDiscountWithDiscount,
		_viewDiscountWithoutDiscount;
		
	/**
	 * Holds the checked date id when the constructor found no pay-date options for it, and stays
	 * -1 when options were found. DateSelectListener hides the pay-date group only when the user
	 * returns to this id.
	 */
	private int radioButtonWithoutPayDate = -1;
 	
	protected TextView _viewDiscountLabel;

	/**
	 * Scratch fields reused by each option loop in the constructor and in DateSelectListener. They
	 * hold the last option read, not a selection.
	 */
	protected String name,value;
	
	/**
	 * The most recent dialog from showSelectDateAlert; each call replaces it.
	 */
	protected AlertDialog _ad;
	
	public FormAppDiscount(Context context, String field_name,JSONObject property) {
		
		super(context,field_name,property);
		
		_inflater=  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflating into _layout attaches the summary layout to the widget's own view. Its
		// textView1 and textView2 are the header and price lines that setContentForMainContainer
		// rewrites.
		_formView= _inflater.inflate(R.layout.activity_formapi_discount_layout, _layout);
		
		LinearLayout container = (LinearLayout) _formView.findViewById(R.id.container);
		// Tapping the summary row opens the selection dialog through OnArrowClick.
		container.setOnClickListener(new OnArrowClick());
		
		_viewDiscount = new LinearLayout(_context);
		_viewDiscount.setLayoutParams(FormActivity.defaultLayoutParams);
		_viewDiscount.setOrientation(LinearLayout.VERTICAL);
		
		try {
			
			Log.w("TESTING", public_property.toString());
						
			// ParseParams must be built before anything else reads it. Its constructor also fills
			// _viewDiscountDefault and catches its own JSONExceptions, so missing keys leave its
			// fields at their defaults rather than stopping construction.
			_payDateParams= new ParseParams(public_property);
			
			// A missing title key jumps to the catch, so the titles after it stay null and
			// _viewDiscountLabel may be left unset.
			_viewDiscountTitle = public_property.getString(SCHEMA_KEY_TITLE_TEXTVIEW);
			
			_viewDiscountLabel = new TextView(_context);
			_viewDiscountLabel.setText(_viewDiscountTitle); 
										
			_viewDiscountBasePriceTitle = public_property.getString(SCHEMA_KEY_TITLE_BASE_PRICE);
			_viewDiscountEnterByApp = public_property.getString(SCHEMA_KEY_TITLE_DISCOUNT_BY_APP);
			_viewDiscountByDateTitle = public_property.getString(SCHEMA_KEY_TITLE_DISCOUNT_BY_DATE);
			_viewDiscountWithDiscount = public_property.getString(SCHEMA_KEY_TITLE_TEXTVIEW_WITH_DISCOUNT);
			_viewDiscountWithoutDiscount = public_property.getString(SCHEMA_KEY_TITLE_TEXTVIEW_WITHOUT_DISCOUNT);
			
		} catch (JSONException e) {
			Log.e(tag,"Json: не удалось получить значения для Представления скидок. " + e.getMessage());
		} catch (Exception e2) {
			Log.e(tag,"Exception: не удалось получить значения для Представления скидок. " + e2.getMessage());
		}
	
		_dateSelect = new RadioGroup(context);
		_dateSelect.setLayoutParams(FormActivity.defaultLayoutParamsSpinner);
		
		try {
			
			_dateSelectTitle = public_property.getString(SCHEMA_KEY_TITLE_DATE);
			
			_dateSelectLabel = new TextView(_context);
			_dateSelectLabel.setText(_dateSelectTitle); 
			
			// Options come back sorted by numeric id. If the call returns null or throws, the
			// generic catch below logs it and the group stays empty.
			ArrayList<HashMap<String, String>> options = _payDateParams.getDateSelectOptions();
					
			for (int i=0; i<options.size(); i++){

				name = options.get(i).get("name");
				value = options.get(i).get("value");

				RadioButton option = new RadioButton(context);

				option.setText(value);
				// Each option's view id is its numeric schema key, so getCheckedRadioButtonId
				// later yields that key directly. A non-numeric key throws NumberFormatException
				// and ends the loop with the buttons added so far.
				option.setId(Integer.valueOf(name));
				option.setTextColor(_context.getResources().getColor(R.color.white));

				_dateSelect.addView(option);

				// если по умолчанию идет этот элемент
				if ((_payDateParams._dateSelectDefault != null) && (_payDateParams._dateSelectDefault.equals(name)) ) {
					// Checking here happens before the listener is attached below, so the default
					// selection does not trigger a redraw during construction.
					_dateSelect.check(option.getId());									
				}
			}
			
			_dateSelect.setOnCheckedChangeListener(new DateSelectListener());
		} 
		catch(JSONException e) {
	  	
	  		Log.e(tag,"Json: Не удалось получить \""+FormActivity.SCHEMA_KEY_OPTIONS+"\" для Селекта даты c сообщением: " + e.getMessage());
	  	}
		catch(Exception e) {
		  	
	  		Log.e(tag,"Exception: Не удалось получить \""+FormActivity.SCHEMA_KEY_OPTIONS+"\" для Селекта даты c сообщением: " + e.getMessage());
	  	}
		
		
		
		try {
			
			// With no date checked, this looks up "-1". A value missing from payDateOptions gives
			// null, so the group is created hidden below.
			ArrayList<HashMap<String, String>> optionsPd = _payDateParams.getOptionsByValue(_dateSelect.getCheckedRadioButtonId()+"");
						
			if (optionsPd != null) {
			
				_payDate = new RadioGroup(_context);
				_payDateLabel = new TextView(_context);
				_payDateTitle = public_property.getString(SCHEMA_KEY_TITLE_PAYDATE);
				_payDateLabel.setText(_payDateTitle);
				
				for (int i=0; i<optionsPd.size(); i++){
	
					name = optionsPd.get(i).get("name");
					value = optionsPd.get(i).get("value");
					RadioButton option = new RadioButton(context);
					option.setText(value);
					option.setId(Integer.valueOf(name));
					option.setTextColor(_context.getResources().getColor(R.color.white));
					_payDate.addView(option);
					
					// если по умолчанию пидет этот элемент
					if ((_payDateParams._payDateDefault != null) && (_payDateParams._payDateDefault.equals(name)) ) {
						
						_payDate.check(option.getId());
													
					}
				}			
				// Attached after the default check for the same reason as the date group, so
				// construction does not redraw through it.
				_payDate.setOnCheckedChangeListener(new PayDateSelectListener());
			}
			
			else {
				
				radioButtonWithoutPayDate = _dateSelect.getCheckedRadioButtonId();
				
				// The hidden group is still created so DateSelectListener can fill and show it
				// when another date is picked.
				_payDate = new RadioGroup(_context);
				_payDateLabel = new TextView(_context);
				_payDateTitle = public_property.getString(SCHEMA_KEY_TITLE_PAYDATE);
				_payDateLabel.setText(_payDateTitle);
				_payDate.setVisibility(View.GONE);
				_payDateLabel.setVisibility(View.GONE);				
			}			
		}
			
			catch (Exception e) {
				
				Log.e(tag, "Json: " + e.getMessage());
			}									
			
			// Runs even if every step above failed. If no date is checked, the summary asks for
			// one.
			setContentForMainContainer();
		}
	
	
	@Override
	public String getValue() {
			
		// Returns the numeric schema key of the checked date as text, or "-1" when none is
		// checked.
		return "" + _dateSelect.getCheckedRadioButtonId();
	}
	
	
	@Override
	public JSONObject getData(JSONObject data_parent, FormWidget widget) throws JSONException {
		
		// The selected date id is written even when it is -1.
		data_parent.put(widget.getPropertyName() + "["+SCHEMA_KEY_NAME_DATESELECT+"]", _dateSelect.getCheckedRadioButtonId());
		
		if (_payDate != null) {
	
			// counter numbers the price lines "0", "1", "2" in the order base price, app discount,
			// date discount, skipping any line whose discount is zero. Example: an app discount of
			// 300 and no date discount give keys "0" and "1" only.
			int counter = 0;
	
			JSONObject data = new JSONObject();
			JSONObject child = new JSONObject();
			JSONObject child2;
			
			// The base price goes out as the schema's string, while the discounts go out as ints.
			child.put("value", _payDateParams.defaultPrice);
			child.put("currency", _payDateParams.defaultCurrency);
			child.put("title", _payDateParams.base_price_title);
			
			data.put(counter++ +"", child);
			
			
			if (_payDateParams.discountByEnterApp != 0) {
				
				child2 = new JSONObject();
				child2.put("value", _payDateParams.discountByEnterApp);
				child2.put("currency", _payDateParams.defaultCurrency);
				child2.put("title", _viewDiscountEnterByApp);
				
				data.put(counter++ +"", child2);
			}
			
			if (_payDate != null){ 
	
				String date_select = _dateSelect.getCheckedRadioButtonId() + "";
	
				// For a hidden pay-date group the checked id is -1, so this looks up key "-1".
				// That gives 0, so no date discount is sent.
				int discount = _payDateParams.getDiscountByPayDate(date_select, _payDate.getCheckedRadioButtonId() + "");
				
				if (discount != 0) {
										
					child2 = new JSONObject();
					child2.put("value", discount);
					child2.put("currency", _payDateParams.defaultCurrency);
					child2.put("title", _viewDiscountByDateTitle);
					
					data.put(counter++ +"", child2);
					
				}
				
				// pay_date is the checked pay-date id: -1 when none is checked or the group is
				// hidden.
				data.put("pay_date", _payDate.getCheckedRadioButtonId());
			}
			// The whole breakdown is nested under one key, for example p[seminar_discount_value]
			// for a property named p.
			data_parent.put(widget.getPropertyName() + "["+SCHEMA_KEY_NAME_PAYDATE+"]", data);
		}
		
		return data_parent;
	}

	@Override
	public void setValue(String value) {}
	
	@Override
	public void setToggleHandler(FormActivity.FormWidgetToggleHandler handler) {
		
		super.setToggleHandler(handler);
	}
	
	
	public void showSelectDateAlert() {
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		params.setMargins(15, 0, 15, 0);
		AlertDialog.Builder _adb = new AlertDialog.Builder(_context);
		_adb.setTitle("Расчет стоимости");
		
		// With cancelling turned off, back and outside taps cannot close the dialog, so the Ok
		// handler, which detaches the shared views, is the only way out.
		_adb.setCancelable(false);
		
		final LinearLayout view = new LinearLayout(_context);
		view.setLayoutParams(params);
		view.setBackgroundResource(R.drawable.style_form_discount_alert);
		view.setLayoutParams(FormActivity.defaultLayoutParams);
		view.setOrientation(LinearLayout.VERTICAL);
		
		// These views are fields that live across dialogs. They must be removed from this
		// container (the Ok handler below does) before the next showSelectDateAlert call, or addView throws because
		// the child already has a parent.
		view.addView(_dateSelectLabel);
		view.addView(_dateSelect);
		
		if (_payDate!=null) {
			
			view.addView(_payDateLabel);
			view.addView(_payDate);
		}
		view.addView(_viewDiscountLabel);
		view.addView(_viewDiscount);
		
		// The scroll view keeps long option lists reachable inside the dialog.
		ScrollView sv= new ScrollView(_context);
		sv.addView(view);
		
		_adb.setView(sv);
		_adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	
		        dialog.cancel();
		        view.removeAllViews();
		    }
		});
		
		
		_ad = _adb.create();
		    _ad.show();
	}
	
	
	// Заполнить данные
	protected void setViewDiscountContent() {
			
		// Rebuilding from scratch on each call keeps rows from piling up across redraws.
		_viewDiscount.removeAllViews();	
				
		// selectedItem is the checked date key as text; "-1" means no date.
		String selectedItem = _dateSelect.getCheckedRadioButtonId() + "";
		
    	int discountForApp = 0;
		int discountForDate = 0;
		int pdSelectedId;
			
		LinearLayout container = (LinearLayout) _inflater.inflate(R.layout.activity_formapi_discount_layout_price_items, null);
		((TextView) container.findViewById(R.id.textView1)).setText(_payDateParams.defaultPrice + " " + _payDateParams.defaultCurrency);
		((TextView) container.findViewById(R.id.textView2)).setText(_viewDiscountBasePriceTitle);
		
		_viewDiscount.addView(container);
				
		
		// Zero means no app discount was configured, so the row is left out.
		if (_payDateParams.discountByEnterApp != 0) {
									
			discountForApp = _payDateParams.discountByEnterApp;
	        
			container = (LinearLayout) _inflater.inflate(R.layout.activity_formapi_discount_layout_price_items, null);
			((TextView) container.findViewById(R.id.textView1)).setText(" - " + discountForApp + " " + _payDateParams.defaultCurrency);
			((TextView) container.findViewById(R.id.textView2)).setText(_viewDiscountEnterByApp);
			
			_viewDiscount.addView(container);
			
		}
		
		
		if (_payDate != null) {
				
			pdSelectedId = _payDate.getCheckedRadioButtonId();
						
			// The checked id is turned into a string and back into an int. The -1 guard skips the
			// lookup when no date is checked.
			if (Integer.valueOf(selectedItem) != -1) {
			
				// Example: if the entry for date "5" has discount_by_date {"2": 1000} and pay date
				// 2 is checked, this returns 1000 and a minus row is added.
				int discount = _payDateParams.getDiscountByPayDate(selectedItem, pdSelectedId+"");
				if (discount != 0) {
					
					discountForDate = discount;
					
					container = (LinearLayout) _inflater.inflate(R.layout.activity_formapi_discount_layout_price_items, null);
					((TextView) container.findViewById(R.id.textView1)).setText(" - " + discount + " " + _payDateParams.defaultCurrency);
					((TextView) container.findViewById(R.id.textView2)).setText(_viewDiscountByDateTitle);
					
					_viewDiscount.addView(container);
				}
			}
		}
		
		String summ_title;
		
		// The total's caption switches to the with-discount title as soon as either discount is
		// nonzero.
		if ((discountForApp == 0) && (discountForDate == 0)) 
			
			summ_title = _viewDiscountWithoutDiscount;
		
			else summ_title = _viewDiscountWithDiscount;
	        
		
		// defaultPrice must parse as an integer, or Integer.valueOf throws. Example: base 10000,
		// app discount 500 and date discount 1000 give 8500.
		container = (LinearLayout) _inflater.inflate(R.layout.activity_formapi_discount_layout_price_items, null);
		((TextView) container.findViewById(R.id.textView1)).setText(summ_title + ": " + (Integer.valueOf(_payDateParams.defaultPrice) - discountForApp - discountForDate)+ " " + _payDateParams.defaultCurrency);	        
		container.findViewById(R.id.textView2).setVisibility(View.GONE);
		
		_viewDiscount.addView(container);
	}
	
	
	/**
	 * Заполнить содержимое основного контейнера
	 */
	private void setContentForMainContainer() {
		
		// The dialog's breakdown is refreshed first, then the same two discounts are worked out
		// again here for the collapsed summary, so both views show the same total.
		setViewDiscountContent();
		
		String selectedItem = _dateSelect.getCheckedRadioButtonId() + "";
		
		// rb is null when no date is checked, which selects the default header text.
		RadioButton rb = (RadioButton) _dateSelect.findViewById(_dateSelect.getCheckedRadioButtonId());
				
		int discountForApp = 0,
			discountForDate = 0;
		int pdSelectedId;
		
		if (_payDateParams.discountByEnterApp != 0) {
				
			discountForApp = _payDateParams.discountByEnterApp;
		}
		
		if (_payDate != null) {
			
			pdSelectedId = _payDate.getCheckedRadioButtonId();
				
			if (Integer.valueOf(selectedItem) != -1) {
				
				int discount = _payDateParams.getDiscountByPayDate(selectedItem, pdSelectedId+"");
				if (discount != 0) {
						
					discountForDate = discount;
				}
			}
		}
			
		// Заголовок
		((TextView) _formView.findViewById(R.id.textView1)).setText(rb == null ? _viewDiscountDefault : "Дата: " + rb.getText()); 
	
		
		// Значение
		if ((discountForApp == 0) && (discountForDate == 0)) {
			
			((TextView) _formView.findViewById(R.id.textView2)).setText(
					
				Html.fromHtml(				
					"<b>Стоимость: <font color=\"#3166b5\">" + Integer.valueOf(_payDateParams.defaultPrice) + " " + _payDateParams.defaultCurrency + "</font></b>"
				)
				
			);
		}
		else  {
			
			// The trailing space stays outside the spans, which cover the price, one space and the
			// currency. Example: price "10000" and a three-letter currency give a span of 5 + 3 +
			// 1 = 9 characters.
			Spannable spannable = new SpannableStringBuilder(_payDateParams.defaultPrice + " " + _payDateParams.defaultCurrency + " ");
            spannable.setSpan(new StrikethroughSpan(),0,_payDateParams.defaultPrice.length()+_payDateParams.defaultCurrency.length()+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // make it crossed
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#9c9c9c")),0,_payDateParams.defaultPrice.length()+_payDateParams.defaultCurrency.length()+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // make it grayed color
		
			((TextView) _formView.findViewById(R.id.textView2)).setText(
					
				TextUtils.concat(
					
					Html.fromHtml("<b>Стоимость: </b>"),
					spannable,
					Html.fromHtml( " <b><font color=\"#3166b5\">" + (Integer.valueOf(_payDateParams.defaultPrice) - discountForApp - discountForDate) + " " + _payDateParams.defaultCurrency + "</font></b>" )
				)				
			);
		}
	}
	
	/**
	 * Any change of pay date redraws the breakdown and the summary, since the date discount
	 * depends on the pair of date and pay date.
	 */
	class PayDateSelectListener implements RadioGroup.OnCheckedChangeListener {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
						
			setContentForMainContainer();
		}		
 	}
	
	class DateSelectListener implements RadioGroup.OnCheckedChangeListener {
		
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
						
			// Picking the date that had no pay dates at construction hides the group. Any other
			// date rebuilds it, even if that date also lacks options, in which case it is shown
			// empty. The old date's pay date is unchecked first, so check() below takes effect.
			_payDate.clearCheck();
			if (checkedId != radioButtonWithoutPayDate) {
				
				_payDate.removeAllViews();
				_payDate.setVisibility(View.VISIBLE);
				_payDateLabel.setVisibility(View.VISIBLE);
				
				RadioButton option;
				
				ArrayList<HashMap<String, String>> optionsPd = _payDateParams.getOptionsByValue(checkedId+"");
				
				if (optionsPd != null) {
					
					for (int i=0; i<optionsPd.size(); i++){

						name = optionsPd.get(i).get("name");
						value = optionsPd.get(i).get("value");
						option = new RadioButton(_context);
						option.setText(value);
						option.setId(Integer.valueOf(name));
						option.setTextColor(_context.getResources().getColor(R.color.white));
						// The first option, which after sorting has the smallest key, is checked
						// right after it is added, so a newly picked date starts with a pay date
						// chosen.
						_payDate.addView(option);

						// первый элемент по умолчанию
						if (i == 0) _payDate.check(option.getId());

						_payDate.setOnCheckedChangeListener(new PayDateSelectListener());
					}
				}
				
				setContentForMainContainer();
			}
			
			else {
				
				_payDate.removeAllViews();
				_payDate.setVisibility(View.GONE);
				_payDateLabel.setVisibility(View.GONE);	
				
				setContentForMainContainer(); 
			}


		}
	}
	
	
	
	
	/**
	 * Forwards any check change to _handler, when it is set, passing the widget given at
	 * construction.
	 */
	class SelectionHandler implements RadioGroup.OnCheckedChangeListener {
		
		protected FormWidget _widget;
		
		public SelectionHandler(FormWidget widget) {
			
			_widget=widget;
		}
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			if (_handler!=null) _handler.toggle(_widget);
		}	

	}
	
	
	class OnArrowClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
						
			// Only the summary container is registered with this listener, so the switch opens the
			// dialog for that id alone.
			switch(v.getId()) {
			
			case R.id.container:
				showSelectDateAlert();
			break;
		}
		}		
	}
	
	
	/**
	 * Logs at error level under this widget's tag; ParseParams uses it for parse failures.
	 */
	void log(String text) {
		
		Log.e(tag,text);
	}	
	
	
	
	
	
	
			/**
			 * Parses the schema once into the date options, the per-date pay-date entries, the
			 * base price and currency and the app discount, then answers lookups keyed by date id.
			 * It reads public_property of the enclosing widget, not its data argument.
			 */
			class ParseParams {
				
				private JSONObject dateSelectOptions,defaultOptions = null;
				public int discountByEnterApp = 0;
				protected String _payDateDefault = null;
				protected String _dateSelectDefault = null;
				public String defaultPrice,defaultCurrency,base_price_title;
				/**
				 * Maps each pay-date entry's "value", which is a date key, to the whole entry with
				 * its "options", "discount_by_date" and possibly "discount_by_app_enter".
				 */
				private HashMap<String, JSONObject> payDateOptions = new HashMap<String, JSONObject>();
					
				public ParseParams(JSONObject data) {
				
					
					try {
												
						// События для дат
						dateSelectOptions = public_property.getJSONObject(SCHEMA_KEY_OPTIONS_DATE);
						
						if (public_property.has(SCHEMA_KEY_DEFAULT_DATE)) _dateSelectDefault = public_property.getString(SCHEMA_KEY_DEFAULT_DATE);
						
						defaultPrice = public_property.getString("#base_price");
						defaultCurrency = public_property.getString("#base_currency");
						base_price_title = public_property.getString(SCHEMA_KEY_TITLE_BASE_PRICE);	
						
						
						// События для платежной даты
						if (public_property.has(SCHEMA_KEY_OPTIONS_PAYDATE)) {
								
							
							
							JSONArray options = public_property.getJSONArray(SCHEMA_KEY_OPTIONS_PAYDATE);
														
							if (public_property.has(SCHEMA_KEY_DEFAULT_PAYDATE)) {
								_payDateDefault = public_property.getString(SCHEMA_KEY_DEFAULT_PAYDATE);
							}
							
							// optString yields an empty string when the key is absent. This field
							// of the enclosing widget is set only when pay-date options exist.
							_viewDiscountDefault = public_property.optString(SCHEMA_KEY_DEFAULT_TEXTVIEW);
														
							boolean firstStep = false;
							for (int i=0; i< options.length(); i++) {
							
								JSONObject item = options.getJSONObject(i);
								
								String value = item.getString("value");

								// Only the first entry is checked for discount_by_app_enter;
								// values on later entries are ignored.
								if (!firstStep) {
									
									if (item.has("discount_by_app_enter")) {
			
										discountByEnterApp = item.getInt("discount_by_app_enter");
									}
									firstStep = true;
								}
								
								
								// A repeated value replaces the earlier entry, so the last one
								// wins.
								payDateOptions.put(value, item);
								
								// если по умолчанию пидет этот элемент
								if (	(_dateSelectDefault != null) && 
										(value.equals(_dateSelectDefault)) &&
										item.has("options")
									) {
									
									// defaultOptions keeps the default date's pay-date options;
									// the lookups below read payDateOptions instead.
									defaultOptions = item.getJSONObject("options");	
								}
							}
						}
						
						
					} catch (JSONException e) {
				
						Log.e("", "ParsePayDate: " + e.getMessage());
					}
				}
				
				
				public ArrayList<HashMap<String, String>> getOptionsByValue(String value) {
					
					ArrayList<HashMap<String, String>> result = null;
					
					// With no pay-date entries at all the result stays null, the same answer as
					// for an unknown date.
					if (payDateOptions.size() > 0) {
											
						try {

							// A value absent from the map, or without options, gives null.
							if (!payDateOptions.containsKey(value) || !payDateOptions.get(value).has("options")) return null;
							
							result = new ArrayList<HashMap<String,String>>(); 
							
							JSONObject optMas = payDateOptions.get(value).getJSONObject("options");
							
							JSONArray names = optMas.names();
			
							// Each key of the options object becomes name and its label becomes
							// value. Example: {"2":"b","1":"a"} gives name 1 then name 2 after
							// sorting.
							for (int i=0; i< names.length(); i++) {
								HashMap<String, String> hm = new HashMap<String,String>();
								hm.put("value",optMas.getString(names.getString(i)));
								hm.put("name",names.getString(i));
								result.add(hm);
							}
							
							Collections.sort(result, new SortByDate() );		
							
						}
						catch (JSONException e) {
	
							log(e.getMessage());	
							result = null;
						}
					}
					
					return result;
				}
				
			
				public ArrayList<HashMap<String, String>> getDateSelectOptions() {
										
					ArrayList<HashMap<String, String>> result = null;
					
					try {
						
						result = new ArrayList<HashMap<String,String>>(); 
						// names() gives null for an empty object, and a missing options object is
						// null itself; either way a NullPointerException, not a JSONException,
						// leaves this method for the caller's generic catch.
						JSONArray names = dateSelectOptions.names();
		
						for (int i=0; i< names.length(); i++) {
							HashMap<String, String> hm = new HashMap<String,String>();
							hm.put("value",dateSelectOptions.getString(names.getString(i)));
							hm.put("name",names.getString(i));
							result.add(hm);
						}
						
						Collections.sort(result, new SortByDate() );		
						
					}
					catch (JSONException e) {
	
						log(e.getMessage());	
						result = null;
					}
					
					return result;
				}
				
				
				class SortByDate implements Comparator<HashMap<String, String>> {

					@Override
					public int compare(HashMap<String, String> item1, HashMap<String, String> item2) {
						
						// Orders by the numeric value of name, so "10" follows "9" instead of
						// sorting as text. It never reports two items as equal, and a non-numeric
						// name throws NumberFormatException.
						return (Integer.valueOf(item1.get("name")) > Integer.valueOf(item2.get("name"))) ? 1 : -1; 
					}
				}
				
				public int getDiscountByPayDate(String option, String key) {
					
					int result=0;
					
					try {
						
						// Returns 0 when the date is missing from the map, has no discount_by_date
						// or the key is absent.
						if (payDateOptions.containsKey(option)) result = payDateOptions.get(option).getJSONObject("discount_by_date").getInt(key);
						
					}
					
					catch(JSONException e) {
						
						log(e.getMessage());
					}
						
					return result;
				}
				
				/**
				 * Number of distinct dates that have pay-date entries.
				 */
				public int getOptionsCount() {
					
					return payDateOptions.size();
				}
			}
	
	
	
}
