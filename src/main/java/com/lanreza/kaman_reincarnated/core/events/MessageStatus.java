/*
 * Records message sync and send status as consecutive integer codes 1 to 5, exposed through
 * getValue.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum MessageStatus {
    Synced(1),
    Local(2),
    SyncFailed(3),

    MessageSent(4),
    MessageSentFailed(5),
    ;
    private int value;

    MessageStatus(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
