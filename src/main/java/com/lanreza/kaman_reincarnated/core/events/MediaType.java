/*
 * Distinguishes avatar and conversation media with integer codes 1 and 2 through getValue.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum MediaType {
    Avatar(1),
    ConversationMedia(2),
    ;
    private int value;

    MediaType(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
