/*
 * Row view holding a single ProgressBar. Each update from SpinnerRowData only sets its progress to
 * 1 and reads nothing from the data. GrabChildren must have cached the bar before the first
 * update.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

public class SpinnerRow extends KamanLinearRow<SpinnerRowData> {
    private ProgressBar mProgress;

    public SpinnerRow(Context context) {
        super(context);
    }

    public SpinnerRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void GrabChildren() {
        mProgress = (ProgressBar) findViewById(R.id.nc_spinner);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        mProgress.setProgress(1);
    }
}
