// Stand-in for Firebase Instance ID's token-refresh service (not served by any registry): a Service
// that the app declares with the action com.google.firebase.INSTANCE_ID_EVENT; FirebaseInstanceId
// starts it with that action when it issues a token, and it then calls onTokenRefresh().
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && FirebaseInstanceId.INSTANCE_ID_EVENT.equals(intent.getAction())) onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
