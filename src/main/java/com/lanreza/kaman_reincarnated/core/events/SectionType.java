/*
 * Identifies app sections, from Education to Application, by consecutive integer codes 1 to 11,
 * each returned unchanged by getValue.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum SectionType {
    Education(1),
    News(2),
    Conversation(3),
    Image(4),
    Notification(5),
    Teachers(6),
    Authentication(7),
    Registration(8),
    Purchases(9),
    Transactions(10),
    Application(11),
    ;
    private int value;

    SectionType(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
