/*
 * Data for the missing-partner form row. It holds only the submit listener, uses id 0 with the
 * row_missing_parent_partner layout, and sets isClickable to false.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public class MissingParentPartnerRowData extends Row<MissingParentPartnerRowData> {
   public MissingPartnerEventListener Listener;

    public MissingParentPartnerRowData(MissingPartnerEventListener listener) {
        super(0, R.layout.row_missing_parent_partner);
        Listener = listener;

        isClickable = false;
    }

    /**
     * Empty, so an update never replaces the listener given at construction.
     */
    @Override
    public void ApplyUpdatesFromRowData(MissingParentPartnerRowData newer) {
    }


    public static interface MissingPartnerEventListener {
        void onSubmitParentPartner(String data);
    }
}
