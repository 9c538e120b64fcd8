package com.lanreza.kaman_reincarnated.activity.toolbox;

/**
 * Listener interface for Activity permissions receiver
 */
public interface PermissionResultListener
{
    /**
     * Handles a permission result depending on the request code
     *
     * @param requestCode intent code to be identified
     * @param permissions selected permissions
     * @param grantResults permission result codes
     */
    void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
