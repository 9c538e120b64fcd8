/*
 * Holds a single bookmark flag whose integer value, 1, getValue returns.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum BookMarkFlag {
    BookMarked(1),
    ;
    private int value;

    BookMarkFlag(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
