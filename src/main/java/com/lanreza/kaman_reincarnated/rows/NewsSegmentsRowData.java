/*
 * Shared state for the segment row: the selected index (0, the first segment, by default), the
 * tint color and the listener. It uses id 0 and the row_news_segments layout.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.rows.toolbox.NewsSegmentsListener;

public class NewsSegmentsRowData extends Row<NewsSegmentsRowData> {
    public NewsSegmentsListener Listener;
    public int SelectedIndex = 0;
    public int TintColor;

    public NewsSegmentsRowData(int tintColor, NewsSegmentsListener listener) {
        super(0, R.layout.row_news_segments);
        Listener = listener;
        TintColor = tintColor;
    }


    /**
     * Copies SelectedIndex as well, so applying newer data replaces any selection made by clicking
     * with the newer data's index.
     */
    @Override
    public void ApplyUpdatesFromRowData(NewsSegmentsRowData newer) {
        Listener = newer.Listener;
        SelectedIndex = newer.SelectedIndex;
        TintColor = newer.TintColor;
    }
}
