/*
 * Lets the signed-in user change their password by entering the current password, a new one and a
 * confirmation. Each edit row reports its text through onTextEdited, which stores it in a field
 * keyed by the row id. The submit button runs the checks in onCellClick, starts the change through
 * AccountManager and shows a progress dialog. The result comes back as an authentication event on
 * the EventBus to onMessage, which closes that dialog and shows a success or error dialog. The
 * listener is added in onVisibilityChanged and removed in onPaused, so results only arrive while
 * the screen is active.
 */
package com.lanreza.kaman_reincarnated.fragments.account;

import android.app.AlertDialog;
import android.graphics.Color;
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
import com.lanreza.kaman_reincarnated.core.util.Validators;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.rows.ButtonRowData;
import com.lanreza.kaman_reincarnated.rows.EditTextRow;
import com.lanreza.kaman_reincarnated.rows.EditTextRowData;

import java.util.ArrayList;

public class PasswordResetFragment extends BaseToolboxFragment implements ActionBarListener, Labeled, MessageListener, EditTextRow.EditTextRowListener {
    /**
     * Progress dialog opened on submit; null until the first submit, so onMessage checks it before
     * cancelling.
     */
    private AlertDialog dialog;
    /**
     * Each value stays null until its row reports an edit, so onCellClick must cope with null as
     * well as empty text.
     */
    private String newPassword = null, confirmPassword = null, oldPassword = null;

    @Override
    public String getLabel() {
        return "Password Reset";
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        scrollEnabled = false;
        setTitle(ArabicShaper.shape("تغییر رمز عبور"), false);
        setSubtitle("{fa-chevron-left}");
        setDescription(null);
        setBackgroundColor(Color.DKGRAY);
        setTitleColor(Color.WHITE);
        setForegroundColor(Color.WHITE);
        // Makes this fragment receive the action bar callbacks (onAttach, onDetach,
        // onMenuButtonClick) while visible.
        getHostActivity().setActionBarListener((ActionBarListener) this);
        getHostActivity().updateActionBar((EditableItem) this, isVisible);

        // Paired with the removal in onPaused; without it onMessage never sees the password result
        // and the progress dialog stays open.
        EventBus.getInstance().addListener(SectionType.Authentication, this);
    }

    @Override
    public void onPaused() {
        EventBus.getInstance().removeListener(SectionType.Authentication, this);
    }

    @Override
    public void onAttach(NemoActionBar actionBar) {
        // With nothing to pop back to, the profile settings screen is opened instead of just
        // closing.
        if (!getHostActivity().canPop()) {
            getHostActivity().showFragment(new ProfileSettingsFragment(), 1, true);
        } else {
            getHostActivity().dismiss();
        }

    }

    @Override
    public void onDetach(NemoActionBar actionBar) {

    }

    @Override
    public void onMenuButtonClick(NemoActionBar actionBar, String text) {

    }

    @Override
    public void onMessage(SectionType sType, int messageID, Object object) {
        // Success and failure both cancel the progress dialog first; on failure the payload is
        // cast to ModelError for the error dialog.
        if (sType == SectionType.Authentication) {
            if (messageID == AccountEvent.PasswordUpdated.getValue()) {
                if (dialog != null)
                    dialog.cancel();
                DialogFactory.showMessageDialog(this.getActivity(), ArabicShaper.shape("تبریک!"), ArabicShaper.shape("رمزعبور تغییر کرد. لطفا دوباره با رمز جدید وارد شوید!"), null);
            } else if (messageID == AccountEvent.PasswordUpdateFailed.getValue()) {
                if (dialog != null)
                    dialog.cancel();
                DialogFactory.showErrorDialog(this.getActivity(), (ModelError) object);
            }
        }
    }

    @Override
    public ArrayList<Row> getInitialItems() {
        // Edit rows use PasswordField values 0 to 2 as ids, and the button uses id 1; only the
        // last field gets the Done action.
        return new ItemList()
                .addItem(null)
                .appendItem(new EditTextRowData(PasswordField.OldPass.getValue(), ArabicShaper.shape("رمز عبور فعلی"), "", "{fa-lock}", EditTextRowData.EditTextRowType.Password, EditTextRowData.EditTextAction.Next, this))
                .appendItem(new EditTextRowData(PasswordField.NewPass.getValue(), ArabicShaper.shape("رمز عبور جدید"), "", "{fa-lock}", EditTextRowData.EditTextRowType.Password, EditTextRowData.EditTextAction.Next, this))
                .appendItem(new EditTextRowData(PasswordField.ConfirmPass.getValue(), ArabicShaper.shape("تکرار رمز جدید"), "", "{fa-lock}", EditTextRowData.EditTextRowType.Password, EditTextRowData.EditTextAction.Done, this))
                .appendItem(new ButtonRowData(1, ArabicShaper.shape("تغییر رمز عبور")))
                .getItems();
    }

    @Override
    public void onCellClick(Row row, View v, int position, int id) {
        // Only the button row with id 1 submits; a null row is ignored.
        if (row != null && row.RowID == 1L) {
            if (oldPassword == null || oldPassword.isEmpty()) {
                DialogFactory.showMessageDialog(getActivity(), ArabicShaper.shape("خطا"), ArabicShaper.shape("لطفا رمز عبور فعلی را وارد کنید."), null);
            } else if (Validators.validateConfirmation(newPassword, confirmPassword, getActivity()) && Validators.validatePassword(newPassword, getActivity())) {
                AccountManager.getInstance().changePassword(oldPassword, newPassword);
                // Shown after the request starts; it stays until onMessage receives the result
                // event.
                dialog = DialogFactory.showProgressDialog(getActivity());
            }
        }
    }

    @Override
    public void onTextEdited(EditTextRow editTextRow, EditTextRowData data) {
        // Indexes values() by row id, which works only while each constant's ordinal equals its
        // value.
        PasswordField fieldType = PasswordField.values()[(int) data.RowID];
        switch (fieldType) {
            case NewPass:
                newPassword = data.CurrentString;
                break;
            case ConfirmPass:
                confirmPassword = data.CurrentString;
                break;
            case OldPass:
                oldPassword = data.CurrentString;
                break;
        }
    }

    /**
     * Keep declaration order matching the values 0 to 3, because onTextEdited looks up constants
     * by position.
     */
    private enum PasswordField {
        OldPass(0),
        NewPass(1),
        ConfirmPass(2),
        Submit_Button(3);
        int value;

        PasswordField(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }


}
