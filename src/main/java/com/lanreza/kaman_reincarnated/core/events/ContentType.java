/*
 * Maps three content kinds to integer codes 0 to 2, read through getValue.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum ContentType {
    WhitePaper(0),
    Exam(1),
    Video(2),
    ;

    int value;

    ContentType(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
