/*
 * Three-segment selector that mirrors its row data's SelectedIndex in the checked radio button,
 * writes user choices back and then notifies the data's listener. GrabChildren binds, labels and
 * tints the buttons and registers this row as the group's listener; it must run before
 * _UpdateRowFromDataSource.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

import info.hoang8f.android.segmented.SegmentedGroup;

public class BookMarksMediaTypeRow extends KamanLinearRow<BookMarksMediaTypeRowData>
                                   implements RadioGroup.OnCheckedChangeListener
{
    protected SegmentedGroup mSegmentedGroup;
    protected RadioButton[] mOptions;

    public BookMarksMediaTypeRow(final Context context)
    {
        super(context);
    }

    public BookMarksMediaTypeRow(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Expects SelectedIndex from 0 to 2, the bounds of mOptions; RadioGroup.check calls the change
     * listener when the selection changes, so this can reach onCheckedChanged.
     */
    @Override
    public void _UpdateRowFromDataSource()
    {
        mSegmentedGroup.check(mOptions[DataSource.SelectedIndex].getId());
    }

    @Override
    public void GrabChildren()
    {
        mSegmentedGroup = (SegmentedGroup) findViewById(R.id.nc_media_type_row_group);

        mOptions = new RadioButton[3];
        mOptions[0] = (RadioButton) findViewById(R.id.nc_segment_media_type_row_transactions_all);
        mOptions[1] = (RadioButton) findViewById(R.id.nc_segment_media_type_row_transactions_purchases);
        mOptions[2] = (RadioButton) findViewById(R.id.nc_segment_media_type_row_transactions_charges);

        mSegmentedGroup.setOnCheckedChangeListener(this);

        mOptions[2].setText(ArabicShaper.shape("ویدیو"));
        mOptions[1].setText(ArabicShaper.shape("جزوه"));
        mOptions[0].setText(ArabicShaper.shape("آزمون"));

        // Tint is #112897 passed through KamanResources.darkenColor with factor 1.6.
        mSegmentedGroup.setTintColor(KamanResources.darkenColor(Color.parseColor("#112897"), 1.6f));
    }

    /**
     * Maps the checked button's id to its array index; any other id, such as -1 for a cleared
     * group, becomes 3.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i)
    {
        if (mOptions[0].getId() == i)
            DataSource.SelectedIndex = 0;
        else if (mOptions[1].getId() == i)
            DataSource.SelectedIndex = 1;
        else if (mOptions[2].getId() == i)
            DataSource.SelectedIndex = 2;
        else
            DataSource.SelectedIndex = 3;

        if (DataSource.Listener != null)
            DataSource.Listener.onMediaCheckedChanged(this, DataSource);
    }
}
