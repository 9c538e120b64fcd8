// Stand-in for Firebase Instance ID's token-refresh service (not served by any registry): a plain
// unbound Service whose onTokenRefresh() subclasses override; nothing here ever triggers it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseInstanceIdService extends Service {

    /** Called when the token changes; the default does nothing but log. */
    public void onTokenRefresh() {
        Log.i("FirebaseInstanceIdService", "onTokenRefresh");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
