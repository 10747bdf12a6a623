// Stand-in for the MobileAppTracker SDK's MATEventItem: an item of a measured action; only its name
// is kept (the app passes no attributes).
package com.mobileapptracker;

public class MATEventItem {
    private final String item;

    public MATEventItem(String item, String attribute1, String attribute2, String attribute3,
            String attribute4, String attribute5) {
        this.item = item;
    }

    public String getItem() {
        return item;
    }
}
