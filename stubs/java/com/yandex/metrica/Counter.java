// Stand-in for the Yandex Metrica SDK's Counter: one shared instance that keeps the reported events
// in memory and sends nothing.
package com.yandex.metrica;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Counter {
    private static Counter instance;

    private final List<String> reportedEvents = new ArrayList<String>();

    public static synchronized Counter sharedInstance() {
        if (instance == null) {
            instance = new Counter();
        }
        return instance;
    }

    /** Session tracking only: nothing to keep. */
    public void onResumeActivity(Activity activity) {
    }

    public void onPauseActivity(Activity activity) {
    }

    public synchronized void reportEvent(String eventName) {
        reportedEvents.add(eventName);
    }

    /** Stand-in only, for tests: the event names reported so far, oldest first. */
    public synchronized List<String> getReportedEvents() {
        return new ArrayList<String>(reportedEvents);
    }
}
