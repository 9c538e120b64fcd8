/*
 * Names sync targets with consecutive integer codes 1 to 9; Synced takes 1 and the local and
 * studymap targets follow in declaration order.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum SyncTarget {
    Synced(1),
    LocalBooks(2),
    LocalHierarchy(3),
    LocalStudymap(4),
    SyncedStudymap(5),
    LocalCategories(6),
    LocalBooksBadge(7),
    LocalBookMarks(8),
    LocalOfflines(9),
    ;
    int value;

    SyncTarget(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
