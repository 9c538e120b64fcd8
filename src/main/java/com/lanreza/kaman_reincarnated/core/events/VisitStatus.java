/*
 * Tracks visit status as integer codes from 0 for New through 3 for Old, through getValue.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum VisitStatus {
    New(0),
    Unvisited(1),
    Visited(2),
    Old(3),
    ;

    int value;

    VisitStatus(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
