/*
 * Shows a form row with a title, a phone-number field and a submit button, whose fixed labels are
 * all set once in GrabChildren. Nothing is rebound from data, since _UpdateRowFromDataSource is
 * empty. A tap forwards the field's current text, unchecked, to the Listener on the bound row
 * data.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

public class MissingParentPartnerRow extends KamanLinearRow<MissingParentPartnerRowData> {
    private Button mAddBtn;
    private TextView mTitleText;
    private EditText mNumberInput;


    public MissingParentPartnerRow(Context context) {
        super(context);
    }

    public MissingParentPartnerRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void _UpdateRowFromDataSource() {
    }

    @Override
    public void GrabChildren() {
        mAddBtn = (Button) findViewById(R.id.nc_missing_parent_partner_add_btn);
        mTitleText = (TextView) findViewById(R.id.nc_missing_parent_partner_text);
        mNumberInput = (EditText) findViewById(R.id.nc_missing_parent_partner_number);

        // Fixed Persian strings pass through ArabicShaper.shape before display, as in the other
        // rows.
        mTitleText.setText(ArabicShaper.shape("شما معرفی در کمان ثبت نکرده اید."));
        mNumberInput.setHint(ArabicShaper.shape("شماره همراه معرف خود را با شروع ۰۹ وارد کنید"));
        mAddBtn.setText(ArabicShaper.shape("ثبت شماره معرف"));

        mAddBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // DataSource and its Listener are read at click time, so the listener of whatever
                // data is bound when the button is tapped gets the call. With no listener the tap
                // does nothing, and the text passed may be empty.
                if (DataSource.Listener != null) {
                    DataSource.Listener.onSubmitParentPartner(mNumberInput.getText().toString());
                }
            }
        });
    }
}
