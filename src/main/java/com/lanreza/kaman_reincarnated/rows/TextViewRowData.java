/*
 * Row data with a title string for the row_text_view layout. Applying new data copies only the
 * title and keeps the ID passed to the constructor.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public class TextViewRowData extends Row<TextViewRowData> {

    public String Title = null ;

    public TextViewRowData(int ID, String Title) {
        super(ID, R.layout.row_text_view);
        this.Title = Title ;
    }

    @Override
    public void ApplyUpdatesFromRowData(TextViewRowData newData) {
        this.Title = newData.Title ;
    }
}
