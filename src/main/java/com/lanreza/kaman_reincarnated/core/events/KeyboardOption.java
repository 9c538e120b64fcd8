/*
 * Declares one keyboard option whose integer value, 1, getValue returns.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum KeyboardOption {
    HideSoftKeyboard(1),
    ;
    private int value;

    KeyboardOption(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
