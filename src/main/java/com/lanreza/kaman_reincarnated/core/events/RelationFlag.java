/*
 * Defines relation flags on distinct powers of two, 1 to 16, so several relations combine in one
 * bitmask.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum RelationFlag {
    Following(1),
    Liked(2),
    FriendRequested(4),
    Firend(8),
    Partner(16),
    ;
    private int value;

    RelationFlag(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
