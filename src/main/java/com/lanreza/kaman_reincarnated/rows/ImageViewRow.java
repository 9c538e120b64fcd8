/*
 * Displays the drawable resource held by an ImageViewRowData: each update passes DataSource.Image
 * to setImageResource, and GrabChildren has no child views to find.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanImageViewRow;

public class ImageViewRow extends KamanImageViewRow<ImageViewRowData> implements RowPresenter {
    public ImageViewRow(Context context) {
        super(context);
    }

    public ImageViewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        setImageResource(DataSource.Image);
    }

    @Override
    public void GrabChildren() {
    }
}
