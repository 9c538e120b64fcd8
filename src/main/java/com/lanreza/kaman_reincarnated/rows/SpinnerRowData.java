/*
 * Row data for the row_spinner layout, not clickable as built. The second constructor also sets
 * Order, and updates change nothing.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public class SpinnerRowData extends Row<SpinnerRowData> {
    public SpinnerRowData(int id) {
        super(id, R.layout.row_spinner);
        isClickable = false;
    }

    public SpinnerRowData(int id, int order) {
        super(id, R.layout.row_spinner);
        isClickable = false;
        Order = order;
    }

    @Override
    public void ApplyUpdatesFromRowData(SpinnerRowData newData) {

    }
}
