/*
 * Builds the account settings list: a profile header showing the balance, buttons that open other
 * account screens, sign-out, and for non-students a gender, year and field section. Clicks are
 * routed in onCellClick by row id through ProfileAction. The three pickers update the row text,
 * refresh its view and save gender, year and field together. When the screen becomes visible it
 * subscribes to transaction events and requests the balance. onMessage then fills in the balance
 * text and adds or removes the top-up button. The year picker and the balance result both edit the
 * live row list in place, then call refreshItems.
 */
package com.lanreza.kaman_reincarnated.fragments.account;

import android.graphics.Color;
import android.view.View;

import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.events.WalletEvent;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelBalance;
import com.lanreza.kaman_reincarnated.rows.ButtonRowData;
import com.lanreza.kaman_reincarnated.rows.KamanDefaultHeaderData;
import com.lanreza.kaman_reincarnated.rows.ProfileTitleRow;
import com.lanreza.kaman_reincarnated.rows.ProfileTitleRowData;
import com.lanreza.kaman_reincarnated.rows.TitleValueRowData;
import com.lanreza.kaman_reincarnated.rows.custom_views.NemoPickerDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileSettingsFragment extends BaseToolboxFragment implements ActionBarListener, Labeled, MessageListener, ProfileTitleRowData.ProfileTitleRowListener {

    /**
     * Held so balance results can update its text and serve as the insertion anchor for the top-up
     * button.
     */
    private ProfileTitleRowData profileRow = null;
    /**
     * Held so the year picker can find yearRow and insert or remove fieldRow right after it.
     */
    private Row fieldRow, yearRow;
    private Row increaseBalanceRow;
    /**
     * Current profile choices. They are loaded only for non-students and saved together by every
     * picker.
     */
    int genderId, yearId, fieldId;

    @Override
    public String getLabel() {
        return "Profile Settings";
    }

    @Override
    public ArrayList<Row> getInitialItems() {
        // Created here but not added to the list; onMessage inserts it after profileRow unless the
        // balance says to hide it.
        increaseBalanceRow = new ButtonRowData(ProfileAction.IncreaseBalance.getValue(), ArabicShaper.shape("افزایش موجودی حساب"));
        // The second argument is placeholder text shown until a balance event replaces it.
        profileRow = new ProfileTitleRowData(AccountManager.getInstance().getUser(), ArabicShaper.shape("در حال دریافت موجودی شما"), this);

        ItemList itemList = new ItemList()
                .addItem(null)
                .appendItem(profileRow);

        itemList
                .addItem(new KamanDefaultHeaderData("اطلاعات کاربری"))
                .appendItem(new ButtonRowData(ProfileAction.ChangeUserInformation.getValue(), ArabicShaper.shape("تغییر مشخصات")))
                .appendItem(new ButtonRowData(ProfileAction.ChangePassword.getValue(), ArabicShaper.shape("تغییر رمز عبور")))
                .appendItem(new ButtonRowData(ProfileAction.PaymentHistory.getValue(), ArabicShaper.shape("تاریخچه خریدها و پرداخت ها")))
                .appendItem(new ButtonRowData(ProfileAction.DownloadManagement.getValue(), ArabicShaper.shape("مدیریت دانلود ها")))
                .addItem(new KamanDefaultHeaderData("خروج"))
                .appendItem(new ButtonRowData(ProfileAction.Exit_btn.getValue(), ArabicShaper.shape("خروج از این نام کاربری")));


        // Only non-students get the academic section and its stored choices.
        if (!AccountManager.getInstance().getUser().isStudent()) {
            yearId = AccountManager.getInstance().getProfileYear();
            genderId = AccountManager.getInstance().getGender();
            fieldId = AccountManager.getInstance().getProfileField();

            fieldRow = new TitleValueRowData(ProfileAction.FieldSelector.getValue(), ArabicShaper.shape("رشته"), ArabicShaper.shape(KamanResources.studyFieldName(fieldId)), "{fa-graduation-cap}");
            yearRow = new TitleValueRowData(ProfileAction.YearSelector.getValue(), ArabicShaper.shape("سال"), ArabicShaper.shape(KamanResources.studyYearName(yearId)), "{fa-graduation-cap}");

            itemList.addItem(new KamanDefaultHeaderData(ArabicShaper.shape("اطلاعات تحصیلی")))
                    .appendItem(new TitleValueRowData(ProfileAction.GenderSelector.getValue(), ArabicShaper.shape("جنسیت"), KamanResources.genderName(genderId), "{fa-venus-mars}"))
                    .appendItem(yearRow);
            // The field row is built either way, so the year picker can insert it later without
            // recreating it.
            if (AccountManager.getInstance().isProfileYearValid())
                itemList.appendItem(fieldRow);
        }

        return itemList.getItems();
    }

    @Override
    public void onCellClick(Row row, View v, int position, int id) {

        // Indexes values() by row id; this relies on each ProfileAction ordinal equalling its
        // value.
        ProfileAction rowID = ProfileAction.values()[(int) row.RowID];
        switch (rowID) {
            case IncreaseBalance:
                getHostActivity().showFragment(new AddCreditFragment(), 1, true);
                break;

            case ChangeUserInformation:
                getHostActivity().showFragment(new EditProfileFragment(), 1, true);
                break;
            case ChangePassword:
                getHostActivity().showFragment(new PasswordResetFragment(), 1, true);
                break;
            case PaymentHistory:
                getHostActivity().showFragment(new TransactionsFragment(), 1, true);
                break;
            case DownloadManagement:
                getHostActivity().showFragment(new DownloadsFragment(), 1, true);
                break;
            case Exit_btn:
                // If the network check fails, nothing happens: the user stays signed in and on
                // this screen.
                if (DialogFactory.checkNetworkConnection(getActivity())) {
                    AccountManager.getInstance().signOut();
                    getHostActivity().showFragment(new GuestSettingsFragment(), 1, false);
                }
                break;
            case GenderSelector: {
                final TitleValueRowData valueRow = (TitleValueRowData) row;
                // Preselects the entry matching the row's current text, converted to an index.
                DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("جنسیت"), KamanResources.genderValues, KamanResources.genderIndex(valueRow.Value), new NemoPickerDialog.NemoPickerListener() {
                    @Override
                    public void onPickerChanged(List<String> valueTitles, List<Integer> valueIDs) {
                        valueRow.Value = valueTitles.get(0);
                        if (valueRow.isPresenterViewAvailable()) {
                            valueRow.getPresenterView().UpdateRowFromDataSource();
                        }
                        genderId = KamanResources.genderId(valueRow.Value);
                        // Saves all three ids at once, so yearId and fieldId must hold their
                        // current values here.
                        AppSettings.getInstance().saveProfileWithGender(genderId, yearId, fieldId);
                    }
                });
            }
            break;
            case YearSelector: {
                final TitleValueRowData valueRow = (TitleValueRowData) row;
                DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("سال"), KamanResources.studyYearValues, KamanResources.studyYearIndex(valueRow.Value), new NemoPickerDialog.NemoPickerListener() {
                    @Override
                    public void onPickerChanged(List<String> valueTitles, List<Integer> valueIDs) {
                        valueRow.Value = valueTitles.get(0);
                        if (valueRow.isPresenterViewAvailable()) {
                            valueRow.getPresenterView().UpdateRowFromDataSource();
                        }
                        // The id comes from the chosen title, not from valueIDs, so titles must
                        // map back through KamanResources.
                        yearId = KamanResources.studyYearId(valueTitles.get(0));

                        // The field row is only shown for years that have a field choice
                        if (KamanResources.isValidOptionCount(yearId)) {
                            // Inserted directly after yearRow; for example, with yearRow at index
                            // 9, fieldRow goes to index 10.
                            if (!getItems2().contains(fieldRow)) {
                                getItems2().add(getItems2().indexOf(yearRow) + 1, fieldRow);
                                refreshItems();
                            }
                        } else {
                            if (getItems2().contains(fieldRow)) {
                                getItems2().remove(fieldRow);
                                refreshItems();
                            }
                        }
                        // fieldId is saved unchanged even when the field row has just been
                        // removed.
                        AppSettings.getInstance().saveProfileWithGender(genderId, yearId, fieldId);
                    }
                });
            }
            break;
            case FieldSelector: {
                final TitleValueRowData valueRow = (TitleValueRowData) row;
                DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("رشته"), KamanResources.studyFieldValues, KamanResources.studyFieldIndex(valueRow.Value), new NemoPickerDialog.NemoPickerListener() {
                    @Override
                    public void onPickerChanged(List<String> valueTitles, List<Integer> valueIDs) {
                        valueRow.Value = valueTitles.get(0);
                        if (valueRow.isPresenterViewAvailable()) {
                            valueRow.getPresenterView().UpdateRowFromDataSource();
                        }

                        // As with year, the id is looked up from the picked title text.
                        fieldId = KamanResources.studyFieldId(valueTitles.get(0));
                        AppSettings.getInstance().saveProfileWithGender(genderId, yearId, fieldId);

                    }
                });
            }
            break;
            default:

                break;
        }


    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        scrollEnabled = false;
        setTitle(ArabicShaper.shape("تنظیمات"), false);
        setSubtitle("{fa-remove}");
        setDescription(null);
        setBackgroundColor(Color.DKGRAY);
        setTitleColor(Color.WHITE);
        setForegroundColor(Color.WHITE);

        getHostActivity().setActionBarListener((ActionBarListener) this);
        getHostActivity().updateActionBar((EditableItem) this, isVisible);

        // Registered before fetchBalance is called, so the balance result reaches onMessage.
        EventBus.getInstance().addListener(SectionType.Transactions, this);
        AccountManager.getInstance().fetchBalance();
    }

    @Override
    public void onPaused() {
        EventBus.getInstance().removeListener(SectionType.Transactions, this);
        // Device refresh only runs when a non-student is still logged in on pause; after sign-out
        // it is skipped.
        if (AccountManager.getInstance().isLoggedIn() && !AccountManager.getInstance().getUser().isStudent())
            AccountManager.getInstance().refreshDevice();
    }

    @Override
    public void onAttach(NemoActionBar actionBar) {
        // onAttach and onDetach behave the same: in Details mode the toolbox is shown, otherwise
        // the host is dismissed.
        if (getItemState() == ModeFragment.ViewMode.Details)
            getHostActivity().showToolbox();
        else
            getHostActivity().dismiss();

    }

    @Override
    public void onDetach(NemoActionBar actionBar) {
        if (getItemState() == ModeFragment.ViewMode.Details)
            getHostActivity().showToolbox();
        else
            getHostActivity().dismiss();

    }

    @Override
    public void onMenuButtonClick(NemoActionBar actionBar, String text) {

    }

    @Override
    public void onMessage(SectionType sType, int messageID, Object object) {
        if (sType == SectionType.Transactions) {
            if (messageID == WalletEvent.BalanceFetched.getValue()) {
                // Ignores results that arrive after the row was dropped or while the fragment is
                // hidden.
                if (profileRow != null && isVisible()) {
                    ModelBalance balance = (ModelBalance) object;
                    // UK format with the grouping separator forced to a comma, so grouping does
                    // not depend on the device locale.
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.UK);
                    DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
                    symbols.setGroupingSeparator(',');
                    formatter.setDecimalFormatSymbols(symbols);
                    // The balance is divided by 10 before formatting; for example, 12345670 gives
                    // 1,234,567, followed by the currency text.
                    profileRow.BalanceString = ArabicShaper.shape(formatter.format(balance.Balance / 10) + "  تومان");
                    if (profileRow.isPresenterViewAvailable())
                        profileRow.getPresenterView().UpdateRowFromDataSource();

                    // Remove and insert are both guarded by contains, so repeated balance events
                    // never duplicate or double-remove the button.
                    if (balance.HideChargeButton) {
                        ArrayList<Row> mItems = getItems2();
                        if (mItems.contains(increaseBalanceRow)) {
                            mItems.remove(increaseBalanceRow);
                        }
                        refreshItems();
                    } else {
                        ArrayList<Row> mItems = getItems2();
                        if (!mItems.contains(increaseBalanceRow)) {
                            // Placed right after profileRow, so the top-up button appears just
                            // below the profile header.
                            mItems.add(mItems.indexOf(profileRow) + 1, increaseBalanceRow);
                        }
                        refreshItems();
                    }

                }
            } else if (messageID == WalletEvent.BalanceFetchFailed.getValue()) {
                // The placeholder is replaced by an error text so the row does not wait forever.
                if (profileRow != null && isVisible()) {
                    // Only the text changes on failure; the top-up button stays as it was.
                    profileRow.BalanceString = ArabicShaper.shape("خطا در دریافت موجودی");
                    if (profileRow.isPresenterViewAvailable())
                        profileRow.getPresenterView().UpdateRowFromDataSource();
                }
            }
        }
    }

    @Override
    public void onAvatarTouched(ProfileTitleRow presenter, ProfileTitleRowData source) {
        getHostActivity().showFragment(new EditProfileFragment(), 1, true);
    }

    /**
     * Constants are declared in value order from 0 so ordinals match the row ids used in
     * onCellClick.
     */
    private enum ProfileAction {
        Default(0),
        IncreaseBalance(1),
        ChangeUserInformation(2),
        ChangePassword(3),
        PaymentHistory(4),
        DownloadManagement(5),
        Exit_btn(6),
        GenderSelector(7),
        YearSelector(8),
        FieldSelector(9);

        int value;

        ProfileAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }
}
