/*
 * Shrinks the image view to a square after normal ImageView measurement, using the smaller
 * measured side.
 */
package com.lanreza.kaman_reincarnated.rows.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RatioSquareImage extends ImageView {

    public RatioSquareImage(Context context) {
        super(context);
    }

    public RatioSquareImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioSquareImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For example, a 300×200 measurement becomes 200×200, so the view never exceeds either
        // measured side.
        int squareSize = Math.min(this.getMeasuredWidth(), this.getMeasuredHeight());
        this.setMeasuredDimension(squareSize, squareSize);
    }
}
