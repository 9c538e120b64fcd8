/*
 * Shows a phone number the user submitted and what became of it. If someone registered with it,
 * the row shows their name and either the gift total received from them or a red notice when they
 * are not active. If no one registered, it shows a red status and a button that asks the row
 * data's listener to resend the invite. GrabChildren fetches the views and wires the button;
 * _UpdateRowFromDataSource picks the branch from Submitant and isActive.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

public class SubmittedPhoneStatusRow extends KamanLinearRow<SubmittedPhoneStatusRowData> {
    protected TextView mTitle;
    protected TextView mStatus;
    protected TextView mGifts;
    protected Button mResend;



    public SubmittedPhoneStatusRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubmittedPhoneStatusRow(Context context) {
        super(context);
    }
    @Override
    public void _UpdateRowFromDataSource() {
        // Each text is formatted first and then passed through ArabicShaper.shape before it is
        // shown.
        mTitle.setText(ArabicShaper.shape(String.format("شماره همراه %s ثبت شده",DataSource.PhoneNumberStatus.PhoneNumber)));
        if(DataSource.PhoneNumberStatus.Submitant != null){
            String submitantString = String.format("%s %s",DataSource.PhoneNumberStatus.Submitant.Firstname,DataSource.PhoneNumberStatus.Submitant.Lastname);
            mStatus.setText(ArabicShaper.shape(String.format("با نام %s ثبت نام کرده", submitantString)));
            mStatus.setTextColor(getResources().getColor(R.color.KamanTransactionAmountColor));
            // INVISIBLE hides the resend button but keeps its space, so the row's layout does not
            // shift.
            mResend.setVisibility(INVISIBLE);
            if(DataSource.PhoneNumberStatus.Submitant.isActive()){
                // "%,d" groups the digits: 1500000 becomes "1,500,000", with the separator taken
                // from the default locale. BenefitRials must be an integral type, or the format
                // throws.
                mGifts.setText(ArabicShaper.shape(String.format("مجموعا %s ریال هدیه از این کاربر دریافت کرده اید", String.format("%,d", DataSource.PhoneNumberStatus.Submitant.BenefitRials))));
                mGifts.setTextColor(getResources().getColor(R.color.KamanTransactionDateColor));
                mGifts.setVisibility(VISIBLE);
            }
            else{
                mGifts.setText(ArabicShaper.shape("شما را معرف اعلام نکرده!"));
                mGifts.setTextColor(getResources().getColor(R.color.important_red));
                mGifts.setVisibility(VISIBLE);
            }

        }else {
            mStatus.setText(ArabicShaper.shape("کاربری با این شماره هنوز ثبت نام نکرده است"));
            mStatus.setTextColor(getResources().getColor(R.color.important_red));
            mResend.setVisibility(VISIBLE);
            // With no registered user, the gift line is hidden and the resend button is shown.
            mGifts.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void GrabChildren() {
        mTitle = (TextView)findViewById(R.id.nc_submitted_phone_status_number);
        mStatus = (TextView)findViewById(R.id.nc_submitted_phone_status_status);
        mGifts = (TextView)findViewById(R.id.nc_submitted_phone_status_gift);
        mResend = (Button)findViewById(R.id.nc_submitted_phone_status_resend);
        mResend.setText(ArabicShaper.shape("ارسال پیام دعوت به این شماره"));

        mResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, as the one-argument constructor leaves it, the click does
                // nothing.
                if(DataSource.Listener != null)
                    DataSource.Listener.onResendInvite(DataSource.PhoneNumberStatus.PhoneNumber);
            }
        });
    }
}
