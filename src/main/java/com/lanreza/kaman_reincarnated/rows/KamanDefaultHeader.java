/*
 * Builds a section header in code: one centred IconTextView inside the cell, sized and coloured
 * first from NemoStyles and then from the row data. GrabChildren calls init to create the text
 * view, so it must run before onUpdateRowFromDataSource. That method then sets the title,
 * background colour, font colour and shadow.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.joanzapata.iconify.widget.IconTextView;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.LinearCollectionCell;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.NemoStyles;

public class KamanDefaultHeader extends LinearCollectionCell<KamanDefaultHeaderData> {

    public KamanDefaultHeader(Context context) {
        super(context);
    }

    public KamanDefaultHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconTextView mTextView;

    protected void init() {
        mTextView = new IconTextView(getContext());

        // The text spans the full header width, with spacing10 margins at the sides and spacing5
        // margins at top and bottom.
        LayoutParams textp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textp.setMargins(KamanResources.spacing10, KamanResources.spacing5, KamanResources.spacing10, KamanResources.spacing5);

        mTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mTextView.setLayoutParams(textp);
        // The unit is pixels, so the style value is applied as is, without sp scaling.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NemoStyles.SeparatorTextSizePX);

        // Grid layout params let the header sit in a RecyclerView driven by a GridLayoutManager.
        GridLayoutManager.LayoutParams lp = new GridLayoutManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);
        setBackgroundColor(NemoStyles.SeparatorBackgroundColor);
        addView(mTextView);
    }

    @Override
    public void onUpdateRowFromDataSource() {
        mTextView.setText(mDataSource.Title);
        this.setBackgroundColor(mDataSource.Color);
        mTextView.setTextColor(mDataSource.FontColor);

        if(mDataSource.hasShadow) {
            // The shadow colour is the font colour darkened by 0.6, drawn 1 px right and 1 px down
            // with radius 2.
            mTextView.setShadowLayer(2.0f, 1.0f, 1.0f, KamanResources.darkenColor(mDataSource.FontColor, 0.6f));
        } else {
            // A zero radius removes the shadow; setting it in both branches clears a shadow left
            // by a previous row when the view is reused.
            mTextView.setShadowLayer(0.0f, 0.0f, 0.0f, KamanResources.darkenColor(mDataSource.FontColor, 0.6f));
        }
    }

    @Override
    public void GrabChildren() {
        init();
    }
}
