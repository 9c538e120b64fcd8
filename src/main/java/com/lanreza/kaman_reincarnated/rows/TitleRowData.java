/*
 * Row data for the row_title layout with a title, a content text and an image resource. Every
 * instance gets ID 0 and is made not clickable.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public class TitleRowData extends Row<TitleRowData> {

    public String Title = null ;
    public String Content = null ;
    /**
     * Drawable resource id for the logo, or -1 to leave the logo unchanged.
     */
    public int IMG ;


    public TitleRowData(String Title, String Content, int IMG) {
        super(0, R.layout.row_title);
        this.Title = Title ;
        this.Content = Content ;
        this.IMG = IMG ;
        this.isClickable = false;
    }

    @Override
    public void ApplyUpdatesFromRowData(TitleRowData newData) {

    }


}
