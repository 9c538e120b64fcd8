/*
 * Asks the user for the reset code that was sent to them and checks it with the account service.
 * The caller must set password before showing the fragment. Typing updates verificationCode
 * through onTextEdited. Submitting shows a progress dialog and calls
 * AccountManager.checkResetCode. The result comes back as an Authentication event in onMessage:
 * success cancels the dialog and opens ResetForgottenPasswordFragment with the password and code,
 * while failure shows the server error. The event listener is registered on each visibility change
 * and removed on pause.
 */
package com.lanreza.kaman_reincarnated.fragments.account;

import android.app.AlertDialog;
import android.view.View;

import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.AccountEvent;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelPassword;
import com.lanreza.kaman_reincarnated.rows.ButtonRowData;
import com.lanreza.kaman_reincarnated.rows.EditTextRow;
import com.lanreza.kaman_reincarnated.rows.EditTextRowData;
import com.lanreza.kaman_reincarnated.rows.LabelRowData;

import java.util.ArrayList;

public class CheckForgottenPasswordFragment extends BaseToolboxFragment implements ActionBarListener, Labeled, MessageListener, EditTextRow.EditTextRowListener {

    /**
     * Held so onMessage can cancel it. It stays null until the first submit.
     */
    private AlertDialog progressDialog;
    /**
     * Set by whoever creates this fragment. It is passed unchanged to checkResetCode and to the
     * next fragment.
     */
    public ModelPassword password;

    /**
     * Stays null until the edit row reports text, and Submit refuses to send while it is null.
     */
    private String verificationCode = null;

    @Override
    public String getLabel() {
        return "CheckForgottenPassword";
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Scrolling is turned off for this short form.
        scrollEnabled = false;
        getHostActivity().setActionBarListener((ActionBarListener) this);
        getHostActivity().updateActionBar((EditableItem) this, visible);
        EventBus.getInstance().addListener(SectionType.Authentication, this);
    }

    @Override
    public void onPaused() {
        EventBus.getInstance().removeListener(SectionType.Authentication, this);
    }


    /**
     * Attach and detach behave the same: show the toolbox when isEnabled() is true, else dismiss
     * the host.
     */
    @Override
    public void onAttach(NemoActionBar actionBar) {
        if (getHostActivity().isEnabled())
            getHostActivity().showToolbox();
        else
            getHostActivity().dismiss();
    }

    @Override
    public void onDetach(NemoActionBar actionBar) {
        if (getHostActivity().isEnabled())
            getHostActivity().showToolbox();
        else
            getHostActivity().dismiss();
    }

    /**
     * Intentionally does nothing; this screen has no menu action.
     */
    @Override
    public void onMenuButtonClick(NemoActionBar actionBar, String title) {

    }

    @Override
    public void onMessage(SectionType sectionType, int message, Object data) {
        if (sectionType == SectionType.Authentication) {
            // On success the progress dialog is closed, then the next step opens in pane 1 with
            // the same password and the checked code.
            if (message == AccountEvent.ResetPasswordChecked.getValue()) {
                if (progressDialog != null)
                    progressDialog.cancel();

                getHostActivity().showFragment(new ResetForgottenPasswordFragment().setParameters(password, verificationCode), 1, true);
            } else if (message == AccountEvent.ResetPasswordFailed.getValue()) {
                if (progressDialog != null)
                    progressDialog.cancel();

                DialogFactory.showErrorDialog(getActivity(), (ModelError) data);
            }
        }
    }

    /**
     * Each code equals its ordinal, and onCellClick relies on this when indexing values() with
     * RowID.
     */
    private enum PasswordAction {
        Default(0),
        TextView(1),
        Submit_btn(2);

        int code;

        PasswordAction(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    @Override
    public ArrayList<Row> getInitialItems() {
        return
                new ItemList()
                        .addItem(null)
                        .appendItem(new LabelRowData(-1, ArabicShaper.shape("کد بازیابی برای شما ارسال شد. چنانچه طی ۳۰ دقیقه به دست شما نرسید یکبار دیگر تلاش کنید یا با پشتیبانی کمان تماس بگیرید. ")))
                        .appendItem(new EditTextRowData(PasswordAction.TextView.getCode(), ArabicShaper.shape("کد ارسال شده را وارد کنید"), null, "{fa-ambulance}", EditTextRowData.EditTextRowType.CommonString, EditTextRowData.EditTextAction.Done, this))
                        .appendItem(new ButtonRowData(PasswordAction.Submit_btn.getCode(), ArabicShaper.shape("بررسی کد")))
                        .getItems();
    }

    @Override
    public void onCellClick(Row row, View view, int i, int i2) {
        // RowID is used as the ordinal. For example, the edit row (code 1) maps to TextView and
        // falls to default, while the button (code 2) maps to Submit_btn.
        PasswordAction action = PasswordAction.values()[(int) row.RowID];
        switch (action) {
            case Submit_btn:
                // A null code means the field was never edited, so a prompt to fill in the fields
                // is shown instead of sending a request.
                if (verificationCode != null) {
                    progressDialog = DialogFactory.showProgressDialog(getActivity());
                    AccountManager.getInstance().checkResetCode(verificationCode, password);
                } else {
                    DialogFactory.showMessageDialog(getActivity(), null, ArabicShaper.shape("لطفا تمام قسمت ها را پر کنید"), null);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onTextEdited(EditTextRow editTextRow, EditTextRowData rowData) {
        // Every edit replaces the stored code with the row's current text.
        verificationCode = rowData.CurrentString;
    }
}
