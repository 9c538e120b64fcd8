/*
 * Wraps one ModelTransaction for a TransactionRow inflated from row_transaction and marked not
 * clickable. An update swaps in the other row's transaction object.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelTransaction;

public class TransactionRowData extends Row<TransactionRowData> {

	public ModelTransaction Transaction;

	public TransactionRowData(long ID, ModelTransaction transaction) {
		super(ID, R.layout.row_transaction);
		Transaction = transaction;
		isClickable = false;
	}

	@Override
	public void ApplyUpdatesFromRowData(TransactionRowData other) {
		Transaction = other.Transaction;
	}
}
