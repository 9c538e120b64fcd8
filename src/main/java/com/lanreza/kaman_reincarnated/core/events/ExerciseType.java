/*
 * Gives three exercise kinds fixed integer codes 1 to 3, returned by getValue.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum ExerciseType {
    Azmayeshi(1),
    Tamrin(2),
    Tashrihi(3),
    ;
    int value;

    ExerciseType(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
