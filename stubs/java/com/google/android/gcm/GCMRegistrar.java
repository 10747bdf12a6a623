// Stand-in for the GCM client library's GCMRegistrar: there is no Google messaging service here, so
// a registration never completes and getRegistrationId stays "". No network.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    /** Accepts every device (the real one throws when the device cannot use GCM). */
    public static void checkDevice(Context context) {
    }

    /**
     * Checks nothing; GCM's throws on bad manifests.
     */
    public static void checkManifest(Context context) {
    }

    /** "" while not registered; nothing registers here. */
    public static String getRegistrationId(Context context) {
        return "";
    }

    /** The request would go to Google's service, which is absent: nothing happens. */
    public static void register(Context context, String... senderIds) {
    }
}
