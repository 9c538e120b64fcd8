/*
 * Row data that only selects the row_settings_benefits layout under id -1; it carries no fields
 * and ignores updates.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public class SettingsBenefitsRowData extends Row<SettingsBenefitsRowData> {
    public SettingsBenefitsRowData() {
        super(-1, R.layout.row_settings_benefits);
    }

    @Override
    public void ApplyUpdatesFromRowData(SettingsBenefitsRowData newData) {

    }
}
