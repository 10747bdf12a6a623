/*
 * Provides the form's submit button: a click checks every required widget, merges each widget's
 * getData output into one JSON object, and posts it with AsynchSendData. block_submit stays set
 * from the click until validation fails or the post finishes, so repeated taps do nothing
 * meanwhile, and block_send guards the request itself. An ok status records analytics events and
 * opens a screen with the returned HTML, an errors object is shown as a toast, and anything else
 * shows a generic failure message.
 */
package form.generator.drupal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;
import java.util.List;

import moscow.business.school.BaseRequest;
import moscow.business.school.Functions;
import moscow.business.school.MBSApplication;
import moscow.business.school.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormButtonSubmit extends FormWidget {

	public String validateMessageReponse = "";
	protected Button _input;
	protected String _title;
	protected JSONObject _params;
	protected JSONObject _data;
	/**
	 * Set when a request starts and cleared in onPostExecute; a task that finds it set sends
	 * nothing and returns null.
	 */
	protected boolean block_send = false;
	/**
	 * Set on click and cleared after a failed validation or in onPostExecute; while set, clicks
	 * are ignored.
	 */
	protected boolean block_submit = false;


	private Context anContext;
	private String trackerString;
	private static final String GOOGLE_ANALYTICS = "analytic";
	private static final String API = "api";


	public FormButtonSubmit(Context context, String field_name, JSONObject property) {
		super(context, field_name, property);

		// The button caption comes from the schema; without it the error is logged and a Russian
		// caption meaning "Send" is used.
		try {
			_title = property.getString(FormActivity.SCHEMA_KEY_TYPE_VALUE);
		} catch (JSONException e) {
			Log.e("Еба!!","Не удалось получить свойство \""+FormActivity.SCHEMA_KEY_TYPE_VALUE+"\" для кнопки с сообщением: "+e.getMessage());
			_title = "Отправить";
		}
		anContext = context;
		_params = property;

		_input = new Button(_context);
		
		_input.setTextColor(_context.getResources().getColor(R.color.white));
		_input.setText(_title);
		_input.setLayoutParams(FormActivity.buttonLayoutParams);
		_input.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.states_red_button));
		_input.setOnClickListener(new SClickListener());
		_layout.addView(_input);
	}


	public void setWidgetHandler(FormActivity.FormWidgetHandler widgetHandler) {
		_widgetHandler = widgetHandler;
	}
	
	
	public String getValue()  {
		return _input.getText().toString();
	}


	public void setValue(String value) {}
	public void setHint(String value) {}
	
	/**
	 * Widgets write into one shared object in list order, so a later widget using the same key
	 * overwrites an earlier one. A JSONException stops the loop and keeps the keys written so far.
	 */
	protected JSONObject save(ArrayList<FormWidget> widgets) {
		_data =  new JSONObject();
			
			try {
				 for(FormWidget widget : widgets){
					 _data = widget.getData(_data, widget);
				 } 
				
			} catch (JSONException e) {
				Log.e("Еба!!","Ошибка сохранения! " + e.getMessage());
			}
			
		return _data;
	}	

	class SClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if (!block_submit) {
				block_submit = true;
				boolean validate = true;
				String validateMessage = new String();
				String error_m;
				ArrayList<FormWidget> widgets = _widgetHandler.getMainWidgets();
				
				// Only widgets marked required are checked, and every error message is collected
				// so the dialog lists all problems at once.
				for(FormWidget widget : widgets){
					 if(widget.required()){
						 error_m = widget.checkValidate();
						 if (error_m.length() > 0) {
							 validate = false;
							 validateMessage = validateMessage + error_m;
						 }
					 }
				}
				
				
				if (validate) {
					// Stores the merged data in _data, which the task then reads on its background
					// thread.
					save(widgets);
					AsynchSendData sender = new AsynchSendData();
					sender.execute(FormActivity.url);
				} else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(_context);
                    adb.setTitle("Ошибка!");
                    adb.setMessage(validateMessage);
                    adb.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // По кнопке просто закрываем окно
                        }
                    });
                    adb.create().show();
                    // Unblocked here because no request follows; after a send the flag is cleared
                    // in onPostExecute.
                    block_submit = false;
                }
			}
		}
		
	}
		
		
	/*
	 * 
	 * 	Асинхронная отправка данных формы на сервер.
	 * 
	 */
	public class AsynchSendData extends AsyncTask <String, Void, String> {
		  
	    DefaultHttpClient httpClient;  
	    HttpPost httpPost;  
	    HttpResponse apiPostResponse;  
	    String apiResponse;
	    BasicHttpContext httpContext;
	    
	    
	     
		@Override  
		protected String doInBackground(String... strings) {         
            String response = null;
			try {
				if (!block_send){
					block_send = true;
                    BaseRequest bRequest = new BaseRequest(_context, BaseRequest.METHOD_POST);
                    // Request info and a screen size id travel as headers, and the form fields go
                    // into the body.
                    bRequest.addHeader("json", Functions.getEncodedRequestInfo(_context));
                    bRequest.addHeader("device", ""+Functions.getScreenSizeId(_context));
					// An empty form makes names() return null; the resulting exception, like any
					// other, is logged and leaves response null.
					JSONArray names = _data.names();
					for (int i = 0; i < names.length(); i++) {
						bRequest.addBodyParameter(names.getString(i), _data.getString(names.getString(i)));
					}
					Log.w("submit URL", strings[0]);
                    response = bRequest.start(strings[0]);
				}
			} catch (Exception e) {
				Log.w("Ёба!!", "IOEXCEPTION: " + e.getMessage());
			}
			return response;
              
		}  
		
		@Override  
		protected void onPostExecute(String result) {
			// Both flags are cleared before any outcome is handled, so the button works again even
			// after a failure.
			block_send = false;
			block_submit = false;
			// Null covers both a failed request and a task that found block_send already set.
			if (result == null) {
				Toast.makeText(_context, "Сбой во время отправки формы", Toast.LENGTH_LONG).show();
			} else {
                JSONObject response;
                try {
                    response = new JSONObject(result);


                    Log.w("test form submit",result);
                    Log.w("test form submit","OMG"+response.optString("status"));

                    // Success needs a status field equal to ok. The api field holds a JSON string
                    // that is parsed again to get the analytics screen name.
                    if (response.has("status") && response.getString("status").equals("ok")) {

                        JSONObject apijson = new JSONObject(response.getString(API));
                        trackerString = apijson.getString(GOOGLE_ANALYTICS);

                        Tracker t = ((MBSApplication) _context.getApplication()).getTracker();
                        t.setScreenName(trackerString);
                        t.send(new HitBuilders.ScreenViewBuilder().build());
                        if (apijson.has("analytic_transaction")) {
                            Functions.analyticTransaction(t, apijson.getJSONObject("analytic_transaction"), _context);
                        }
                        // The same screen name is also sent to the install tracker as a "Form
                        // Submit" event.
                        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();

                        mobileAppTracker.setEventAttribute1(trackerString);
                        mobileAppTracker.setInstallReferrer(mobileAppTracker.getInstallReferrer());

                        List<MATEventItem> eventItems = new ArrayList<MATEventItem>();
                        MATEventItem eventItem = new MATEventItem(trackerString, null, null, null, null, null);
                        eventItems.add(eventItem);

                        mobileAppTracker.measureAction("Form Submit", eventItems, 1.0, "rub", mobileAppTracker.getRefId());

                        // The response field carries HTML for the result screen; finish then
                        // closes the form behind it.
                        Intent intent = new Intent(_context, ActivityFormapiWebview.class);
                        intent.putExtra("htmlData", response.getString("response"));
                        _context.startActivity(intent);
                        _context.finish();

                    } else if (response.has("errors")) {

                        String resp = "";
                        // Each value of the errors object becomes one line of the toast; the key
                        // names are not shown.
                        JSONObject js = new JSONObject(result).getJSONObject("errors");
                        JSONArray names = js.names();
                        for (int i = 0; i < names.length(); i++) {
                            resp += js.getString(names.getString(i)).toString() + "\n";
                        }
                        Toast.makeText(_context, resp, Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(_context, "Сбой во время отправки формы.", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Non-JSON replies and missing fields in an ok reply both end here with the
                    // generic message.
                    Toast.makeText(_context, "Сбой во время отправки формы", Toast.LENGTH_LONG).show();
                }
			}

		}  
	} 
	
	
}
