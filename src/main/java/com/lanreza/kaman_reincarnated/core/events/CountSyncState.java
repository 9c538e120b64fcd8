/*
 * Marks count sync state as integer codes 0 to 2, with 0 for Synced.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum CountSyncState {
    Synced(0),
    Local(1),
    LocalCount(2),
    ;
    private int value;

    CountSyncState(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
