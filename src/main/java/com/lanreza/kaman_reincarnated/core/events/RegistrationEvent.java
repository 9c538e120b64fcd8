/*
 * Reports registration success or failure as integer codes 1 and 2 through getValue.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum RegistrationEvent {
    Registered(1), RegisterFailed(2),
    ;
    private int value;

    RegistrationEvent(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
