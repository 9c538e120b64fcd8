/*
 * Data for the registered-partner row. It holds only the remove listener, uses id 0 with the
 * row_parent_partner layout, and sets isClickable to false.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public class ParentPartnerRowData extends Row<ParentPartnerRowData> {
   public ParentPartnerListener Listener;

    public ParentPartnerRowData(ParentPartnerListener listener) {
        super(0, R.layout.row_parent_partner);
        isClickable = false;
        Listener = listener;
    }

    /**
     * Empty, so the listener given at construction is kept across updates.
     */
    @Override
    public void ApplyUpdatesFromRowData(ParentPartnerRowData newer) {
    }


    public interface ParentPartnerListener {
        void onRemoveParentPartner();
    }
}
