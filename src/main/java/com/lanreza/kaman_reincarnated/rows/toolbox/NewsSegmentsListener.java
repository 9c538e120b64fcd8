/*
 * Declares a single callback, onCheckedChanged, that takes a NewsSegmentsRow together with a
 * NewsSegmentsRowData.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox;

import com.lanreza.kaman_reincarnated.rows.NewsSegmentsRow;
import com.lanreza.kaman_reincarnated.rows.NewsSegmentsRowData;

public interface NewsSegmentsListener {
    void onCheckedChanged(NewsSegmentsRow row, NewsSegmentsRowData data);
}
