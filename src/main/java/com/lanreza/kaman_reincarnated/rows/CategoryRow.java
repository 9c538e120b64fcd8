/*
 * Draws a category row: a title, a side strip in the category colour and a count badge tinted the
 * same way. GrabChildren binds the views from the row layout and must run before
 * _UpdateRowFromDataSource. A tap on the badge toggles a two-step clear: the first tap turns it
 * into a dark gray icon strip, the second hides it and marks the category visited through
 * EducationManager. Each data refresh resets that clear mode, so a refresh cancels a half-finished
 * clear.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.education.EducationManager;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.KamanStyles;
import com.readystatesoftware.viewbadger.BadgeView;

public class CategoryRow extends KamanLinearRow<CategoryRowData> {

    protected TextView mTitleView;
    protected View mSideColorView;
    protected BadgeView mBadge;
    /**
     * True between the first and second badge tap; both the listener and each refresh read or
     * reset it.
     */
    private boolean mBadgeClearMode = false;

    public CategoryRow(Context context) {
        super(context);
    }

    public CategoryRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        mTitleView.setText(DataSource.Category.Title);
        mSideColorView.setBackgroundColor(DataSource.Category.Color);
        mBadgeClearMode = false;
        // Text size is reset on every refresh because clear mode switches the badge to the larger
        // icon size.
        mBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, KamanStyles.MainMenuBadgeTextSizePX);
        // Counts of zero or below hide the badge; INVISIBLE keeps its space so the row layout does
        // not shift.
        if (DataSource.Badge > 0)
        {
            mBadge.setText(String.format("%d", DataSource.Badge));
            mBadge.setTextColor(Color.WHITE);
            mBadge.setBadgeBackgroundColor(DataSource.Category.Color);
            mBadge.setVisibility(View.VISIBLE);
        }
        else
        {
            mBadge.setVisibility(View.INVISIBLE);
        }

        // Called on every refresh because rows are reused with different categories and colours.
        KamanResources.setStateBackground(this, Color.WHITE, DataSource.Category.Color);
    }

    @Override
    public void GrabChildren() {
        mTitleView = (TextView)findViewById(R.id.nc_category_row_title);
        mSideColorView = findViewById(R.id.nc_category_row_side_color);
        mBadge = (BadgeView)findViewById(R.id.nc_category_row_badge);

        mBadge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBadgeClearMode)
                {
                    // Second tap: restore the normal badge look, hide it and record the visit.
                    mBadgeClearMode = false;
                    mBadge.setText("");
                    mBadge.setVisibility(View.INVISIBLE);
                    mBadge.setBadgeBackgroundColor(DataSource.Category.Color);
                    mBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, KamanStyles.MainMenuBadgeTextSizePX);

                    EducationManager.getInstance().markCategoryVisited(DataSource.Category);
                }
                else
                {
                    mBadgeClearMode = true;
                    // Iconify brace names, drawn at the icon text size set on the next line.
                    mBadge.setText(" {fa-eye} {fa-angle-right} {fa-eye-slash} ");
                    mBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, KamanStyles.MainMenuIconTextSizePX);
                    mBadge.setBadgeBackgroundColor(Color.DKGRAY);
                }
            }
        });
    }
}
