// Stand-in for the VK SDK's VKApi: entry to the API method groups the app uses (users).
package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiUsers;

public class VKApi {
    public static VKApiUsers users() {
        return new VKApiUsers();
    }
}
