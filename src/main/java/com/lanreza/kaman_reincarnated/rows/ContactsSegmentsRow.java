/*
 * Shows a two-segment toggle row whose checked segment and tint come from a
 * ContactsSegmentsRowData, and writes taps back into that same data object. GrabChildren fills
 * Segments and SegmentedGroupView, which _UpdateRowFromDataSource reads, so it has to run before
 * any update. A tap first sets DataSource.SelectedIndex and then calls DataSource.Listener, so the
 * listener already sees the new index.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

import info.hoang8f.android.segmented.SegmentedGroup;

public class ContactsSegmentsRow extends KamanLinearRow<ContactsSegmentsRowData>
{
	
	/********************************************** Variables ********************************************/
	////////////////////////////////////////////// Views /////////////////////////////////////////////////
	private SegmentedGroup		SegmentedGroupView;
	private RadioButton[]		Segments;
	
	
	@Override
	public void _UpdateRowFromDataSource()
	{
		// SelectedIndex indexes the two-element Segments array, so only 0 or 1 work; any other
		// value throws ArrayIndexOutOfBoundsException.
		SegmentedGroupView.check(Segments[DataSource.SelectedIndex].getId());
		SegmentedGroupView.setTintColor(DataSource.TintColor, Color.WHITE);
	}
	
	
	@Override
	public void GrabChildren()
	{
		Segments = new RadioButton[2];
		
		SegmentedGroupView = (SegmentedGroup) findViewById(R.id.nc_contacts_row_segmented);
		Segments[0] = (RadioButton) findViewById(R.id.nc_contacts_row_segmented_1);
		Segments[1] = (RadioButton) findViewById(R.id.nc_contacts_row_segmented_2);
		
		// Segment labels go through ArabicShaper.shape before display, like the other text in
		// these rows.
		Segments[0].setText(ArabicShaper.shape("کمان"));
		Segments[1].setText(ArabicShaper.shape("دوستان من"));
		
		for (int i = 0; i < 2; i++) {
			Segments[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index comes from the clicked view's id: the first segment's id gives 0,
					// and any other id gives 1.
					if (v.getId() == R.id.nc_contacts_row_segmented_1) {
						DataSource.SelectedIndex = 0;
					} else {
						DataSource.SelectedIndex = 1;
					}
					
					if (DataSource.Listener != null) {
						DataSource.Listener.onCheckedChanged(ContactsSegmentsRow.this, DataSource);
					}
				}
			});
		}
	}
	
	
	public ContactsSegmentsRow(Context context) {
		super(context);
	}
	
	
	public ContactsSegmentsRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
}
