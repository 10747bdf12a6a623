// Stand-in for the VK SDK's VKApiUsers: builds the users.get request (for the signed-in user).
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKRequest;

public class VKApiUsers {
    public VKRequest get() {
        return new VKRequest("users.get");
    }
}
