/*
 * Shows a category header, taking both the title text and the whole-row background colour from the
 * Category in its ExamHeaderRowData. GrabChildren has to run before _UpdateRowFromDataSource,
 * because the update writes into the mTitle view that GrabChildren looks up.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

public class ExamHeaderRow extends KamanLinearRow<ExamHeaderRowData> {
    protected TextView mTitle;

    public ExamHeaderRow(Context context) {
        super(context);
    }

    public ExamHeaderRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        mTitle.setText(DataSource.Category.Name);
        this.setBackgroundColor(DataSource.Category.Color);
    }

    @Override
    public void GrabChildren() {
        mTitle = (TextView)findViewById(R.id.nc_exam_header_title);
    }
}
