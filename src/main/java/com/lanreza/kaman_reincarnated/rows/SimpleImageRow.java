/*
 * Row view that shows one image from SimpleImageRowData, taken from a bitmap, a drawable or a URL
 * loaded with Glide.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

public class SimpleImageRow extends KamanLinearRow<SimpleImageRowData> {
    protected ImageView mImageView;

    public SimpleImageRow(Context context) {
        super(context);
    }

    public SimpleImageRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void GrabChildren() {
        mImageView = (ImageView)findViewById(R.id.nc_simple_image_row_image);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        // The background color is set first and in every case, so it applies whichever image
        // source is used. A bitmap wins over a drawable, and the URL is loaded only when both are
        // null.
        mImageView.setBackgroundColor(DataSource.BackgroundColor);
        if(DataSource.BitmapImage != null)
            mImageView.setImageBitmap(DataSource.BitmapImage);
        else if(DataSource.DrawableImage != null)
            mImageView.setImageDrawable(DataSource.DrawableImage);
        else
            Glide.with(getContext()).load(DataSource.ImageURL).placeholder(R.drawable.placeholder_slider).crossFade().into(mImageView);
    }
}
