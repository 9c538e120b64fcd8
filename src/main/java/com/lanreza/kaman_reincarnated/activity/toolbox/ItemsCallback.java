/*
 * Callback that receives an ArrayList of ToolboxItem through onItemsChanged.
 */
package com.lanreza.kaman_reincarnated.activity.toolbox;

import java.util.ArrayList;

public interface ItemsCallback {
    void onItemsChanged(ArrayList<ToolboxItem> toolboxItems);
}
