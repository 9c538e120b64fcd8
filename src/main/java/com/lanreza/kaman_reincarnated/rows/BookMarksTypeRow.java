/*
 * Four-segment selector that keeps its row data's SelectedIndex in step with the checked radio
 * button, writes user choices back and then notifies the data's listener. GrabChildren binds,
 * labels and tints the buttons and registers this row as the group's listener; it must run before
 * _UpdateRowFromDataSource, which reads them.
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

public class BookMarksTypeRow extends KamanLinearRow<BookMarksTypeRowData>
                              implements RadioGroup.OnCheckedChangeListener
{
    protected SegmentedGroup mSegmentedGroup;
    protected RadioButton[] mOptions;

    public BookMarksTypeRow(final Context context)
    {
        super(context);
    }

    public BookMarksTypeRow(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void _UpdateRowFromDataSource()
    {
        // SelectedIndex must be 0 to 3 to index mOptions; RadioGroup.check calls the change
        // listener when the selection changes.
        mSegmentedGroup.check(mOptions[DataSource.SelectedIndex].getId());
    }

    @Override
    public void GrabChildren()
    {
        mSegmentedGroup = (SegmentedGroup) findViewById(R.id.nc_segment_bookmarks_row_group);

        mOptions = new RadioButton[4];
        mOptions[0] = (RadioButton) findViewById(R.id.nc_segment_bookmarks_row_transactions_all);
        mOptions[1] = (RadioButton) findViewById(R.id.nc_segment_bookmarks_row_transactions_purchases);
        mOptions[2] = (RadioButton) findViewById(R.id.nc_segment_bookmarks_row_transactions_charges);
        mOptions[3] = (RadioButton) findViewById(R.id.nc_segment_bookmarks_row_transactions_gifts);

        mSegmentedGroup.setOnCheckedChangeListener(this);

        mOptions[3].setText(ArabicShaper.shape("کتاب"));
        mOptions[2].setText(ArabicShaper.shape("سر فصل"));
        mOptions[1].setText(ArabicShaper.shape("مطالب"));
        mOptions[0].setText(ArabicShaper.shape("سوالها"));

        // Same tint as the media type row: #112897 passed through KamanResources.darkenColor with
        // factor 1.6.
        mSegmentedGroup.setTintColor(KamanResources.darkenColor(Color.parseColor("#112897"), 1.6f));
    }

    /**
     * Checks the first three buttons explicitly; every other id, the fourth button's included,
     * falls through to 3, which is also the fourth button's index.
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
            DataSource.Listener.onCheckedChanged(this, DataSource);
    }
}
