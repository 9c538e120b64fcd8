/*
 * Tracks download state as integer codes from 0 for None through 4 for Finished, exposed by
 * getValue.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum DownloadState {
    None(0),
    Queued(1),
    Paused(2),
    Downloading(3),
    Finished(4),
    ;
    int value;

    DownloadState(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
