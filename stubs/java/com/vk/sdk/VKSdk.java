// Stand-in for the VK SDK's VKSdk: nobody is signed in, so authorize() reports access denied
// without network or login screen. Test hook: a test signs a user in with
// VKSdk.setAccessToken(token, false), where token.user holds the user data; authorize() then
// reports that token as new, and users.get requests answer with token.user.
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

public class VKSdk {
    private static VKSdkListener listener;
    private static VKAccessToken accessToken;

    /** Keeps the listener; the stored token is not checked against any service here. */
    public static void initialize(VKSdkListener sdkListener, String appId, VKAccessToken token) {
        listener = sdkListener;
    }

    /** The result reaches the listener later on the main thread. */
    public static void authorize(String... scope) {
        final VKSdkListener target = listener;
        final VKAccessToken token = accessToken;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token != null) {
                    target.onReceiveNewToken(token);
                } else {
                    target.onAccessDenied(new VKError("Access denied: no VK user is signed in"));
                }
            }
        });
    }

    public static void logout() {
        accessToken = null;
    }

    /** Test hook: makes the token (and its user) the signed-in VK account. */
    public static void setAccessToken(VKAccessToken token, boolean renew) {
        accessToken = token;
    }

    public static VKAccessToken getAccessToken() {
        return accessToken;
    }
}
