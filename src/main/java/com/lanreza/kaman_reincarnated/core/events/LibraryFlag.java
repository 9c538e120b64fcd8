/*
 * Defines a single library flag at bit value 256, returned by getValue.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum LibraryFlag {
    HideInLibrary(256),
    ;
    private int value;

    LibraryFlag(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
