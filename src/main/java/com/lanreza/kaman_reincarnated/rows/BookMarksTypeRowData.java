/*
 * Selection state and change listener for BookMarksTypeRow, where SelectedIndex is the checked
 * segment from 0 to 3.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public class BookMarksTypeRowData extends Row<BookMarksTypeRowData>
{
    public int SelectedIndex = 0;

    public BookMarksSegmentsListener Listener;

    public BookMarksTypeRowData(final int id,
                                final int selectedIndex,
                                final BookMarksSegmentsListener listener)
    {
        super(id, R.layout.row_segmen_bookmarks);

        this.SelectedIndex = selectedIndex;
        this.Listener = listener;
    }

    /**
     * Empty: an update leaves SelectedIndex and Listener as they are.
     */
    @Override
    public void ApplyUpdatesFromRowData(BookMarksTypeRowData newData)
    {

    }

    /**
     * Invoked by the row after it writes the new SelectedIndex to source.
     */
    public interface BookMarksSegmentsListener
    {
        void onCheckedChanged(final BookMarksTypeRow sender,
                              final BookMarksTypeRowData source);
    }
}
