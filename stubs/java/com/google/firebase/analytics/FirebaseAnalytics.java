// Stand-in for Firebase Analytics (not served by any registry): accepts the calls and logs them.
// Its getInstance is the app's first Firebase call, where Firebase starts (FirebaseInstanceId.start).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    /** Event names the app logs. */
    public static final class Event {
        public static final String VIEW_ITEM = "view_item";
        public static final String VIEW_ITEM_LIST = "view_item_list";
        public static final String SHARE = "share";
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
        public static final String SIGN_UP = "sign_up";

        private Event() {
        }
    }

    /** Parameter names the app puts into event bundles. */
    public static final class Param {
        public static final String CURRENCY = "currency";
        public static final String SIGN_UP_METHOD = "sign_up_method";

        private Param() {
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        com.google.firebase.iid.FirebaseInstanceId.start(context);
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, "logEvent " + name + " {" + sb + "}");
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }
}
