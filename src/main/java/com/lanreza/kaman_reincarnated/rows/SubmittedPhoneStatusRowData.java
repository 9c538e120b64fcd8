/*
 * Wraps one submitted-number status as row data, keyed by the status ID and shown with the
 * row_submitted_phone_status layout. Both constructors mark the row as not clickable as a whole,
 * and the optional listener receives only resend requests.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelSubmittedPhoneNumberStatus;

public class SubmittedPhoneStatusRowData extends Row<SubmittedPhoneStatusRowData> {
    public ModelSubmittedPhoneNumberStatus PhoneNumberStatus;
    public ResendInviteSMSListener Listener;

    /**
     * Without a listener, the row's resend button does nothing.
     */
    public SubmittedPhoneStatusRowData(ModelSubmittedPhoneNumberStatus status) {
        super(status.ID, R.layout.row_submitted_phone_status);
        PhoneNumberStatus = status;
        isClickable = false;
        Listener = null;
    }

    public SubmittedPhoneStatusRowData(ModelSubmittedPhoneNumberStatus status,ResendInviteSMSListener listener) {
        super(status.ID, R.layout.row_submitted_phone_status);
        PhoneNumberStatus = status;
        Listener = listener;
        isClickable = false;

    }


    /**
     * Left empty, so new data for the same row copies nothing across.
     */
    @Override
    public void ApplyUpdatesFromRowData(SubmittedPhoneStatusRowData newData) {

    }

    /**
     * Receives the number whose invite should be sent again.
     */
    public interface ResendInviteSMSListener{
        void onResendInvite(String friendPhoneNumber);
    }
}
