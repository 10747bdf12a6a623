/*
 * Adds a Facebook login block to a form and, once a user is logged in, copies fields of their
 * Graph profile into other widgets of the same form. The constructor inflates the layout and wires
 * the login and logout buttons. If an opened session already exists, it fetches /me at once;
 * otherwise loginfb opens a session and does the same fetch, and logoutfb closes the session. Both
 * fetch paths store the whole user JSON as this widget's value. The property key
 * "#facebook_fields" maps each target widget name in the shared map _hm to a dot-separated path in
 * that JSON.
 */
package form.generator.drupal;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Map;

import moscow.business.school.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormFacebookLogin extends FormWidget {
    protected JSONObject _property;
    protected Context _context;
    /**
     * Widgets of the enclosing form keyed by field name; the profile-copy loops look up target
     * widgets here, so it needs to hold every name listed in #facebook_fields.
     */
    protected Map<String, FormWidget> _hm;

    /**
     * Raw JSON text of the logged-in user's profile; it stays null until a /me request returns a
     * user.
     */
    protected String _value;

    protected TextView facebookLoginHint;
    protected Button facebookLoginButton;
    protected Button facebookLogoutButton;

    /**
     * The session seen at construction; the /me callback compares against it, so a reply tied to a
     * different session is ignored.
     */
    private Session currentSession;

    public FormFacebookLogin(Context context, String field_name, JSONObject property, Map<String, FormWidget> hm) {
        super(context, field_name, property);
        _context = context;
        _property = property;
        _hm = hm;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.facebook_login_button, null, false);

        facebookLoginHint = (TextView) view.findViewById(R.id.facebook_login_hint);
        facebookLoginButton = (Button) view.findViewById(R.id.button_fb_login);
        facebookLogoutButton = (Button) view.findViewById(R.id.button_fb_logout);

        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the session callback in loginfb enables it
                // again, which blocks repeated taps while login runs.
                v.setEnabled(false);
                loginfb(v);
            }
        });
        facebookLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a later successful fetch in loginfb enables the logout button again.
                v.setEnabled(false);
                logoutfb(v);
            }
        });

        _layout.addView(view);

        currentSession = Session.getActiveSession();
        // The /me fetch starts here only for an already opened session; otherwise nothing is
        // fetched until loginfb runs.
        if (currentSession != null && currentSession.isOpened()) {
            // make request to the /me API
            Request request = Request.newMeRequest(currentSession, new Request.GraphUserCallback() {
                // callback after Graph API response with user object
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (response.getRequest().getSession() == currentSession &&
                            user != null) {
                        facebookLoginButton.setVisibility(View.GONE);
                        facebookLogoutButton.setVisibility(View.VISIBLE);
                        facebookLoginHint.setText(R.string.log_out_for);
                        setValue(user.getInnerJSONObject().toString());
                        try {
                            // "#facebook_fields" holds a JSON object in string form, e.g.
                            // {"field_city":"location.name"}, mapping a form field name to a path
                            // in the user JSON.
                            JSONObject fbFields = new JSONObject(_property.getString("#facebook_fields"));
                            JSONArray names = fbFields.names();
                            for(int i = 0; i < fbFields.length(); i++) {
                                String[] splitString = fbFields.getString(names.get(i).toString()).split("\\.");
                                JSONObject fbjs = user.getInnerJSONObject();
                                // For the path location.name, j=0 finds "location" and descends
                                // into it, and j=1 is the last key, so its string goes to the
                                // target widget; if a key is missing, the target is left
                                // unchanged.
                                for(int j = 0; j < splitString.length && fbjs.has(splitString[j]); j++) {
                                    // Intermediate keys descend into nested objects; the walk
                                    // stops at the first key the user JSON lacks.
                                    if (fbjs.has(splitString[j]) && j < splitString.length - 1) {
                                        // still not last key
                                            fbjs = fbjs.getJSONObject(splitString[j]);
                                    } else {
                                        if (fbjs.has(splitString[j])) {
                                            // Autocomplete widgets receive the value through
                                            // setValueAutopick with true; every other type
                                            // receives a plain setValue.
                                            if (_hm.get(names.get(i)).public_property.getString(FormActivity.SCHEMA_KEY_TYPE).equals(FormActivity.SCHEMA_KEY_AUTOCOMPLETE)) {
                                                _hm.get(names.get(i)).setValueAutopick(fbjs.getString(splitString[j]), true);
                                            } else {
                                                _hm.get(names.get(i)).setValue(fbjs.getString(splitString[j]));
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // The request is sent asynchronously, so the form fields are filled only later, when
            // the callback runs.
            Request.executeBatchAsync(request);
        }
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        // A null value is ignored, so any earlier profile text is kept.
        if (value != null) {
            _value = value;
        }
    }

    public void loginfb(View v) {
        // With allowLoginUI set to true, the Facebook login UI may be shown, and the callback runs
        // on session state changes; each opened state issues a fresh /me request.
        Session.openActiveSession((Activity) _context, true, new Session.StatusCallback() {

            // callback when session changes state
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // The button is enabled again on every state change, including failures, so the
                // user can retry.
                facebookLoginButton.setEnabled(true);
                if (session.isOpened()) {
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            // Unlike the constructor path, this callback makes no session
                            // comparison; any non-null user updates the form the same way.
                            if (user != null) {
                                facebookLoginButton.setVisibility(View.GONE);
                                facebookLogoutButton.setVisibility(View.VISIBLE);
                                facebookLogoutButton.setEnabled(true);
                                facebookLoginHint.setText(R.string.log_out_for);
                                setValue(user.getInnerJSONObject().toString());
                                try {
                                    JSONObject fbFields = new JSONObject(_property.getString("#facebook_fields"));
                                    JSONArray names = fbFields.names();
                                    for(int i = 0; i < fbFields.length(); i++) {
                                        String[] splitString = fbFields.getString(names.get(i).toString()).split("\\.");
                                        JSONObject fbjs = user.getInnerJSONObject();
                                        for(int j = 0; j < splitString.length && fbjs.has(splitString[j]); j++) {
                                            if (fbjs.has(splitString[j]) && j < splitString.length - 1) {
                                                // still not last key
                                                fbjs = fbjs.getJSONObject(splitString[j]);
                                            } else {
                                                if (fbjs.has(splitString[j])) {
                                                    if (_hm.get(names.get(i)).public_property.getString(FormActivity.SCHEMA_KEY_TYPE).equals(FormActivity.SCHEMA_KEY_AUTOCOMPLETE)){
                                                        _hm.get(names.get(i)).setValueAutopick(fbjs.getString(splitString[j]), true);
                                                    } else {
                                                        _hm.get(names.get(i)).setValue(fbjs.getString(splitString[j]));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    public void logoutfb(View v) {
        // Logout obtains the session through openActiveSession and acts only when it is opened;
        // closeAndClearTokenInformation then removes the cached token.
        Session.openActiveSession((Activity) _context, true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // If the session is not opened, the buttons stay as they were, and the logout
                // button stays disabled from its click.
                if (session.isOpened()) {
                    facebookLoginHint.setText(R.string.log_in_for);
                    facebookLoginButton.setVisibility(View.VISIBLE);
                    facebookLoginButton.setEnabled(true);
                    facebookLogoutButton.setVisibility(View.GONE);
                    session.closeAndClearTokenInformation();
                }
            }
        });
    }
}
