// Stand-in for Google Analytics v4 (com.google.android.gms.analytics, not served by any registry):
// accepts the calls and logs them.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {
    static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** configResId names the tracker's XML configuration; it is only logged here. */
    public Tracker newTracker(int configResId) {
        Log.i(TAG, "newTracker config=0x" + Integer.toHexString(configResId));
        return new Tracker();
    }

    public void setDryRun(boolean dryRun) {
        Log.i(TAG, "setDryRun " + dryRun);
    }

    public void reportActivityStart(Activity activity) {
        Log.i(TAG, "activity start " + (activity == null ? null : activity.getClass().getSimpleName()));
    }

    public void reportActivityStop(Activity activity) {
        Log.i(TAG, "activity stop " + (activity == null ? null : activity.getClass().getSimpleName()));
    }
}
