/*
 * Shows a four-option segmented control and keeps the chosen option in
 * TransactionsTypeRowData.SelectedIndex. _UpdateRowFromDataSource checks the option at that index.
 * A change then reaches onCheckedChanged, which writes the new index back and tells the data's
 * listener.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

import info.hoang8f.android.segmented.SegmentedGroup;

public class TransactionsTypeRow extends KamanLinearRow<TransactionsTypeRowData> implements RadioGroup.OnCheckedChangeListener {

	protected SegmentedGroup mSegmentedGroup;
	/**
	 * Indexes 0 to 3 follow the order of the four radio IDs looked up in GrabChildren.
	 */
	protected RadioButton[] mOptions;

	public TransactionsTypeRow(Context context) { super(context); }
	public TransactionsTypeRow(Context context, AttributeSet attrs) { super(context, attrs);  }
	@Override
	public void _UpdateRowFromDataSource() {
		// SelectedIndex must be 0 to 3. Because the group is a RadioGroup, checking a different
		// option also fires onCheckedChanged and so reaches the listener.
		mSegmentedGroup.check(mOptions[DataSource.SelectedIndex].getId());
	}
	@Override
	public void GrabChildren() {
		mSegmentedGroup = (SegmentedGroup) findViewById(R.id.nc_segment_row_group);
		mOptions = new RadioButton[4];
		mOptions[0] = (RadioButton) findViewById(R.id.nc_segment_row_transactions_all);
		mOptions[1] = (RadioButton) findViewById(R.id.nc_segment_row_transactions_purchases);
		mOptions[2] = (RadioButton) findViewById(R.id.nc_segment_row_transactions_charges);
		mOptions[3] = (RadioButton) findViewById(R.id.nc_segment_row_transactions_gifts);
		mSegmentedGroup.setOnCheckedChangeListener(this);
		mOptions[0].setText(ArabicShaper.shape("همه"));
		mOptions[1].setText(ArabicShaper.shape("خریدها"));
		mOptions[2].setText(ArabicShaper.shape("شارژ حساب"));
		mOptions[3].setText(ArabicShaper.shape("هدیه ها"));
		mSegmentedGroup.setTintColor(Color.DKGRAY);
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any checked ID other than the first three options maps to index 3.
		if (mOptions[0].getId() == checkedId)
			DataSource.SelectedIndex = 0;
		else if (mOptions[1].getId() == checkedId)
			DataSource.SelectedIndex = 1;
		else if (mOptions[2].getId() == checkedId)
			DataSource.SelectedIndex = 2;
		else
			DataSource.SelectedIndex = 3;
		// The listener receives this row and its data, whose SelectedIndex is already updated.
		if (DataSource.Listener != null)
			DataSource.Listener.onCheckedChanged(this, DataSource);
	}
}
