/*
 * Gives balance changes, non-consumables and registration fixed integer codes 1 to 5, read through
 * getValue.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum ConsumableType {
    IncreaseBalance(1),
    DecreaseBalance(2),
    NoneConsumable(3),
    Registration(4),
    GiftIncreaseBalance(5)
    ;
    private int value;

    ConsumableType(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
