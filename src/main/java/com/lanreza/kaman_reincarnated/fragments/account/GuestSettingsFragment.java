/*
 * Builds the settings screen for a user who is not signed in. It has a register button, a sign-in
 * form, and study-profile pickers for gender, year and field. getInitialItems reads the stored
 * profile and the last login name into fields and builds the rows. onTextEdited and onCellClick
 * then update those fields as the user types and picks, and each picker change saves gender, year
 * and field together through AppSettings. Signing in is asynchronous: onCellClick opens a progress
 * dialog and calls AccountManager.signIn, and the result comes back in onMessage. onMessage
 * receives Authentication events only between onVisibilityChanged registering this fragment on the
 * EventBus and onPaused removing it.
 */
package com.lanreza.kaman_reincarnated.fragments.account;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.events.AccountEvent;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelUser;
import com.lanreza.kaman_reincarnated.rows.ButtonRowData;
import com.lanreza.kaman_reincarnated.rows.EditTextRow;
import com.lanreza.kaman_reincarnated.rows.EditTextRowData;
import com.lanreza.kaman_reincarnated.rows.KamanDefaultHeaderData;
import com.lanreza.kaman_reincarnated.rows.TitleRowData;
import com.lanreza.kaman_reincarnated.rows.TitleValueRowData;
import com.lanreza.kaman_reincarnated.rows.custom_views.NemoPickerDialog;

import java.util.ArrayList;
import java.util.List;

public class GuestSettingsFragment extends BaseToolboxFragment implements ActionBarListener, Labeled, MessageListener, EditTextRow.EditTextRowListener {
    /**
     * Filled from the last login name in getInitialItems and replaced on each edit of the username
     * row; sign in refuses it when it is null or empty.
     */
    String username;
    /**
     * Reset to an empty string every time the rows are built, so the password row always starts
     * blank and must be typed before sign in is accepted.
     */
    String password;
    /**
     * Set only when sign in starts, and dismissed and cleared on either an Authenticated or a
     * Failed message; the null checks let a message that arrives with no dialog open skip the
     * dismiss.
     */
    AlertDialog loadingDialog;
    /**
     * Profile ids held between pickers: each picker callback changes one of these three and saves
     * all three, and onDetach saves them again.
     */
    int gender;
    int year;
    int field;
    /**
     * Kept as fields so the year picker can find the year row's position and insert or remove the
     * field row by reference after the list has been built.
     */
    private Row yearRow;
    private Row fieldRow;

    @Override
    public String getLabel() {
        return "Guest Settings";
    }

    @Override
    public void onAttach(NemoActionBar actionBar) {
        if (getItemState() == ModeFragment.ViewMode.Details) {
            getHostActivity().dismiss();
        } else {
            getHostActivity().dismiss();
        }
    }

    @Override
    public void onDetach(NemoActionBar actionBar) {
        // Persists the three profile ids held in the fields before the host activity is dismissed.
        AppSettings.getInstance().saveProfileWithGender(gender, year, field);
        if (getItemState() == ModeFragment.ViewMode.Details) {
            getHostActivity().dismiss();
        } else {
            getHostActivity().dismiss();
        }
    }

    @Override
    public void onMenuButtonClick(NemoActionBar actionBar, String str) {

    }

    @Override
    public void onMessage(SectionType section, int message, final Object data) {
        // Only Authentication events are handled; message is compared against the AccountEvent
        // values, and any other value is ignored.
        if (section == SectionType.Authentication) {
            if (message == AccountEvent.Authenticated.getValue()) {
                // On success, show welcome dialog.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // On this branch data is cast to ModelUser, and on the failed branch to
                // ModelError, so a payload of another type would throw ClassCastException.
                DialogFactory.showWelcomeDialog(getActivity(), (ModelUser) data);
                // And navigate to the settings.
                getHostActivity().showFragment(new ProfileSettingsFragment(), 1, false);
            } else if (message == AccountEvent.Failed.getValue()) {
                // On failed, show the error to the user.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                DialogFactory.showErrorDialog(getActivity(), (ModelError) data);
            }
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Registration here pairs with removal in onPaused; without it the sign-in result would
        // never reach onMessage, and nothing else in this class dismisses the progress dialog.
        scrollEnabled = false;
        // Register message listener
        EventBus.getInstance().addListener(SectionType.Authentication, this);
        // Initialize action bar.
        setTitle(ArabicShaper.shape("تنظیمات"), false);
        // The subtitle is an icon token in braces, the same form as the icon strings passed to the
        // rows below.
        setSubtitle("{fa-remove}");
        setDescription(null);
        setIconResId(Color.DKGRAY);
        setBadge(-1);
        setBackgroundColor(Color.WHITE);
        getHostActivity().setActionBarListener(this);
        getHostActivity().updateActionBar(this, isVisible);
    }

    @Override
    public void onPaused() {
        // Unregister message listener
        EventBus.getInstance().removeListener(SectionType.Authentication, this);
    }

    @Override
    public ArrayList<Row> getInitialItems() {
        // Restore user preferences in profile.
        year = AccountManager.getInstance().getProfileYear();
        // Reads the stored profile so each picker row opens showing the saved choice; these fields
        // are what every later save writes back.
        gender = AccountManager.getInstance().getGender();
        field = AccountManager.getInstance().getProfileField();

        // get last username if any
        username = AppSettings.getInstance().getLastLoginUsername();
        password = "";

        //
        // Saved values for re-use inside the handler.
        //

        fieldRow = new TitleValueRowData(
                RowId.FieldSelector.getValue(),
                ArabicShaper.shape("رشته"),
                ArabicShaper.shape(KamanResources.studyFieldName(field)),
                "{fa-graduation-cap}"
        );
        // Built before the list so the same instances can be appended now and looked up later; the
        // field row is created even when it will not be shown.
        yearRow = new TitleValueRowData(
                RowId.YearSelector.getValue(),
                ArabicShaper.shape("سال"),
                ArabicShaper.shape(KamanResources.studyYearName(year)),
                "{fa-graduation-cap}"
        );

        // The list has three groups, each started with addItem (the first with a null header) and
        // filled with appendItem; the picker rows sit at the end, so the field row can go directly
        // after the year row.
        ItemList list = new ItemList()
                .addItem(null)
                // Student sign up
                .appendItem(new TitleRowData(
                        ArabicShaper.shape("آیا در کمان ثبت نام کرده اید؟"),
                        ArabicShaper.shape("با ثبت نام میتوانید از مزایایی مثل شرکت در همایش ها و کارگاه ها، گرفتن آخرین اخبار، مشاوره تحصیلی و... استفاده کنید"),
                        R.drawable.logo_dashboard_info
                ))
                .appendItem(new ButtonRowData(
                        RowId.RegisterNow.getValue(),
                        ArabicShaper.shape("ثبت نام رایگان در کمان")
                ))
                // Student sign in
                .addItem(new KamanDefaultHeaderData(ArabicShaper.shape("ورود")))
                .appendItem(new EditTextRowData(
                        RowId.UsernameText.getValue(),
                        ArabicShaper.shape("شماره همراه یا پست الکترونیک"),
                        username,
                        "{fa-user}",
                        EditTextRowData.EditTextRowType.Username,
                        EditTextRowData.EditTextAction.Next,
                        this
                ))
                .appendItem(new EditTextRowData(
                        RowId.PasswordText.getValue(),
                        ArabicShaper.shape("رمز عبور"),
                        "",
                        "{fa-lock}",
                        EditTextRowData.EditTextRowType.Password,
                        EditTextRowData.EditTextAction.Done,
                        this
                ))
                .appendItem(new ButtonRowData(
                        RowId.SignIn.getValue(),
                        ArabicShaper.shape("ورود")
                ))
                .appendItem(new ButtonRowData(
                        RowId.ForgotPassword.getValue(),
                        ArabicShaper.shape("رمز عبور را فراموش کردم")
                ))
                // Student profile details
                .addItem(new KamanDefaultHeaderData(ArabicShaper.shape("اطلاعات تحصیلی")))
                .appendItem(new TitleValueRowData(
                        RowId.GenderSelector.getValue(),
                        ArabicShaper.shape("جنسیت"),
                        KamanResources.genderName(gender),
                        "{fa-venus-mars}"
                ))
                .appendItem(yearRow);
        // Show item only if year is valid.
        if (AccountManager.getInstance().isProfileYearValid())
            list.appendItem(fieldRow);

        return list.getItems();
    }

    @Override
    public void onTextEdited(EditTextRow row, EditTextRowData textData) {
        // Rows are told apart by RowID; edits from any other row are ignored.
        if (textData.RowID == RowId.UsernameText.getValue()) {
            username = textData.CurrentString;
        } else if (textData.RowID == RowId.PasswordText.getValue()) {
            password = textData.CurrentString;
        }
    }

    @Override
    public void onCellClick(Row clicked, View v, int section, int row) {
        // Maps the row ID to RowId by ordinal, which works only because each value equals its
        // declaration position (0 to 8). An ID outside that range throws
        // ArrayIndexOutOfBoundsException, and Default has no case, so it does nothing.
        RowId rowid = RowId.values()[(int) clicked.RowID];
        switch (rowid) {
            case FieldSelector:
                // The picker opens on the index of the text the row currently shows. On change it
                // writes the picked text back to the row, redraws the row only if its view is
                // bound, converts the text to a field id and saves.
                final TitleValueRowData titleFieldRow = (TitleValueRowData) clicked;
                DialogFactory.showSingleChoicePicker(
                        getActivity(),
                        ArabicShaper.shape("رشته"),
                        KamanResources.studyFieldValues,
                        KamanResources.studyFieldIndex(titleFieldRow.Value),
                        new NemoPickerDialog.NemoPickerListener() {
                            @Override
                            public void onPickerChanged(List<String> strings, List<Integer> ints) {
                                // Update the value
                                titleFieldRow.Value = strings.get(0);
                                if (titleFieldRow.isPresenterViewAvailable())
                                    titleFieldRow.getPresenterView().UpdateRowFromDataSource();
                                // Save the value
                                field = KamanResources.studyFieldId(strings.get(0));
                                // Save the settings
                                AppSettings.getInstance().saveProfileWithGender(gender, year, field);
                            }
                        }
                );
                break;
            case YearSelector:
                final TitleValueRowData titleYearRow = (TitleValueRowData) clicked;
                DialogFactory.showSingleChoicePicker(
                        getActivity(),
                        ArabicShaper.shape("سال"),
                        KamanResources.studyYearValues,
                        KamanResources.studyYearIndex(titleYearRow.Value),
                        new NemoPickerDialog.NemoPickerListener() {
                            @Override
                            public void onPickerChanged(List<String> strings, List<Integer> ints) {
                                // Update the value
                                titleYearRow.Value = strings.get(0);
                                if (titleYearRow.isPresenterViewAvailable())
                                    titleYearRow.getPresenterView().UpdateRowFromDataSource();
                                // Save the value
                                year = KamanResources.studyYearId(strings.get(0));
                                // Add or remove study field based on year.
                                if (KamanResources.isValidOptionCount(year)) {
                                    // The contains checks keep the field row from being added
                                    // twice or removed when absent. Example: if yearRow sits at
                                    // index 12, the field row is inserted at 13, directly under
                                    // it.
                                    if (!getItems2().contains(fieldRow)) {
                                        // If yearRow were not in the list, indexOf would return -1
                                        // and the row would be inserted at index 0.
                                        getItems2().add(getItems2().indexOf(GuestSettingsFragment.this.yearRow) + 1, GuestSettingsFragment.this.fieldRow);
                                        GuestSettingsFragment.this.refreshItems();
                                    }
                                } else {
                                    // Hiding the field row leaves field unchanged, so the previous
                                    // field id is still saved alongside the new year.
                                    if (getItems2().contains(fieldRow)) {
                                        getItems2().remove(fieldRow);
                                        GuestSettingsFragment.this.refreshItems();
                                    }
                                }
                                // Save the settings
                                AppSettings.getInstance().saveProfileWithGender(gender, year, field);
                            }
                        }
                );
                break;
            case GenderSelector:
                // Same flow as the field picker, except the id is derived from the row's Value,
                // which at that point holds the text just picked.
                final TitleValueRowData titleGenderRow = (TitleValueRowData) clicked;
                DialogFactory.showSingleChoicePicker(
                        getActivity(),
                        ArabicShaper.shape("جنسیت"),
                        KamanResources.genderValues,
                        KamanResources.genderIndex(titleGenderRow.Value),
                        new NemoPickerDialog.NemoPickerListener() {
                            @Override
                            public void onPickerChanged(List<String> strings, List<Integer> ints) {
                                // Update the value
                                titleGenderRow.Value = strings.get(0);
                                if (titleGenderRow.isPresenterViewAvailable())
                                    titleGenderRow.getPresenterView().UpdateRowFromDataSource();
                                // Save the value
                                gender = KamanResources.genderId(titleGenderRow.Value);
                                // Save the settings
                                AppSettings.getInstance().saveProfileWithGender(gender, year, field);
                            }
                        }
                );
                break;
            case ForgotPassword:
                // ForgotPassword and RegisterNow each open their own fragment in the host; no
                // values from this screen are passed to them.
                getHostActivity().showFragment(new RequestForgottenPasswordFragment(), 1, true);
                break;
            case RegisterNow:
                getHostActivity().showFragment(new RegisterStudentFragment(), 1, true);
                break;
            // If checkNetworkConnection returns false, nothing further happens here. Inputs are
            // checked before any request: a null or empty username or password shows an error
            // message, and no dialog or request is started.
            case SignIn:
                // First, check we have an internet connection
                if (DialogFactory.checkNetworkConnection(getActivity())) {
                    // Now, check we have a valid set of inputs
                    if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
                        DialogFactory.showMessageDialog(getActivity(), ArabicShaper.shape("خطا!"), ArabicShaper.shape("لطفا تمام قسمت ها را پر کنید"), null);
                    } else {
                        // Everything seems okay, show progress dialog.
                        loadingDialog = DialogFactory.showProgressDialog(getActivity());
                        // And ask account manager to sign in with given credentials
                        AccountManager.getInstance().signIn(username, password);
                    }
                }
                break;
        }
    }

    /**
     * Each value is used as the row ID of its row and equals its ordinal; onCellClick indexes
     * values() with that ID, so reordering or renumbering these values breaks click handling.
     */
    private enum RowId {
        Default(0),
        RegisterNow(1),
        UsernameText(2),
        PasswordText(3),
        SignIn(4),
        ForgotPassword(5),
        GenderSelector(6),
        YearSelector(7),
        FieldSelector(8);

        int value;

        RowId(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
