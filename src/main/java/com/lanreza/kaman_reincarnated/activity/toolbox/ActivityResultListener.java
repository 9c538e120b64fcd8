package com.lanreza.kaman_reincarnated.activity.toolbox;

import android.content.Intent;

/**
 * Listener for activity results
 */
public interface ActivityResultListener
{
    /**
     * Gets the result code of the started activity (e.g. RESULT_OK) and its result intent.
     */
    void onResult(int resultCode, Intent data);
}
