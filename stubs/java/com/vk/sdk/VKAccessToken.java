// Stand-in for the VK SDK's VKAccessToken: the token string, saved to and read from the app's
// default shared preferences. Test hook: the user field is the account data that users.get
// answers with while this token is current (see VKSdk.setAccessToken); it is not saved.
package com.vk.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONObject;

public class VKAccessToken {
    public String accessToken;
    /** Stand-in only: the signed-in user's data (a users.get user object). */
    public JSONObject user;

    public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (saved == null) {
            return null;
        }
        VKAccessToken token = new VKAccessToken();
        token.accessToken = saved;
        return token;
    }

    public void saveTokenToSharedPreferences(Context context, String key) {
        // Saves only the token string; the SDK also saves expiry.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, accessToken).commit();
    }
}
