/*
 * Makes an image view square by reusing its measured width as its height after the normal
 * ImageView measurement.
 */
package com.lanreza.kaman_reincarnated.rows.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose height follows its measured width.
 */
public class SquareImage extends ImageView {

    public SquareImage(Context context) {
        super(context);
    }

    public SquareImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height comes from the width alone: 300×120 becomes 300×300, even where that exceeds
        // the height offered.
        int width = this.getMeasuredWidth();
        this.setMeasuredDimension(width, width);
    }
}
