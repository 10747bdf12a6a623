// Stand-in for the Google Analytics SDK's HitBuilders: builds the parameter map of a hit
// ("&t" is the hit type) that Tracker.send(Map) records.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
