// Stand-in for Google Analytics v4's Tracker (not served by any registry): remembers the screen
// name and logs each hit it is given.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sorted = new TreeMap<>();
        if (hit != null) {
            for (Map.Entry<String, String> e : hit.entrySet()) {
                if (e.getKey() != null) sorted.put(e.getKey(), e.getValue());
            }
        }
        Log.i(GoogleAnalytics.TAG, "send screen=" + screenName + " " + sorted);
    }
}
