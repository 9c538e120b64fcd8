// Stand-in for Firebase Instance ID (not served by any registry): there is no messaging back end,
// so no token is ever issued; getToken() logs the call and returns null.
package com.google.firebase.iid;

import android.util.Log;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The registration token, or null while none has been issued (always, here). */
    public String getToken() {
        Log.i("FirebaseInstanceId", "getToken: no token (stand-in)");
        return null;
    }
}
