/*
 * Row view that draws a line of text on a ShapeDrawable background, with the fill and text colors
 * taken from SimpleTextRowData.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.util.AttributeSet;

import com.joanzapata.iconify.widget.IconTextView;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

public class SimpleTextRow extends KamanLinearRow<SimpleTextRowData> {
    protected ShapeDrawable mBadgeBackground;
    protected IconTextView mTextView;

    public SimpleTextRow(Context context) {
        super(context);
    }

    public SimpleTextRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void GrabChildren() {
        mTextView = (IconTextView) findViewById(R.id.nc_simple_text_row_text);
        // The same ShapeDrawable is kept, so each update can recolor its paint without building a
        // new background.
        mBadgeBackground = new ShapeDrawable(new MainMenuRow.ButtonShape(10.0f, null));
        // API 17 and above use setBackground; older versions fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT > 16)
            mTextView.setBackground(mBadgeBackground);
        else
            mTextView.setBackgroundDrawable(mBadgeBackground);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        mTextView.setText(DataSource.Text);
        mTextView.setGravity(DataSource.Gravity);

        // WellColor -1 is the default and, as an ARGB int, is opaque white, so the text is plain
        // black. Any other well color gets text that is black while pressed and white otherwise.
        if(DataSource.WellColor == -1) {
            mBadgeBackground.getPaint().setColor(DataSource.WellColor);
            mTextView.setTextColor(Color.BLACK);
        } else {
            mBadgeBackground.getPaint().setColor(DataSource.WellColor);
            mTextView.setTextColor(new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{-android.R.attr.state_pressed}
            }, new int[]{Color.BLACK, Color.WHITE}));
        }

        // A TextColor other than black replaces the colors chosen above. Black is the default, so
        // it can never override the white state list.
        if(DataSource.TextColor != Color.BLACK)
            mTextView.setTextColor(DataSource.TextColor);
    }
}
