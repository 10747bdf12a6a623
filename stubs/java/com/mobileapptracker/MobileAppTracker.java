// Stand-in for the MobileAppTracker (MAT) SDK's MobileAppTracker: one shared instance that keeps
// the ids, attributes and measured sessions/actions in memory and sends nothing.
package com.mobileapptracker;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MobileAppTracker {
    private static MobileAppTracker instance;

    private String googleAdvertisingId;
    private String androidId;
    private String eventAttribute1;
    private String installReferrer;
    private final List<String> measuredEvents = new ArrayList<String>();

    public static synchronized MobileAppTracker getInstance() {
        if (instance == null) {
            instance = new MobileAppTracker();
        }
        return instance;
    }

    /**
     * isLATEnabled is ignored here; only the id is kept.
     */
    public synchronized void setGoogleAdvertisingId(String adId, boolean isLATEnabled) {
        googleAdvertisingId = adId;
    }

    public synchronized String getGoogleAdvertisingId() {
        return googleAdvertisingId;
    }

    public synchronized void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public synchronized String getAndroidId() {
        return androidId;
    }

    /** No referring app or install referrer reaches the app here: nothing to keep. */
    public void setReferralSources(Activity act) {
    }

    public synchronized void measureSession() {
        measuredEvents.add("session");
    }

    public synchronized void setEventAttribute1(String value) {
        eventAttribute1 = value;
    }

    public synchronized String getEventAttribute1() {
        return eventAttribute1;
    }

    public synchronized String getInstallReferrer() {
        return installReferrer;
    }

    public synchronized void setInstallReferrer(String referrer) {
        installReferrer = referrer;
    }

    /** The app never sets a reference id, so there is none. */
    public String getRefId() {
        return null;
    }

    /**
     * Only the event name is kept; items, revenue, currency and refId are dropped.
     */
    public synchronized void measureAction(String event, List<MATEventItem> eventItems, double revenue,
            String currency, String refId) {
        measuredEvents.add(event);
    }

    /** Stand-in only, for tests: "session" for each measureSession, else the action's event name. */
    public synchronized List<String> getMeasuredEvents() {
        return new ArrayList<String>(measuredEvents);
    }
}
