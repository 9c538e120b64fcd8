/*
 * Assigns each grade level its own power-of-two bit, 1 through 64, so several levels can be
 * combined in one bitmask.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum GradeLevel {
    Dabirestan_1(1),
    Dabirestan_2(2),
    Dabirestan_3(4),
    Pish(8),
    Sheshom(16),
    Haftom(32),
    Hashtom(64),
    ;

    int value;

    GradeLevel(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
