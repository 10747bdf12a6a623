/*
 * Offers a VK login and logout button and fills other form widgets from the logged-in user's data.
 * A tap calls loginvk or logoutvk depending on the button's tag. Login starts the VK SDK with
 * sdkListener, and its token callbacks switch the button to the logout state and request the
 * user's profile. requestListener hands the response to fillFormFields, which stores the raw JSON
 * as this widget's value and copies chosen values into the widgets in _hm named by the schema's
 * #vk_fields map.
 */
package form.generator.drupal;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import java.util.Map;

import moscow.business.school.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormVkLogin extends FormWidget{
    private String _value;
    private Context _context;
    /**
     * The form's widgets keyed by field name; fillFormFields writes into them, so the map must
     * hold every name listed in #vk_fields.
     */
    private Map<String, FormWidget> _hm;
    private JSONObject _property;

    // ключ токена авторизованного пользователя в настройках
    private static String sTokenKey = "VK_ACCESS_TOKEN";

    /**
     * Permissions passed to each authorize call.
     */
    private static String[] sMyScope = new String[]{
            "stats"
    };

    // ID приложения ВК
    private static String vkAppId = "123";

    // состояния статуса авторизации/выхода
    private static String LOGGEDIN = "loggedin";
    private static String LOGGEDOUT = "loggedout";


    private TextView vkLoginHint;
    private Button vkLoginButton;

    public FormVkLogin(Context context, String field_name, JSONObject property, Map<String, FormWidget> hm) {
        super(context, field_name, property);

        _context = context;
        _property = property;
        _hm = hm;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.vk_login_button, null, false);

        vkLoginHint = (TextView) view.findViewById(R.id.vk_login_btn);
        vkLoginButton = (Button) view.findViewById(R.id.vk_login_hint);
        vkLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();

                // The tag starts as null, so the first tap always logs in; the SDK callbacks set
                // it to LOGGEDIN, and logoutvk sets it back to LOGGEDOUT.
                if (tag == null || tag.equals(LOGGEDOUT)) {
                    // если пользователь не авторизован, запускаем процесс авторизации
                    loginvk(v);
                } else {
                    // при нажатии эта кнопка устанавливает состояние "выход"
                    // и меняет параметры отображения текста
                    if (tag.equals(LOGGEDIN)) logoutvk(v);
                }
                // A login tap disables the button until the VK SDK answers; a logout tap leaves it
                // enabled.
                v.setEnabled(LOGGEDIN.equals(tag));
            }
        });

        _layout.addView(view);
    }

    /**
     * Нажатие на кнопку "Выход".
     */
    private void logoutvk(View v) {
        VKSdk.logout();             // сбрасываем сессию VK
        vkLoginHint.setText(R.string.vk_login_label);
        vkLoginButton.setText(R.string.vk_login_btn);
        vkLoginButton.setTag(LOGGEDOUT);
    }

    /**
     * Нажатие на кнопку "Вход".
     */
    private void loginvk(View v) {
        // Passing the token saved under sTokenKey lets the SDK reuse a stored session; the result
        // arrives later through sdkListener.
        VKSdk.initialize(sdkListener, vkAppId, VKAccessToken.tokenFromSharedPreferences(_context, sTokenKey));
        VKSdk.authorize(sMyScope);   // запуск процесс авторизации
    }

    private void fillFormFields(JSONObject vkJson) {
        setValue(vkJson.toString());
        // #vk_fields is a JSON string mapping a target widget name to a dot-separated path into
        // the response: {"city":"user.city"} with the response {"user":{"city":"X"}} calls
        // setValue("X") on the widget "city". One JSON error, such as a path step that is not an
        // object, ends the filling for all remaining fields.
        try {
            JSONObject vkFields = new JSONObject(_property.getString("#vk_fields"));
            JSONArray names = vkFields.names();
            for (int i = 0; i < vkFields.length(); i++) {
                String[] splitString = vkFields.getString((String) names.get(i)).split("\\.");
                // Each path is walked from the root and stops at the first key the response lacks.
                JSONObject vkjs = vkJson;
                for (int j = 0; j < splitString.length && vkjs.has(splitString[j]); j++) {
                    if (j < splitString.length - 1) {
                        vkjs = vkjs.getJSONObject(splitString[j]);
                    } else {
                        // Autocomplete widgets receive setValueAutopick with true instead of
                        // setValue.
                        if (_hm.get(names.get(i)).public_property.getString(FormActivity.SCHEMA_KEY_TYPE).equals(FormActivity.SCHEMA_KEY_AUTOCOMPLETE)) {
                            _hm.get(names.get(i)).setValueAutopick(vkjs.getString(splitString[j]), true);
                        } else {
                            _hm.get(names.get(i)).setValue(vkjs.getString(splitString[j]));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getValue() {
        return _value;
    }

    @Override
    public void setValue(String value) {
        // Null is ignored, so the previous value is kept.
        if (value != null) {
            _value = value;
        }
    }

    // обработчик событий VK SDK
    private VKSdkListener sdkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
                // An expired token starts a new authorization with the same scope.
                VKSdk.authorize(sMyScope);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
            // Re-enables the button that the login tap disabled, so the user can try again.
            vkLoginButton.setEnabled(true);
            new AlertDialog.Builder(_context)
                        .setMessage(authorizationError.errorMessage)
                        .show();
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            // Only newly issued tokens are saved; onAcceptUserToken makes the same switch to the
            // logout state without saving.
            newToken.saveTokenToSharedPreferences(_context, sTokenKey);
            vkLoginButton.setEnabled(true);
            vkLoginHint.setText(R.string.vk_logout_label);
            vkLoginButton.setText(R.string.vk_logout_btn);
            vkLoginButton.setTag(LOGGEDIN);
            // Each successful login fetches the current user's profile, which requestListener then
            // handles.
            VKRequest request = VKApi.users().get();
            request.executeWithListener(requestListener);
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
            vkLoginButton.setEnabled(true);
            vkLoginHint.setText(R.string.vk_logout_label);
            vkLoginButton.setText(R.string.vk_logout_btn);
            vkLoginButton.setTag(LOGGEDIN);
            VKRequest request = VKApi.users().get();
            request.executeWithListener(requestListener);
        }
    };

    // объект для методов получения информации о пользователе
    VKRequest.VKRequestListener requestListener = new VKRequest.VKRequestListener() {
        @Override
        public void onComplete(VKResponse response) {
            // The whole response JSON goes to fillFormFields, so the #vk_fields paths start at its
            // root.
            fillFormFields(response.json);
        }
        @Override
        public void onError(VKError error) {
            // Request errors are only shown as a toast; the form is left unchanged.
            Toast.makeText(_context, error.errorMessage, Toast.LENGTH_LONG).show();
        }
        @Override
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    };
}
