/*
 * Names avatar and conversation-media fetch outcomes, each carrying a fixed integer code from
 * getValue.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum AvatarFetchEvent {
    AvatarFetched(1),
    ConversationMediaFetched(2),
    AvatarFetchFailed(3),
    ;
    private int value;

    AvatarFetchEvent(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
