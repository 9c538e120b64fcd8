/*
 * Row view that shows a title and a value taken from ShowTitleValueRowData. GrabChildren caches
 * the two TextViews, and each update copies both strings into them.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

public class ShowTitleValueRow extends KamanLinearRow<ShowTitleValueRowData> {
    private TextView Title = null;
    private TextView Value = null;

    public ShowTitleValueRow(Context context) {
        super(context);
    }

    public ShowTitleValueRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void GrabChildren() {
        Title = (TextView)this.findViewById(R.id.Title);
        Value = (TextView)this.findViewById(R.id.Value);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        Title.setText(DataSource.Title);
        Value.setText(DataSource.Value);
        // Set again on every update, passing white for both colors of the state background.
        KamanResources.setStateBackground(this, Color.WHITE, Color.WHITE);
    }
}
