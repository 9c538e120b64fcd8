/*
 * Shows one transaction in an inflated layout. GrabChildren finds the title, amount and date
 * views, and _UpdateRowFromDataSource fills them from the row's ModelTransaction, so GrabChildren
 * must run first.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

public class TransactionRow extends KamanLinearRow<TransactionRowData> {
	private TextView Title;
	private TextView Amount;
	private TextView Date;

	public TransactionRow(Context context) {
		super(context);
	}

	public TransactionRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void _UpdateRowFromDataSource() {
		Title.setText(DataSource.Transaction.Description);
		// The amount is divided by 10 before the unit label is appended and the text shaped, so a
		// stored 25000 is shown as 2500 followed by the label.
		Amount.setText(String.valueOf(ArabicShaper.shape(DataSource.Transaction.Amount / 10 + " تومان")));
		Date.setText(DataSource.Transaction.getPersianDate());
	}

	@Override
	public void GrabChildren() {
		Title = (TextView) findViewById(R.id.nc_transaction_row_title);
		Amount = (TextView) findViewById(R.id.nc_transaction_row_amount);
		Date = (TextView) findViewById(R.id.nc_transaction_row_date);
	}
}
