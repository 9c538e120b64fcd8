/*
 * Fetches the latest app version from the server and compares the installed versionCode with it.
 * The outcome goes to an UpdateListener as a forced update when the installed build is below the
 * minimum runnable build, or as an optional one when it is only older. Network errors, an unknown
 * package and a newer or equal install all produce no callback.
 */
package com.lanreza.kaman_reincarnated.education;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.request.ResponseListener;
import com.lanreza.kaman_reincarnated.models.ModelAppVersion;
import com.lanreza.kaman_reincarnated.models.ModelError;

public class AppUpdateChecker {
    public static interface UpdateListener {
        void onOptionalUpdate(ModelAppVersion version);
        void onForcedUpdate(ModelAppVersion version);
    }

    static class InstanceHolder {
        static final AppUpdateChecker INSTANCE = new AppUpdateChecker();
    }

    /**
     * Returns the single instance, created lazily by the holder class on first call.
     */
    public static synchronized AppUpdateChecker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Worked cases with BuildCode 12: an installed build of 10 with MinRunnableBuildCode 11 gives
     * onForcedUpdate. With a minimum of 9 it gives onOptionalUpdate. An installed build of 12
     * gives nothing.
     */
    public void checkForUpdate(final Context context, final UpdateListener listener) {
        ApiClient.getInstance().fetch("/app/2/latest", ModelAppVersion.class, new ResponseListener() {
            @Override
            public void onResponseSuccess(Object o) {
                this.handleVersion((ModelAppVersion)o);
            }

            public void handleVersion(ModelAppVersion serverVersion) {
                try {
                    PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                    int versionCode = packageInfo.versionCode;
                    if (versionCode < serverVersion.BuildCode) {
                        // When the server marks the version Autoupdate, no listener method is ever
                        // called, even when the installed build is below MinRunnableBuildCode.
                        if (serverVersion.Autoupdate) {
                            if (serverVersion.DownloadURL != null) {
                            }
                        } else if (listener != null) {
                            if (versionCode < serverVersion.MinRunnableBuildCode) {
                                listener.onForcedUpdate(serverVersion);
                            } else {
                                listener.onOptionalUpdate(serverVersion);
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {

                }
            }

            @Override
            public void onResponseError(ModelError error) {

            }
        });
    }
}
