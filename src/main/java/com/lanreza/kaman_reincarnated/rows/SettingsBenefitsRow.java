/*
 * Row view for the settings benefits layout. It binds no child views and updates nothing from its
 * SettingsBenefitsRowData, so it shows its inflated layout as it is.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;

import com.lanreza.kaman_reincarnated.rows.toolbox.KamanRelativeRow;

public class SettingsBenefitsRow extends KamanRelativeRow<SettingsBenefitsRowData> {
    public SettingsBenefitsRow(Context context) {
        super(context);
    }

    public SettingsBenefitsRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void GrabChildren() {

    }

    @Override
    public void _UpdateRowFromDataSource() {

    }
}
