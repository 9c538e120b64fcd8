/*
 * Describes this installation to the server: OS, build model, app version, device UID and profile
 * choices, read from Build and AppSettings. A single instance is created lazily through a holder
 * class and shared by every caller of getOfflineDevice. getUpdateHashMap refreshes each
 * descriptive field before turning them into a string map, and getCreateHashMap returns that same
 * map. Only the server-assigned ID is copied back from a remote device.
 */
package com.lanreza.kaman_reincarnated.models;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.AppSettings;

import java.util.HashMap;

/**
 * This class is a singleton, the only instance of which is returned by getOfflineDevice
 */
public class ModelDevice {

    /**
     * The first call loads ModelDeviceHolder and so runs the field initializers, which read
     * AppSettings; AppSettings must be ready by then.
     */
    public static synchronized ModelDevice getOfflineDevice() {
        return ModelDeviceHolder.INSTANCE;
    }

    private ModelDevice() {

    }

    /**
     * Client app GCM Token
     */
    public String GCMToken = null;

    /**
     * Device id, -1 until set
     */
    @SerializedName("id")
    public int ID = -1;

    @SerializedName("ostype")
    public String OSType = "Android";

    @SerializedName("osv")
    public String OSVersion = String.format("API %d", Build.VERSION.SDK_INT);

    @SerializedName("devtype")
    public String DeviceType = android.os.Build.MODEL;

    @SerializedName("appv")
    public String AppVersion = AppSettings.getInstance().getAppVersion();

    @SerializedName("duid")
    public String DeviceUID = AppSettings.getInstance().getDeviceUid();

    @SerializedName("profile_field")
    public int ProfileField = AppSettings.getInstance().getField();

    @SerializedName("profile_year")
    public int ProfileYear = AppSettings.getInstance().getYear();

    @SerializedName("profile_gender")
    public int ProfileGender = AppSettings.getInstance().getGender();

    public HashMap<String, String> getCreateHashMap() {
        return getUpdateHashMap();
    }

    public HashMap<String, String> getUpdateHashMap() {
        OSType = "Android";
        // Refreshed on every call so the map reflects the current build and settings, not the
        // values captured when the singleton was created; for example SDK level 30 gives "API 30".
        OSVersion = String.format("API %d", Build.VERSION.SDK_INT);
        DeviceType = android.os.Build.MODEL;
        AppVersion = AppSettings.getInstance().getAppVersion();
        DeviceUID = AppSettings.getInstance().getDeviceUid();
        ProfileField = AppSettings.getInstance().getField();
        ProfileYear = AppSettings.getInstance().getYear();
        ProfileGender = AppSettings.getInstance().getGender();

        HashMap<String, String> map = new HashMap<>();
        // The id is sent as text, "-1" until the server's ID has been applied.
        map.put("id", Integer.toString(ID));
        map.put("duid", DeviceUID);
        map.put("devtype", DeviceType);
        map.put("osv", OSVersion);
        map.put("ostype", OSType);
        map.put("appv", AppVersion);
        map.put("profile_field", Integer.toString(ProfileField));
        map.put("profile_year", Integer.toString(ProfileYear));
        map.put("profile_gender", Integer.toString(ProfileGender));

        // pn_token is left out entirely when no token is known, rather than sent empty.
        if (GCMToken != null)
            map.put("pn_token", GCMToken);

        return map;
    }

    public void ApplyUpdatesFromRemoteDevice(ModelDevice remoteDevice) {
        ID = remoteDevice.ID;
    }

    /**
     * To validate all required parameters for making new device
     */
    public boolean validateCreationParams() {
        return true;
    }

    /**
     * To validate all required parameters for updating current device
     */
    public boolean valudateUpdatingParams() {
        return true;
    }

    /**
     * Holder idiom: the JVM initializes this class, and so INSTANCE, once on first use, and class
     * initialization is thread-safe.
     */
    static class ModelDeviceHolder {
        static final ModelDevice INSTANCE = new ModelDevice();
    }
}
