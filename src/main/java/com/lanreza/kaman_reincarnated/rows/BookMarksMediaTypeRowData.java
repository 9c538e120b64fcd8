/*
 * Selection state and change listener for BookMarksMediaTypeRow; the constructor's index replaces
 * the default 0.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public class BookMarksMediaTypeRowData extends Row<BookMarksMediaTypeRowData>
{
    public int SelectedIndex = 0;

    public BookMarksMediaSegmentsListener Listener;

    public BookMarksMediaTypeRowData(final int id,
                                     final int selectedIndex,
                                     final BookMarksMediaSegmentsListener listener)
    {
        super(id, R.layout.row_segmen_bookmarks_media);

        this.SelectedIndex = selectedIndex;
        this.Listener = listener;
    }

    /**
     * Empty, so an update keeps the current SelectedIndex and Listener.
     */
    @Override
    public void ApplyUpdatesFromRowData(BookMarksMediaTypeRowData newData)
    {

    }

    /**
     * Called by the row after it stores the new SelectedIndex in source.
     */
    public interface BookMarksMediaSegmentsListener
    {
        void onMediaCheckedChanged(final BookMarksMediaTypeRow sender,
                                   final BookMarksMediaTypeRowData source);
    }
}
