/*
 * Shows the user's registered partner, by phone number and full name, in a fixed sentence, plus a
 * button asking to remove it. The text comes from AccountManager's current user, not from the row
 * data. The row data only supplies the listener that the button calls.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.models.ModelUser;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

public class ParentPartnerRow extends KamanLinearRow<ParentPartnerRowData> {
    protected Button mButton;
    protected TextView mTextView;


    public ParentPartnerRow(Context context) {
        super(context);
    }

    public ParentPartnerRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        // With no user or no partner the text is cleared, so text from an earlier bind does not
        // stay on screen.
        ModelUser user = AccountManager.getInstance().getUser();
        if (user != null && user.ParentPartner != null) {
            String number = user.ParentPartner.PhoneNumber;
            // The first and last names are joined with one space. A null name part prints as
            // "null" under String.format.
            String fullname = String.format("%s %s",
                    user.ParentPartner.Firstname, user.ParentPartner.Lastname);

            // The template takes the number first and the full name second.
            mTextView.setText(ArabicShaper.shape(String.format("معرف شما در کمان %s با نام %s ثبت شده است.",
                    number, fullname)));

        } else mTextView.setText("");

    }

    @Override
    public void GrabChildren() {
        mButton = (Button) findViewById(R.id.nc_parent_partner_remove);
        mTextView = (TextView) findViewById(R.id.nc_parent_partner_text);
        mButton.setText(ArabicShaper.shape("معرف من این شماره نیست!"));

        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, and a null listener makes the tap do
                // nothing.
                if (DataSource.Listener != null) {
                    DataSource.Listener.onRemoveParentPartner();
                }
            }
        });
    }
}
