/*
 * Shows the text of a LabelRowData: each update sets the label string on the view, and there are
 * no child views to look up.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;

import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLabelRow;

public class LabelRow extends KamanLabelRow<LabelRowData> {
    public LabelRow(Context context) {
        super(context);
    }

    public LabelRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        setText(DataSource.LabelString);
    }

    @Override
    public void GrabChildren() {
    }
}
