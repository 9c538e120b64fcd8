/*
 * Receives Firebase Instance ID token refreshes, stores the new token on the offline device model
 * and, once app settings are initialized, has AccountManager refresh the device.
 */
package com.lanreza.kaman_reincarnated.core;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.models.ModelDevice;

public class FirebaseServices extends FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("Nemo", "Refreshed token: " + refreshedToken);

        ModelDevice.getOfflineDevice().GCMToken = refreshedToken;

        // Before initialization only the token on the device model changes.
        if(AppSettings.getInstance().isInitialized())
            AccountManager.getInstance().refreshDevice();
    }
}
