// Stand-in for the VK SDK's VKCaptchaDialog: shows the captcha error's message on the resumed
// activity (no captcha can be asked for here, as nothing reaches VK).
package com.vk.sdk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
    private final VKError captchaError;

    public VKCaptchaDialog(VKError captchaError) {
        this.captchaError = captchaError;
    }

    public void show() {
        Activity activity = VKUIHelper.getTopActivity();
        if (activity != null) {
            new AlertDialog.Builder(activity).setMessage(captchaError.errorMessage).show();
        }
    }
}
