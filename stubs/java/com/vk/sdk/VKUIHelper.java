// Stand-in for the VK SDK's VKUIHelper: keeps the resumed activity, on which VK dialogs are shown.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
    private static Activity topActivity;

    public static void onResume(Activity activity) {
        topActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (topActivity == activity) {
            topActivity = null;
        }
    }

    /** No VK login screen is ever started here, so no result belongs to the SDK. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static Activity getTopActivity() {
        return topActivity;
    }
}
