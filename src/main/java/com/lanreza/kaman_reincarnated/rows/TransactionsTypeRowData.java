/*
 * Holds the selected option index for a TransactionsTypeRow inflated from row_segment_control, and
 * the listener told when it changes. The row writes SelectedIndex back whenever another option is
 * checked.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.rows.toolbox.TransactionsSegmentsListener;

public class TransactionsTypeRowData extends Row<TransactionsTypeRowData> {
	public int SelectedIndex = 0;
	public TransactionsSegmentsListener Listener;
	public TransactionsTypeRowData(int ID, int SelectedIndex, TransactionsSegmentsListener Listener) {
		super(ID, R.layout.row_segment_control);
		this.Listener = Listener;
		this.SelectedIndex = SelectedIndex;
	}
	@Override
	public void ApplyUpdatesFromRowData(TransactionsTypeRowData other) {

	}
}
