/*
 * Names profile data request kinds with integer codes 1 to 5, then 8 for Local, each read through
 * getValue.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum ProfileDataRequest {
    Synced(1),
    Details(2),
    Badge(3),
    ToggleFollow(4),
    ToggleLike(5),
    Local(8),
    ;
    private int value;

    ProfileDataRequest(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
