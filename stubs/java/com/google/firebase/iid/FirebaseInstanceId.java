// Stand-in for Firebase Instance ID (not served by any registry). There is no messaging back end:
// when Firebase starts in an app whose data holds no token yet (a fresh install), it issues one
// random token, once, and hands it to the app as the SDK does, by starting the app's own service
// that declares the action com.google.firebase.INSTANCE_ID_EVENT (see FirebaseInstanceIdService).
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.UUID;

public final class FirebaseInstanceId {
    public static final String INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private Context context;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Firebase starts in the app (its first Firebase call): on a fresh install the token is issued and handed on. */
    public static void start(Context context) {
        INSTANCE.context = context.getApplicationContext();
        SharedPreferences prefs = INSTANCE.prefs();
        if (prefs.getString("token", null) != null) return;
        String token = UUID.randomUUID().toString().replace("-", "");
        prefs.edit().putString("token", token).commit();
        Log.i("FirebaseInstanceId", "issued token " + token);
        Intent event = new Intent(INSTANCE_ID_EVENT).setPackage(context.getPackageName());
        for (ResolveInfo r : context.getPackageManager().queryIntentServices(event, 0))
            context.startService(new Intent(event).setClassName(r.serviceInfo.packageName, r.serviceInfo.name));
    }

    /** The registration token, or null while none has been issued. */
    public String getToken() {
        String token = context == null ? null : prefs().getString("token", null);
        Log.i("FirebaseInstanceId", "getToken: " + token);
        return token;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("com.google.firebase.iid.stand-in", Context.MODE_PRIVATE);
    }
}
