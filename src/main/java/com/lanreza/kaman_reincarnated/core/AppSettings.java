/*
 * Keeps app-wide settings in the private SharedPreferences file "kaman", behind a singleton that
 * init sets up with a Context. The first init call records whether the app has run before, reads
 * the version name and derives a device id that persists; later calls only swap in the new context
 * and preferences. Each getter and setter reopens preferences from the stored context when they
 * are missing, returns a fixed default or skips the write when there is still no context, and
 * saves with apply(), so writes finish in the background. The profile save methods also update the
 * offline ModelDevice and notify AccountManager.
 */
package com.lanreza.kaman_reincarnated.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.util.DateDefaults;
import com.lanreza.kaman_reincarnated.core.util.Hashing;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.models.ModelAccessToken;
import com.lanreza.kaman_reincarnated.models.ModelDevice;
import com.lanreza.kaman_reincarnated.models.ModelUser;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Set;

public class AppSettings {
    /**
     * True only when the FirstRun key was absent at the first init; it then stays fixed for the
     * life of the process.
     */
    private boolean firstRun = false;
    private int retryCount = 0;

    private SharedPreferences preferences;
    /**
     * Stored as given rather than as the application context, and replaced on every init call.
     */
    private Context context = null;

    /**
     * Loaded from preferences or generated once at the first init; null before then, and it stays
     * null if hashing fails.
     */
    private String deviceUid = null;
    private String appVersionName;

    private boolean initialized = false;

    public boolean isInitialized() {
        return this.initialized;
    }

    private AppSettings() {
    }

    private static class InstanceHolder {
        static final AppSettings instance = new AppSettings();
    }

    public static synchronized AppSettings getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Only the first call does the one-time setup. The flag is set at the start, so the setup is
     * not repeated on later calls even if a step below fails.
     */
    public void init(Context _context) {
        if (!initialized) {
            initialized = true;

            context = _context;
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);

            // Only the presence of the key marks an earlier run; the stored 0 is never read back.
            if (preferences.contains("FirstRun")) {
                firstRun = false;
            } else {
                preferences.edit().putInt("FirstRun", 0).apply();
                firstRun = true;
            }

            // Sets the shared static ArabicShaper switch to false during the first init.
            ArabicShaper.enabled = false;

            try {
                appVersionName = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            // A missing package or a null versionName leaves the version as "Unknown".
            if (appVersionName == null)
                appVersionName = "Unknown";

            // getDeviceId throws SecurityException when phone-state permission is missing; any
            // exception here is printed and ignored.
            try {
                TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                String IMEI = telephonyManager.getDeviceId();
                Log.d("IMEI", "IMEI: " + IMEI);
            } catch (Exception e) {
                e.printStackTrace();
            }

            deviceUid = preferences.getString("deviceuid", null);
            // A stored non-empty id is reused, which keeps the id the same across launches.
            if (deviceUid == null || deviceUid.equals("")) {
                String IMEI = "";

                try {
                    IMEI = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    Log.d("IMEI", "IMEI: " + IMEI);
                } catch (Exception ieee) {
                    ieee.printStackTrace();
                }

                String ANDROID_ID = "";

                try {
                    ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // When both lookups above threw, both parts are still empty, and a random
                // 10-character string from OfflineStorage takes their place.
                String ds = IMEI + ANDROID_ID;
                if (ds == null || ds.isEmpty())
                    ds = OfflineStorage.randomString(10);

                try {
                    // If hashing throws NoSuchAlgorithmException, deviceUid stays null. Saving
                    // null with putString removes the key, so the next first init tries again.
                    deviceUid = Hashing.hash(ds);
                } catch (NoSuchAlgorithmException ex) {
                    ex.printStackTrace();
                }

                preferences.edit().putString("deviceuid", deviceUid).apply();
            }
        } else {
            // Later calls leave the first-run flag, version and device id as they were computed
            // the first time.
            context = _context;
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        }
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    public String getAppVersion() {
        return appVersionName;
    }

    public int getField() {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        // Returns 1 when the key is unset or when no context has been supplied yet; the other
        // getters follow the same fallback with their own defaults.
        return preferences != null ? preferences.getInt("field", 1) : 1;
    }

    public int getGender() {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        return preferences != null ? preferences.getInt("gender", 1) : 1;
    }

    public int getYear() {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        // The default year here is 8, not 1 as for field and gender.
        return preferences != null ? preferences.getInt("year", 8) : 8;
    }

    public int getLibField() {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        // Falls back to the account manager's profile field when lib_field was never written. That
        // fallback is evaluated on every call, even when the key exists.
        return preferences != null ? preferences.getInt("lib_field", AccountManager.getInstance().getProfileField()) : AccountManager.getInstance().getProfileField();
    }

    public int getLibYear() {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        return preferences != null ? preferences.getInt("lib_year", AccountManager.getInstance().getProfileYear()) : AccountManager.getInstance().getProfileYear();
    }

    public void setLibField(int fieldID) {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        if (preferences != null)
            preferences.edit().putInt("lib_field", fieldID).apply();
    }

    public void setLibYear(int yearID) {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        if (preferences != null)
            preferences.edit().putInt("lib_year", yearID).apply();
    }

    public String getVideoQuality() {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        // Quality defaults to "low" when unset.
        return preferences != null ? preferences.getString("video_quality", "low") : "low";
    }

    public boolean isEverAuthenticated() {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        return preferences != null ? preferences.getBoolean("ever_authenticated", false) : false;
    }

    public void setEverAuthenticated(boolean eAuth) {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        if (preferences != null)
            preferences.edit().putBoolean("ever_authenticated", eAuth).apply();
    }

    public void setVideoQuality(String videoQuality) {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        if (preferences != null)
            preferences.edit().putString("video_quality", videoQuality).apply();
    }

    /**
     * Saves year and field locally and copies them into the offline ModelDevice. For a logged-in
     * student, the user model is changed as well and its profile map is sent through
     * AccountManager.updateProfile. Non-students and logged-out users only get the local save.
     */
    public void saveProfile(int year, int field) {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            ModelDevice device = ModelDevice.getOfflineDevice();
            editor.putInt("year", year);
            editor.putInt("field", field);
            editor.apply();
            device.ProfileYear = year;
            device.ProfileField = field;

            if (AccountManager.getInstance().isLoggedIn()) {
                ModelUser user = AccountManager.getInstance().getUser();
                if (user.isStudent()) {
                    user.Student.Year = year;
                    user.Student.Field = field;

                    HashMap<String, String> profile = user.getUpdateProfileHashMap();
                    AccountManager.getInstance().updateProfile(profile);
                }
            }
        }
    }

    /**
     * Stores the whole set under the key offline_pathes, replacing any earlier set.
     */
    public void setOfflinePaths(Set<String> pathes) {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putStringSet("offline_pathes", pathes);
            editor.apply();
        }
    }

    /**
     * Unlike saveProfile, this leaves the logged-in user alone. It copies gender, year and field
     * into the offline device and then asks AccountManager to refresh the device.
     */
    public void saveProfileWithGender(int gender, int year, int field) {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            ModelDevice device = ModelDevice.getOfflineDevice();
            editor.putInt("gender", gender);
            editor.putInt("year", year);
            editor.putInt("field", field);

            editor.apply();
            device.ProfileYear = year;
            device.ProfileField = field;
            device.ProfileGender = gender;
            AccountManager.getInstance().refreshDevice();
        }
    }

    /**
     * Both tab indexes go into a single apply, so they are committed together; each reads back as
     * 0 when unset.
     */
    public void setBookmarkTabs(int tab0, int tab1) {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt("bookmarks_tab_0", tab0);
            editor.putInt("bookmarks_tab_1", tab1);

            editor.apply();
        }
    }

    public int getBookmarkTab0() {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        return preferences != null ? preferences.getInt("bookmarks_tab_0", 0) : 0;
    }

    public int getBookmarkTab1() {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        return preferences != null ? preferences.getInt("bookmarks_tab_1", 0) : 0;
    }

    public String getTimestamp(String name) {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        // Keys take the form timestamps.<name>, so name "videos" reads timestamps.videos. A
        // missing entry returns DateDefaults.defaultDateTime as it stands when the call is made.
        return preferences != null ? preferences.getString(String.format("timestamps.%s", name), DateDefaults.defaultDateTime) : DateDefaults.defaultDateTime;
    }

    public void setTimestamp(String name, String timestamp) {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        if (preferences != null) {
            preferences.edit().putString(String.format("timestamps.%s", name), timestamp).apply();
        }
    }

    public void setLastLoginUsername(String username) {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        if (preferences != null)
            preferences.edit().putString("last_login_username", username).apply();
    }

    public String getLastLoginUsername() {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        return preferences != null ? preferences.getString("last_login_username", "") : "";
    }

    /**
     * A null token is stored as id -1 with an empty string, which getAccessToken reads as no
     * token.
     */
    public void saveAccessToken(ModelAccessToken token) {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(token != null) {
                editor.putInt("token_id", token.TokenID);
                editor.putString("token_string", token.Token);
            } else {
                editor.putInt("token_id", -1);
                editor.putString("token_string", "");
            }

            editor.apply();
        }
    }

    /**
     * Returns a token only when a stored id is 0 or more. After saveAccessToken(null) the id is
     * -1, so this returns null.
     */
    public ModelAccessToken getAccessToken() {
        if (preferences == null && context != null)
            preferences = context.getSharedPreferences("kaman", Context.MODE_PRIVATE);
        if (preferences != null) {
            int id = preferences.getInt("token_id", -1);

            if(id > -1) {
                String value = preferences.getString("token_string", "");

                return new ModelAccessToken(id, value);
            }
        }

        return null;
    }

    /**
     * Shows nothing before a context exists; the text goes through ArabicShaper.shape first.
     */
    public void showToast(String msg) {
        if (context != null)
            Toast.makeText(context, ArabicShaper.shape(msg), Toast.LENGTH_LONG).show();
    }

    /**
     * True only if the package is installed and its application is enabled; a missing package or a
     * missing context gives false.
     */
    public boolean isPackageEnabled(String str) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(str, PackageManager.GET_ACTIVITIES);
                return packageInfo != null && packageInfo.applicationInfo.enabled;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return false;
    }

    /**
     * The scale is densityDpi / 160: at 480 dpi, 10 dp gives 480 * 10 / 160 = 30 px. Returns 0
     * before init.
     */
    public float dpToPx(int dp) {
        if (context != null)
            return context.getResources().getDisplayMetrics().densityDpi * dp / 160f;
        return 0f;
    }

    public boolean isFirstRun() {
        return firstRun;
    }
}
