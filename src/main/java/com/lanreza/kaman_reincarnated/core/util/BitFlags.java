/*
 * Sets, clears and tests bits in int masks, turning a bit test into a switch status.
 */
package com.lanreza.kaman_reincarnated.core.util;

import com.lanreza.kaman_reincarnated.rows.custom_views.NemoSwitch;

public class BitFlags {
    public static int merge(int oldFlags, int newFlags){
        return oldFlags | newFlags;
    }
    public static int removeFlags(int flagsToRemove, int oldFlags){
        return oldFlags & ~flagsToRemove;
    }
    /**
     * On if the two masks share any set bit: 5 and 4 give On, 5 and 2 give Off.
     */
    public static NemoSwitch.NemoSwitchStatus getStatus(int flag,int forDays){
        return (flag & forDays) != 0 ?
                NemoSwitch.NemoSwitchStatus.On:
                NemoSwitch.NemoSwitchStatus.Off;
    }
}
