/*
 * Shows the details of one campus from the JSON text passed in the intent extra "extra": title,
 * address, one row per phone with a call button, and an email row with a mail button. Phone rows
 * go into map_info_phones and the email row into map_info_mail, and the call or mail section is
 * hidden when its key is absent. Any exception while parsing is logged and added to the ACRA
 * report as custom data, leaving the screen filled only up to the failing step.
 */
package moscow.business.school;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityMapInfo extends BaseActivity {


    /**
     * Keys of the campus JSON; they match those used when the map screen builds its item data.
     */
    private final String TITLE = "title", ADRESS = "address", PHONES = "phones", EMAIL = "email", PHONE_TITLE = "phone_title", PHONE_NUMBER = "phone_number";
    private final String EXTRA_FOR_INFO = "extra";
    private final String GOOGLE_ANALYTICS = "analytic_page_name";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.activity_map_info);

        // This screen has nothing to reload, so the shared header's refresh button is hidden.
        findViewById(R.id.button_refresh).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.activity_title)).setText(R.string.activity_world_net_title);

        // If the extra is absent or not a JSON object, the JSONObject constructor throws and the
        // catch below runs.
        String extra = getIntent().getStringExtra(EXTRA_FOR_INFO);
        try {
            JSONObject jsobject = new JSONObject(extra);
            final LinearLayout phonesLL = (LinearLayout) findViewById(R.id.map_info_phones);
            LinearLayout mailLL = (LinearLayout) findViewById(R.id.map_info_mail);

            ((TextView) findViewById(R.id.map_info_title)).setText(jsobject.optString(TITLE));
            ((TextView) findViewById(R.id.map_info_adress)).setText(jsobject.optString(ADRESS));

            // Stores the analytics page name from the item; empty when the key is absent.
            trackerString = jsobject.optString(GOOGLE_ANALYTICS);


            LayoutInflater ltInflater = getLayoutInflater();

            // opt returns null only when the key is absent; an empty phones array keeps the call
            // section with no rows.
            if (jsobject.opt(PHONES) != null) {
                JSONArray phonesjsarray = new JSONArray(jsobject.get(PHONES).toString());
                for (int j = 0; j < phonesjsarray.length(); j++) {
                    JSONObject jsphoneobject = phonesjsarray.getJSONObject(j);
                    // Inflated against phonesLL only for its layout parameters and then added
                    // explicitly below.
                    View phonesItem = ltInflater.inflate(R.layout.list_item_phone, phonesLL, false);
                    ((TextView) phonesItem.findViewById(R.id.phone_text)).setText(jsphoneobject.get(PHONE_TITLE).toString());

                    // The button's tag holds the raw number, turned into a "tel:" URI on click;
                    // ACTION_CALL dials without a dialer step and needs the CALL_PHONE permission.
                    phonesItem.findViewById(R.id.button_call).setTag(jsphoneobject.get(PHONE_NUMBER));
                    phonesItem.findViewById(R.id.button_call).setClickable(true);
                    phonesItem.findViewById(R.id.button_call).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + v.getTag().toString()));
                            startActivity(callIntent);
                        }
                    });
                    phonesLL.addView(phonesItem);
                }


            } else {
                findViewById(R.id.map_info_call).setVisibility(View.GONE);
            }
            if (jsobject.opt(EMAIL) != null) {
                // One email row, built like a phone row and added to mailLL; its tag holds the
                // address used for the "mailto:" URI.
                View mailItem = ltInflater.inflate(R.layout.list_item_email, phonesLL, false);
                ((TextView) mailItem.findViewById(R.id.mail_text)).setText(jsobject.get(EMAIL).toString());
                mailItem.findViewById(R.id.button_mail).setTag(jsobject.get(EMAIL));
                mailItem.findViewById(R.id.button_mail).setClickable(true);
                mailItem.findViewById(R.id.button_mail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mailIntent = new Intent(Intent.ACTION_VIEW);
                        mailIntent.setData(Uri.parse("mailto:" + v.getTag().toString()));
                        startActivity(mailIntent);
                    }
                });

                mailLL.addView(mailItem);
            } else {
                // Without an email key the whole mailing section is hidden.
                findViewById(R.id.map_info_mailing).setVisibility(View.GONE);
            }
        } catch (final Exception e) {
            // The full stack trace goes into the crash report's custom data, so it travels with a
            // later ACRA report.
            ErrorReporter.getInstance().putCustomData("EXCEPTION FROM MAPINFO", Log.getStackTraceString(e));
            Log.w("ERROR", e.getMessage());
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
