/*
 * Shows the title string of a TextViewRowData in a single text view found by the id R.id.Title.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

public class TextViewRow extends KamanLinearRow<TextViewRowData> {

       private TextView Title = null ;




    public TextViewRow(Context context) {
        super(context);
    }

    public TextViewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        // Unlike the teacher rows, the title is set as given, without Arabic shaping.
        Title.setText(DataSource.Title);
    }

    @Override
    public void GrabChildren() {
            Title = (TextView)findViewById(R.id.Title);
    }

}
