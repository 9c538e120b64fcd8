/*
 * Builds the sign-in screen as a list of rows and sends each tapped row to registration, sign-in,
 * password recovery or profile setup. The two text rows report edits through onTextEdited, which
 * stores the username and password in fields that the submit button later reads. Sign-in runs
 * through AccountManager, and its outcome comes back through the EventBus to onMessage as an
 * Authentication event. The fragment subscribes to those events in onVisibilityChanged and
 * unsubscribes in onPaused, so it only reacts to them while it is shown.
 */
package com.lanreza.kaman_reincarnated.fragments.onboarding;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;

import com.lanreza.kaman_reincarnated.R;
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
import com.lanreza.kaman_reincarnated.fragments.MainMenuFragment;
import com.lanreza.kaman_reincarnated.fragments.account.RegisterStudentFragment;
import com.lanreza.kaman_reincarnated.fragments.account.RequestForgottenPasswordFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelUser;
import com.lanreza.kaman_reincarnated.rows.ButtonRowData;
import com.lanreza.kaman_reincarnated.rows.EditTextRow;
import com.lanreza.kaman_reincarnated.rows.EditTextRowData;
import com.lanreza.kaman_reincarnated.rows.ImageViewRowData;
import com.lanreza.kaman_reincarnated.rows.KamanDefaultHeaderData;

import java.util.ArrayList;

public class OptionalLoginFragment extends BaseToolboxFragment implements ActionBarListener, Labeled, MessageListener, EditTextRow.EditTextRowListener {

    /**
     * Both stay null until onTextEdited reports an edit for their row, and submit treats null as a
     * missing field.
     */
    private String username = null;
    private String password = null;
    /**
     * Holds the progress dialog from the last submit so onMessage can dismiss it on either
     * outcome; it is null until a submit passes its checks.
     */
    private AlertDialog dialog;

    @Override
    public String getLabel() {
        return "Optional Login";
    }

    @Override
    public void onVisibilityChanged(boolean isToolBarVisible) {
        scrollEnabled = false;
        // Paired with removeListener in onPaused, so each time the fragment becomes visible it
        // starts receiving sign-in results again.
        EventBus.getInstance().addListener(SectionType.Authentication, this);

        setSubtitle(null);
        setTitle("کمان", false);
        setDescription(null);
        setSubtitle((String) null);
        setBackgroundColor(Color.BLACK);
        setTitleColor(Color.WHITE);
        setForegroundColor(Color.WHITE);
        // Pushes the title and colors set above to the host's action bar, so the setters must run
        // before this call.
        getHostActivity().updateActionBar((EditableItem) this, isToolBarVisible);

    }

    @Override
    public void onPaused() {
        // After this, a sign-in that finishes while the fragment is paused never reaches
        // onMessage, and its progress dialog is not dismissed here.
        EventBus.getInstance().removeListener(SectionType.Authentication, this);

    }

    @Override
    public void onAttach(NemoActionBar nemoActionBar) {
        // Toggles the host's menu
        getHostActivity().hideToolbox();
    }

    @Override
    public void onDetach(NemoActionBar nemoActionBar) {

    }

    @Override
    public void onMenuButtonClick(NemoActionBar nemoActionBar, String s) {

    }

    /**
     * Only two Authentication tags are handled: Authenticated carries a ModelUser and Failed
     * carries a ModelError; any other sender or tag is ignored.
     */
    @Override
    public void onMessage(SectionType sender, int tag, Object data) {
        if (sender == SectionType.Authentication) {
            if (tag == AccountEvent.Authenticated.getValue()) {

                // The null check covers an event that arrives before any submit from this fragment
                // has created a dialog.
                if (dialog != null)
                    dialog.dismiss();
                DialogFactory.showWelcomeDialog(this.getActivity(), (ModelUser) data);
                getHostActivity().showFragment((ModeFragment) new MainMenuFragment(), false);
            } else if (tag == AccountEvent.Failed.getValue()) {
                if (dialog != null)
                    dialog.dismiss();
                DialogFactory.showErrorDialog(this.getActivity(), (ModelError) data);
            }
        }
    }

    @Override
    public ArrayList<Row> getInitialItems() {

        // Row ids come from LoginRow, and onCellClick turns a RowID back into a constant by
        // indexing LoginRow.values(), so each id must equal its constant's ordinal.
        ItemList list = new ItemList()
                .addItem(null)
                .appendItem(new ImageViewRowData(R.drawable.logo))
                .appendItem(new ButtonRowData(LoginRow.Register.getId(), ArabicShaper.shape("ثبت نام رایگان در کمان")))
                .addItem(new KamanDefaultHeaderData(ArabicShaper.shape("قبلا ثبت نام کردم")))
                .appendItem(new EditTextRowData(
                        LoginRow.username.getId(),
                        ArabicShaper.shape("شماره همراه یا پست الکترونیک"),
                        null,
                        "{fa-user}",
                        EditTextRowData.EditTextRowType.Username,
                        EditTextRowData.EditTextAction.Next, this))

                .appendItem(new EditTextRowData(
                        LoginRow.password.getId(),
                        ArabicShaper.shape("رمز عبور"),
                        null,
                        "{fa-lock}",
                        EditTextRowData.EditTextRowType.Password,
                        EditTextRowData.EditTextAction.Done, this))
                .appendItem(new ButtonRowData(LoginRow.submit_btn.getId(), ArabicShaper.shape("ورود")))
                .appendItem(new ButtonRowData(LoginRow.RememberPassWord.getId(), ArabicShaper.shape("رمز عبور را فراموش کردم")))
                .addItem(new KamanDefaultHeaderData(ArabicShaper.shape("بعدا ثبت نام میکنم")))
                .appendItem(new ButtonRowData(LoginRow.WithoutRegister.getId(), ArabicShaper.shape("ادامه بدون ثبت نام")));
        return list.getItems();

    }

    @Override
    public void onCellClick(Row item, View presenterView, int position, int section) {

        // The value 3 selects values()[3], which is submit_btn; a RowID outside 0 to 5 would throw
        // ArrayIndexOutOfBoundsException.
        LoginRow row = LoginRow.values()[(int) item.RowID];

        switch (row) {
            case Register:
                getHostActivity().showFragment((ModeFragment) new RegisterStudentFragment(), true);
                break;
            case submit_btn:
                // A field counts as filled once any edit for its row has been reported, so this
                // tests only for null and not for empty text.
                if (username != null && password != null) {
                    // With no connection, no dialog is shown and no sign-in starts.
                    if (DialogFactory.checkNetworkConnection(getActivity())) {
                        dialog = DialogFactory.showProgressDialog(this.getActivity());
                        // No result is read here; the dialog made above is dismissed in onMessage
                        // when Authenticated or Failed arrives.
                        AccountManager.getInstance().signIn(username, password);
                    }
                } else {
                    DialogFactory.showMessageDialog(this.getActivity(), ArabicShaper.shape("خطا!"), ArabicShaper.shape("لطفا تمام قسمت ها را پر کنید"), null);
                    // Both fields are reset, so a field the user had already filled must be edited
                    // again before the next submit passes the check.
                    username = null;
                    password = null;
                }
                break;

            case RememberPassWord:
                getHostActivity().showFragment(new RequestForgottenPasswordFragment(), 1, true);
                break;
            case WithoutRegister:
                getHostActivity().showFragment((ModeFragment) new ProfileSetupFragment(), true);
                break;
        }
    }

    @Override
    public void onTextEdited(EditTextRow presenter, EditTextRowData data) {
        if (LoginRow.username.getId() == data.RowID)
            username = data.CurrentString;
        else
            password = data.CurrentString;

    }


    /**
     * Each value equals its ordinal (0 to 5), which the values()[RowID] lookup in onCellClick
     * depends on.
     */
    private enum LoginRow {
        Register(0),
        username(1),
        password(2),
        submit_btn(3),
        RememberPassWord(4),
        WithoutRegister(5);

        private int value;

        LoginRow(int value) {
            this.value = value;
        }

        public int getId() {
            return this.value;
        }

    }
}
