/*
 * Defines conversation flags on distinct powers of two, 1 to 32, so their values can be OR-ed into
 * one bitmask.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum ConversationFlag {
    Private(1),
    Image(2),
    Deleted(4),
    Global(8),
    Room(16),
    Seen(32),
    ;
    private int value;

    ConversationFlag(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
