/*
 * Draws a ButtonRowData as a button: each refresh sets the shaped title as the view's text and
 * reapplies a state background built from white and the button text colour. There are no children
 * to bind because the row view is itself the button.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanButtonRow;

public class ButtonRow extends KamanButtonRow<ButtonRowData> implements RowPresenter {
    public ButtonRow(Context context) {
        super(context);
    }

    public ButtonRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        this.setText(DataSource.ButtonTitle);

        KamanResources.setStateBackground(this, Color.WHITE, ContextCompat.getColor(this.getContext(), R.color.KamanButtonTextColor));
    }

    /**
     * Left empty because the row is a single button with no child views to look up.
     */
    @Override
    public void GrabChildren() {

    }
}
