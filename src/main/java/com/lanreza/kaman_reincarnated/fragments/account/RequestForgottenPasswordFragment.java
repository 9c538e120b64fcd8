/*
 * Shows the first step of password recovery: an explanatory label, one text field for the phone
 * number or email, and a submit button. onTextEdited keeps the typed text. The button sends it
 * through AccountManager and opens a progress dialog. The outcome arrives later as an
 * Authentication message on the EventBus: success opens CheckForgottenPasswordFragment with the
 * returned ModelPassword, and failure shows the error. Messages reach this fragment only while it
 * is registered, from onVisibilityChanged until onPaused.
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

public class RequestForgottenPasswordFragment extends BaseToolboxFragment implements
        ActionBarListener, Labeled, MessageListener, EditTextRow.EditTextRowListener
{
    /**
     * Latest text from the single edit row. It stays null until onTextEdited first runs, and
     * onCellClick refuses to send anything while it is null.
     */
    private String                  phoneNumber         = null;
    /**
     * Progress dialog opened on submit, kept so onMessage can cancel it when either result message
     * arrives.
     */
    private AlertDialog             dialog;

    @Override
    public String getLabel() { return "RequestForgottenPassword"; }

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

        // Points the host's action bar callbacks (onAttach, onDetach, onMenuButtonClick) at this
        // fragment each time it becomes visible.
        getHostActivity().setActionBarListener((ActionBarListener) this);
        getHostActivity().updateActionBar((EditableItem) this, viewCreated);

        // Paired with the removal in onPaused, so the result of a request is handled only while
        // this screen is showing.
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
        // Both action bar callbacks leave the screen the same way: dismiss this fragment if the
        // host has something to pop back to, otherwise finish the whole activity.
        if(getHostActivity().canPop())
            getHostActivity().dismiss();
        else
            getHostActivity().getActivity().finish();
    }

    @Override
    public void onDetach(NemoActionBar actionBar)
    {
        if(getHostActivity().canPop())
            getHostActivity().dismiss();
        else
            getHostActivity().getActivity().finish();
    }

    @Override
    public void onMenuButtonClick(NemoActionBar actionBar, String newText)
    {
    }

    @Override
    public void onMessage(SectionType sectionType, int messageId, Object message)
    {
        if(sectionType == SectionType.Authentication)
        {
            if (messageId == AccountEvent.ResetPasswordRequest.getValue())
            {
                // Nulling the field after the cancel means a later message finds no dialog and
                // does not cancel it twice.
                if(dialog != null) {
                    dialog.cancel();
                    dialog = null;
                }

                CheckForgottenPasswordFragment checkForgottenPasswordFragment = new CheckForgottenPasswordFragment();
                // For this event the payload is the ModelPassword the next screen needs, handed
                // over through that fragment's field before it is shown.
                checkForgottenPasswordFragment.password = (ModelPassword) message;
                getHostActivity().showFragment(checkForgottenPasswordFragment, 1, true);
            }
            else if (messageId == AccountEvent.ResetPasswordFailed.getValue())
            {
                if(dialog != null) {
                    dialog.cancel();
                    dialog = null;
                }
                // For a failure the payload is a ModelError, and this screen stays in place so the
                // user can correct the input and submit again.
                DialogFactory.showErrorDialog(getActivity(), (ModelError) message);
            }
        }
    }

    @Override
    public ArrayList<Row> getInitialItems()
    {
        // The label uses id 0, which maps back to Default. The edit row and button take their ids
        // from RequestRowId so onCellClick can turn them back into enum values.
        return new ItemList().addItem(null)
                .appendItem(new LabelRowData(0, ArabicShaper.shape("برای بازیابی رمز از شماره همراه یا پست الکترونیک که در هنگام ثبت نام وارد کرده اید استفاده کنید." +
                                                                "\n" + "یک کد رهگیری برای شما پیامک/ایمیل میشود، با وارد کردن آن در فیلد پایین میتوانید یک رمز جدید وارد کنید." +
                                                                "\n" + "توجه داشته باشید با در نظر گرفتن آنتن دهی اوپراتور دریافت کد بازیابی از طریق پیامک ممکن است کمی طول بکشد.")))
                .appendItem(new EditTextRowData(RequestRowId.TextView.getValue(),
                        ArabicShaper.shape("شماره همراه یا پست الکترونیک که با آن ثبت نام کرده اید"), null, "{fa-medkit}", EditTextRowData.EditTextRowType.PhoneNumber, EditTextRowData.EditTextAction.Done, this))
                .appendItem(new ButtonRowData(RequestRowId.Submit_btn.getValue(), ArabicShaper.shape("ارسال کد بازبابی")))
                .getItems();
    }

    @Override
    public void onCellClick(Row row, View view, int section, final int item)
    {
        // Converts the row id by ordinal, which works because each RequestRowId value equals its
        // ordinal. For example, the button's id 2 gives Submit_btn. Clicks on other rows match no
        // case and do nothing.
        RequestRowId rowId = RequestRowId.values()[(int) row.RowID];
        switch (rowId)
        {
            case Submit_btn:
                if (phoneNumber != null)
                {
                    // The dialog is stored before the request starts, so it is already in the
                    // field when a result message comes back.
                    dialog = DialogFactory.showProgressDialog(getActivity());
                    AccountManager.getInstance().requestPasswordReset(phoneNumber);
                }
                else
                    DialogFactory.showMessageDialog(getActivity(), ArabicShaper.shape("خطا!"), ArabicShaper.shape("لطفا تمام قسمت ها را پر کنید"), null);
                break;
        }
    }

    @Override
    public void onTextEdited(EditTextRow sourceRow, EditTextRowData rowData)
    {
        // Only one edit row registers this listener, so the row id is not checked and every edit
        // overwrites the stored value.
        phoneNumber = rowData.CurrentString;
    }

    /**
     * Values double as row ids and must stay equal to the ordinals, since onCellClick indexes
     * values() with the id.
     */
    private enum RequestRowId
    {
        Default(0x0),
        TextView(0x1),
        Submit_btn(0x2);

        int value;

        RequestRowId(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }
}
