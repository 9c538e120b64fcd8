/*
 * Shows the last step of password recovery: two password fields and a submit button. The caller
 * must pass a ModelPassword and token through setParameters before the button is used, because
 * both go into the reset request. On submit, the new password is checked against its confirmation
 * and the password rules, then hashed into a map. The map is sent through AccountManager while a
 * progress dialog shows. The result arrives as an Authentication message on the EventBus while the
 * fragment is registered, between onVisibilityChanged and onPaused, and either outcome closes the
 * dialog, shows a message and moves to GuestSettingsFragment.
 */
package com.lanreza.kaman_reincarnated.fragments.account;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;

import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.AccountEvent;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.core.util.Hashing;
import com.lanreza.kaman_reincarnated.core.util.Validators;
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

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

public class ResetForgottenPasswordFragment extends BaseToolboxFragment implements
        ActionBarListener, Labeled, MessageListener, EditTextRow.EditTextRowListener
{
    /**
     * Both fields hold the latest text of their password rows, set by onTextEdited according to
     * row id. Each stays null until its row is edited, and Validators receives the values exactly
     * as stored.
     */
    private String                  newPassword                 = null;
    private String                  confirmPassword             = null;

    /**
     * Kept so onMessage can cancel it. It is assigned right after the request call in onCellClick.
     */
    private AlertDialog             progressDialog;

    /**
     * Set only by setParameters and passed unchanged, together with token, to resetPassword.
     */
    private ModelPassword           passwordModel;
    private String                  token;

    @Override
    public String getLabel() { return "ResetForgottenPassword"; }

    /**
     * Returns this so the call can be chained onto the constructor, as in new
     * ResetForgottenPasswordFragment().setParameters(model, token).
     */
    public ResetForgottenPasswordFragment setParameters(final ModelPassword passwordModel, final String token)
    {
        this.passwordModel = passwordModel;
        this.token = token;
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean viewCreated)
    {
        scrollEnabled = false;

        setTitle(ArabicShaper.shape("بازیابی رمزعبور"), false);
        setSubtitle("{fa-chevron-left}");
        setDescription(null);
        setTitleColor(Color.DKGRAY);
        setBadge(Color.WHITE);
        setBackgroundColor(Color.WHITE);

        getHostActivity().setActionBarListener(this);
        getHostActivity().updateActionBar(this, viewCreated);

        // Paired with the removal in onPaused, so results are handled only while this screen is
        // showing.
        EventBus.getInstance().addListener(SectionType.Authentication, this);
    }

    @Override
    public void onPaused()
    {
        EventBus.getInstance().removeListener(SectionType.Authentication, this);
    }

    @Override
    public void onAttach(NemoActionBar actionBar)
    {
        // The back action opens a new ProfileSettingsFragment when the host can pop, otherwise it
        // finishes the activity. onDetach does nothing on this screen.
        if(getHostActivity().canPop())
            getHostActivity().showFragment(new ProfileSettingsFragment(), 1, true);
        else
            getHostActivity().getActivity().finish();
    }

    @Override
    public void onDetach(NemoActionBar actionBar)
    {
    }

    @Override
    public void onMenuButtonClick(NemoActionBar actionBar, String newText)
    {
    }

    @Override
    public void onMessage(final SectionType sectionType, final int messageId, final Object message)
    {
        if(sectionType == SectionType.Authentication)
        {
            if (messageId == AccountEvent.ResetPasswordSuccess.getValue())
            {
                if(progressDialog != null)
                    progressDialog.cancel();
                // The confirmation dialog is shown first, then the screen switches to a new
                // GuestSettingsFragment where the user signs in again with the new password.
                DialogFactory.showMessageDialog(getActivity(), ArabicShaper.shape("تبریک!"), ArabicShaper.shape("رمزعبور تغییر کرد. لطفا دوباره با رمز جدید وارد شوید!"), null);
                getHostActivity().showFragment(new GuestSettingsFragment(), 1, false);
            }
            else if (messageId == AccountEvent.ResetPasswordFailed.getValue())
            {
                if(progressDialog != null)
                    progressDialog.cancel();
                // The failure payload is a ModelError, shown to the user before leaving the
                // screen.
                DialogFactory.showErrorDialog(getActivity(), (ModelError) message);
                // As after a success, the user ends on GuestSettingsFragment, pushed fresh: it is
                // never on the back stack, so popping to it would leave this screen shown.
                getHostActivity().showFragment(new GuestSettingsFragment(), 1, false);
            }
        }
    }

    @Override
    public ArrayList<Row> getInitialItems()
    {
        // The two fields and the button take their ids from ResetRowId so onCellClick and
        // onTextEdited can map them back. Both fields start with empty text and use the Password
        // row type, with Next then Done as keyboard actions.
        return new ItemList().addItem(null)
                .appendItem(new LabelRowData(-1, ArabicShaper.shape("کلمه رمز جدید را وارد کنید.")))
                .appendItem(new EditTextRowData(ResetRowId.NewPass.getValue(), ArabicShaper.shape("رمز عبور"), "", "{fa-lock}", EditTextRowData.EditTextRowType.Password, EditTextRowData.EditTextAction.Next, this))
                .appendItem(new EditTextRowData(ResetRowId.ConfirmPass.getValue(), ArabicShaper.shape("تکرار رمز عبور"), "", "{fa-lock}", EditTextRowData.EditTextRowType.Password, EditTextRowData.EditTextAction.Done, this))
                .appendItem(new ButtonRowData(ResetRowId.Submit_Button.getValue(), ArabicShaper.shape("تغییر رمز عبور")))
                .getItems();
    }

    @Override
    public void onCellClick(Row row, View view, int section, int item)
    {
        // Maps the row id to the enum by ordinal. For example, the button's id 3 gives
        // values()[3], which is Submit_Button.
        ResetRowId rowId = ResetRowId.values()[(int) row.RowID];

        switch (rowId)
        {
            case Submit_Button:
                // Because of the short-circuit &&, validatePassword runs only after the
                // confirmation check has passed, so a mismatch is reported before the password
                // rules are checked.
                if (Validators.validateConfirmation(newPassword, confirmPassword, getActivity()) && Validators.validatePassword(newPassword, getActivity()))
                {
                    HashMap<String, String> map = new HashMap<>();
                    try
                    {
                        // The map carries the hash of the new password under the "password" key,
                        // not the typed text.
                        map.put("password", Hashing.hash(newPassword));
                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        e.printStackTrace();
                    }
                    // Sends the map along with the model and token given to setParameters.
                    AccountManager.getInstance().resetPassword(map, passwordModel, token);
                    progressDialog = DialogFactory.showProgressDialog(getActivity());
                }
            default:
                break;
        }
    }

    @Override
    public void onTextEdited(EditTextRow sourceRow, EditTextRowData rowData)
    {
        // Row id 1 updates newPassword and id 2 updates confirmPassword. Any other id matches no
        // case and leaves both unchanged.
        ResetRowId rowId = ResetRowId.values()[(int) rowData.RowID];
        switch (rowId)
        {
            case NewPass:
                newPassword = rowData.CurrentString;
                break;
            case ConfirmPass:
                confirmPassword = rowData.CurrentString;
                break;
        }
    }

    /**
     * Values double as row ids and must stay equal to the ordinals, since both lookups index
     * values() with the id.
     */
    private enum ResetRowId
    {
        Default(0x0),
        NewPass(0x1),
        ConfirmPass(0x2),
        Submit_Button(0x3);

        int value;

        ResetRowId(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }
}
