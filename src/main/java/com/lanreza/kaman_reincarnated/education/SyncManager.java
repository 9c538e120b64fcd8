package com.lanreza.kaman_reincarnated.education;

/**
 * Runs the uploads that wait for a sign-in or a device registration.
 */
public class SyncManager {
    private static SyncManager instance;

    public static synchronized SyncManager getInstance() {
        if (instance == null)
            instance = new SyncManager();
        return instance;
    }

    /**
     * Uploads the stored usage events under the now known user or device.
     */
    public void sync() {
        UsageEventRepository.getInstance().syncPendingEvents();
    }
}
