/*
 * Row data holding a title string and a value string for the row_show_title_value layout. The
 * caller supplies the row id, and ApplyUpdatesFromRowData leaves both strings as they were.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public class ShowTitleValueRowData extends Row<ShowTitleValueRowData> {
    public String Title;
    public String Value;

    public ShowTitleValueRowData(int id, String title, String value) {
        super(id, R.layout.row_show_title_value);
        this.Title = title;
        this.Value = value;
    }

    @Override
    public void ApplyUpdatesFromRowData(ShowTitleValueRowData newData) {

    }
}
