/*
 * Encodes publish state as 0 for UnPublished, 1 for Sandbox and 2 for Published, through getValue.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum PublishState {
    UnPublished(0),
    Sandbox(1),
    Published(2),
    ;
    private int value;

    PublishState(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
