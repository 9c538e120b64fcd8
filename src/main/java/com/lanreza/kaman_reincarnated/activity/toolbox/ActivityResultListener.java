package com.lanreza.kaman_reincarnated.activity.toolbox;

import android.content.Intent;

/**
 * Listener for activity results
 */
public interface ActivityResultListener
{
    /**
     * The request code comes with the intent, so one listener registered for several requests can
     * tell their results apart.
     */
    void onResult(int requestCode, Intent data);
}
