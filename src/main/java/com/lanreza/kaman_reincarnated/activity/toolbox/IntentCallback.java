/*
 * Callback that receives an Intent through either its left or its right handler.
 */
package com.lanreza.kaman_reincarnated.activity.toolbox;

import android.content.Intent;

public interface IntentCallback {
    void onIntentLeft(Intent intent);
    void onIntentRight(Intent intent);
}
