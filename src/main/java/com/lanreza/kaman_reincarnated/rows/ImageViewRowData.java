/*
 * Carries a drawable resource id for a non-clickable image row laid out with row_img; every
 * instance uses id 0, and updates copy only the image.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public class ImageViewRowData extends Row<ImageViewRowData> {

    public int Image;

    public ImageViewRowData(int image) {
        super(0L, R.layout.row_img);
        Image = image;
        this.isClickable = false;
    }

    @Override
    public void ApplyUpdatesFromRowData(ImageViewRowData sender) {
        Image = sender.Image;
    }
}
