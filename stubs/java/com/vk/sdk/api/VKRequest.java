// Stand-in for the VK SDK's VKRequest (only users.get is made): answered, later on the main thread,
// from the current token's user only: {"response": <that user object>}; without a signed-in user it
// fails with an authorization error. No network.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {
    private final String methodName;

    public VKRequest(String methodName) {
        this.methodName = methodName;
    }

    public interface VKRequestListener {
        void onComplete(VKResponse response);

        void onError(VKError error);

        void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts);
    }

    /**
     * The method name is ignored: every request answers like users.get.
     */
    public void executeWithListener(final VKRequestListener listener) {
        final VKAccessToken token = VKSdk.getAccessToken();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.user == null) {
                    listener.onError(new VKError("User authorization failed: no VK user is signed in"));
                    return;
                }
                try {
                    listener.onComplete(new VKResponse(new JSONObject().put("response", token.user)));
                } catch (JSONException e) {
                    listener.onError(new VKError(e.getMessage()));
                }
            }
        });
    }
}
