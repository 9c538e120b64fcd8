/*
 * Shows a SwitchRowData as a title label next to a NemoSwitch and passes taps on the switch to the
 * listener stored in that data. GrabChildren looks up both child views, and
 * _UpdateRowFromDataSource then writes title and status into them, so the lookup must run first.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;

import com.joanzapata.iconify.widget.IconTextView;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.rows.custom_views.NemoSwitch;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

public class SwitchRow extends KamanLinearRow<SwitchRowData> implements RowPresenter , NemoSwitch.NemoSwitchListener{
    private IconTextView mTitleView ;
    private NemoSwitch mSwitch ;
    public SwitchRow(Context context) {
        super(context);
    }

    public SwitchRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        mTitleView.setText(DataSource.Title);
        mSwitch.setSwitchStatus(DataSource.Status);
        // The row itself is the switch listener, so a click reaches onSwitchClicked, which reads
        // whichever data is bound at that moment and returns false when it has no listener.
        mSwitch.setSwitchListener(this);
    }

    @Override
    public void GrabChildren() {
        mTitleView = (IconTextView) findViewById(R.id.nc_switch_row_title);
        mSwitch = (NemoSwitch) findViewById(R.id.nc_switch_row_switch);
    }

    @Override
    public boolean onSwitchClicked(NemoSwitch view) {
        if(DataSource.Listener != null)
            return DataSource.Listener.onSwitchRowChanged(this,DataSource ,mSwitch);
        return  false ;
    }

    public interface SwitchRowListener
    {
       public boolean onSwitchRowChanged(SwitchRow source , SwitchRowData data , NemoSwitch newSwitch);
    }
}
