/*
 * Lets the user pick a charge amount and a bank, then opens the bank's payment page in a web
 * fragment. Each visibility change registers on the event bus and asks AccountManager for the
 * charge list. When BanksFetched arrives in onMessage, the list and its bank titles are stored and
 * the screen reloads. The server-provided view comes back through showView or onError, and both
 * rebuild the rows through getInitialItems, which also merges that view's cells. Clicks carry the
 * chosen amount and bank into the payment URL. The fullscreen callback's result makes the next
 * visibility change finish the host activity.
 */
package com.lanreza.kaman_reincarnated.fragments.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.lanreza.kaman_reincarnated.activity.Application;
import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.IntentCallback;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.PurchaseEvent;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.events.WalletEvent;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.fragments.BookmarksFragment;
import com.lanreza.kaman_reincarnated.fragments.WebFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.HttpViewResponseHandler;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelChargeList;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;
import com.lanreza.kaman_reincarnated.rows.AddCreditRow;
import com.lanreza.kaman_reincarnated.rows.AddCreditRowData;
import com.lanreza.kaman_reincarnated.rows.ButtonRowData;
import com.lanreza.kaman_reincarnated.rows.LabelRowData;
import com.lanreza.kaman_reincarnated.rows.SpinnerRowData;
import com.lanreza.kaman_reincarnated.rows.TitleValueRowData;
import com.lanreza.kaman_reincarnated.rows.custom_views.NemoPickerDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AddCreditFragment extends BaseToolboxFragment implements ActionBarListener, Labeled, MessageListener, HttpViewResponseHandler.ViewCallback, AddCreditRow.AddCreditRowEventListener {

    /**
     * Read only by getInitialItems, which seeds both amount and the amount row from it whenever
     * the charge list is loaded.
     */
    public int defaultAmount;
    /**
     * selectedBank indexes both chargeList.Banks and bankTitles. amount is the raw value put into
     * the bank URL.
     */
    private int selectedBank, amount;
    private String[] bankTitles;
    private ModelChargeList chargeList;

    private ModelHttpView httpView;
    /**
     * Both are set only by the fullscreen IntentCallback in GoToBank and read at the start of
     * onVisibilityChanged.
     */
    private boolean bankReturned, bankSucceeded;

    /**
     * Maps each row built from the server view to its cell. buildCells fills it and touchCell
     * reads it on click.
     */
    private HashMap<Row, ModelHttpView.Cell> cells = new HashMap<>();

    @Override
    public String getLabel() {
        return "Add Credits";
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Fires after the bank page returns through the fullscreen callback: the host finishes
        // with RESULT_OK if the left intent fired, otherwise RESULT_CANCELED. The rest of the
        // method still runs.
        if (bankReturned) {
            getHostActivity().finishWithResult(bankSucceeded ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }

        EventBus.getInstance().addListener(SectionType.Transactions, this);
        EventBus.getInstance().addListener(SectionType.Purchases, this);

        // The answer arrives later in onMessage on the Transactions section, as BanksFetched or
        // BankFetchedError.
        AccountManager.getInstance().fetchCharges();

        setTitle(ArabicShaper.shape("افزایش موجودی حساب"), false);
        setSubtitle("{fa-chevron-left}");
        setDescription(null);
        // 0xff000000 + 0x00444444 gives 0xff444444, an opaque dark grey.
        setBackgroundColor(0xff000000 + 0x00444444);
        // -1 as an ARGB int is 0xFFFFFFFF, opaque white; the foreground colour below uses the same
        // value.
        setTitleColor(-1);
        setForegroundColor(-1);
        getHostActivity().setActionBarListener((ActionBarListener) this);
        getHostActivity().updateActionBar((EditableItem) this, visible);

        Application.trackScreen("AddCredit");

        // The server view is requested only when visible is false. Its response lands in showView,
        // or in onError on failure.
        if (!visible) {
            ApiClient.getInstance().fetch("/view/android/addcredit", ModelHttpView.class, new HttpViewResponseHandler(this, "AddCreditFragment"));
        }
    }

    @Override
    public void onPaused() {
        EventBus.getInstance().removeListener(SectionType.Transactions, this);
    }

    @Override
    public void onSaveState(Bundle bundle) {
        // Only the amount is kept across state saves. selectedBank and the loaded charge list are
        // not.
        bundle.putInt("CurrentAmount", amount);
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        // getInitialItems overwrites amount with defaultAmount whenever it builds the full row set
        // after this.
        amount = bundle.getInt("CurrentAmount");
    }

    /**
     * RowID -10001 marks a row built from the server view. Every other row goes through the
     * AddCreditAction switch.
     */
    @Override
    public void onCellClick(final Row row, View view, int i, int i2) {
        // rows built from the server-provided view
        if (row.RowID == -10001L)
            HttpViewResponseHandler.touchCell(getHostActivity(), row, httpView, cells);
        else {
            // RowID is used as the enum ordinal, which works because each code equals its ordinal.
            // For example, the button row built with code 3 maps to GoToBank.
            AddCreditAction action = AddCreditAction.values()[(int) row.RowID];
            switch (action) {
                case SelectBank:
                    // The cast holds because getInitialItems builds the SelectBank row as a
                    // TitleValueRowData.
                    final TitleValueRowData titleRow = (TitleValueRowData) row;

                    DialogFactory.showSingleChoicePicker(getActivity(),
                            ArabicShaper.shape("بانک پذیرنده"),
                            bankTitles,
                            selectedBank,
                            new NemoPickerDialog.NemoPickerListener() {

                                @Override
                                public void onPickerChanged(List<String> value, List<Integer> indexes) {
                                    // The picker is single choice, so only the first value and
                                    // index are used.
                                    titleRow.Value = value.get(0);
                                    selectedBank = indexes.get(0);

                                    // Only a row that currently has a view is redrawn. Otherwise
                                    // the new Value shows the next time the row binds.
                                    if (titleRow.isPresenterViewAvailable())
                                        titleRow.getPresenterView().UpdateRowFromDataSource();
                                }
                            }
                    );

                    break;
                case GoToBank:
                    // For example, an amount of 999 shows the error dialog and returns without
                    // opening the bank page.
                    if (amount < 1000) {
                        DialogFactory.showMessageDialog(getActivity(), ArabicShaper.shape("خطا!"), ArabicShaper.shape("حداقل مبلغ واریزی ۱۰۰۰ ریال است!"), null);
                        return;
                    }

                    // When isEnabled() is true the platform string becomes "AndroidTab", otherwise
                    // "Android".
                    String platform = "Android" + (getHostActivity().isEnabled() ? "Tab" : "");
                    // Example: user 5, bank ID 2, amount 50000, phone on SDK 30 gives
                    // /increase/5/bank/2/raw/50000/os/Android/osv/API30. The GoToBank row exists
                    // only once chargeList is loaded, so chargeList is set here.
                    String url = String.format(Locale.US, "/increase/%d/bank/%d/raw/%d/os/%s/osv/%s",
                            AccountManager.getInstance().getUser().ID,
                            chargeList.Banks[selectedBank].ID,
                            amount,
                            platform,
                            String.format(Locale.UK, "API%d", Build.VERSION.SDK_INT));

                    WebFragment fragment = new WebFragment().configure(ApiClient.getInstance().buildUrl(url), true, true);

                    // Pane 0 when isEnabled() is true, pane 1 otherwise.
                    int paneID = getHostActivity().isEnabled() ? 0 : 1;

                    // In Details mode the page opens in a pane with no callback, so bankReturned
                    // stays false. Any other mode opens it fullscreen with the result callback.
                    if (getItemState() == ViewMode.Details)
                        getHostActivity().showFragment(fragment, paneID, false);
                    else
                        getHostActivity().showFullscreenFragment(fragment, paneID, new IntentCallback() {
                            @Override
                            public void onIntentLeft(Intent data) {
                                // The left intent counts as a successful payment, the right one as
                                // cancelled. Either way the outcome is acted on at the next
                                // onVisibilityChanged.
                                AddCreditFragment.this.bankReturned = true;
                                AddCreditFragment.this.bankSucceeded = true;
                            }

                            @Override
                            public void onIntentRight(Intent data) {
                                AddCreditFragment.this.bankReturned = true;
                                AddCreditFragment.this.bankSucceeded = false;
                            }
                        });
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onAttach(NemoActionBar actionBar) {
        // When isEnabled() is true, ProfileSettingsFragment opens in pane 1; otherwise the host is
        // dismissed.
        if (getHostActivity().isEnabled())
            getHostActivity().showFragment(new ProfileSettingsFragment(), 1, true);
        else
            getHostActivity().dismiss();
    }

    @Override
    public void onDetach(NemoActionBar actionBar) {
        // When isEnabled() is true the toolbox is shown again; otherwise the host is dismissed.
        if (getHostActivity().isEnabled())
            getHostActivity().showToolbox();
        else
            getHostActivity().dismiss();
    }

    @Override
    public void onMenuButtonClick(NemoActionBar actionBar, String title) {
        getHostActivity().showFragment(new BookmarksFragment(), 1, false);
    }

    @Override
    public void onAddCreditAmountChanged(AddCreditRow row, AddCreditRowData rowData, int value) {
        // Tracks the amount row, so GoToBank validates and sends the latest value entered.
        this.amount = value;
    }

    /**
     * Each code equals its ordinal, and onCellClick relies on this by indexing values() with
     * RowID.
     */
    private enum AddCreditAction {
        Default(0),
        AddCreditEvent(1),
        SelectBank(2),
        GoToBank(3),
        UserCharkhoone(4);

        int code;

        AddCreditAction(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    @Override
    public ArrayList<Row> getInitialItems() {
        ArrayList<Row> items = new ArrayList<>();

        // Until BanksFetched sets both fields, only the description label and a spinner row are
        // shown.
        if (chargeList == null || bankTitles == null) {
            items.add(new LabelRowData(0, ArabicShaper.shape("مبلغی که می خواهید در حساب کمان شما شارژ شود را به همراه درگاه بانک مورد نظر انتخاب کنید.\nدقت داشته باشید که از تمام کارت های عضو شتاب می توان پرداخت را انجام داد، نیازی نیست درگاه بانک با کارت شما یکسان باشد"), 10));

            items.add(new SpinnerRowData(0, 20));
        } else {
            items.add(new LabelRowData(0, ArabicShaper.shape("مبلغی که می خواهید در حساب کمان شما شارژ شود را به همراه درگاه بانک مورد نظر انتخاب کنید.\nدقت داشته باشید که از تمام کارت های عضو شتاب می توان پرداخت را انجام داد، نیازی نیست درگاه بانک با کارت شما یکسان باشد"), 10));

            // Each full build resets amount to defaultAmount and the bank to the first entry,
            // matching the rows created below.
            amount = defaultAmount;
            selectedBank = 0;

            items.add(new AddCreditRowData(AddCreditAction.AddCreditEvent.getCode(), defaultAmount, chargeList.Gifts, this, 20));
            items.add(new TitleValueRowData(AddCreditAction.SelectBank.getCode(), ArabicShaper.shape("بانک"), chargeList.Banks[selectedBank].Title, "{fa-bank}", 30));
            items.add(new ButtonRowData(AddCreditAction.GoToBank.getCode(), ArabicShaper.shape("انتقال به سایت بانک"), 40));
        }

        // Server-view cells are built into the same list for both branches. On the onError path
        // httpView is null here.
        HttpViewResponseHandler.buildCells(items, getHostActivity(), httpView, cells);

        return items;
    }

    @Override
    public void onMessage(SectionType sectionType, int message, Object data) {
        if (sectionType == SectionType.Transactions) {
            if (message == WalletEvent.BankFetchedError.getValue())
                DialogFactory.showErrorDialog(getActivity(), (ModelError) data);
            else if (message == WalletEvent.BanksFetched.getValue()) {
                // bankTitles is filled index for index from Banks, so a picker index selects the
                // matching bank.
                chargeList = (ModelChargeList) data;
                bankTitles = new String[chargeList.Banks.length];
                for (int i = 0; i < bankTitles.length; i++)
                    bankTitles[i] = chargeList.Banks[i].Title;

                // Both fields are now set, so the rebuild takes the full branch of
                // getInitialItems.
                reload();
            }
        } else if (sectionType == SectionType.Purchases) {
            // Purchase events only show dialogs. On failure, data carries the message text.
            if (message == PurchaseEvent.CharkhoonePurchaseConsumeFailed.getValue())
                DialogFactory.showMessageDialog(getActivity(), "خرید انجام نشد", (String) data, null);
            else if (message == PurchaseEvent.CharkhoonePurchaseConsumeSuccess.getValue())
                DialogFactory.showMessageDialog(getActivity(), "خرید موفقیت آمیز انجام شد", "", null);
        }
    }

    @Override
    public void showView(ModelHttpView view) {
        // httpView must be stored before the rebuild, because getInitialItems passes it to
        // buildCells.
        httpView = view;
        setItems(getInitialItems());

        // Paging is reset and the whole range, 0 to the new size, is reported as changed.
        resetPaging();
        notifyRangeChanged(0, getItems().size());
    }

    @Override
    public void onError(ModelError error) {
        // Clearing httpView means the rebuild passes null to buildCells.
        httpView = null;
        setItems(getInitialItems());

        resetPaging();
        notifyRangeChanged(0, getItems().size());
    }

    @Override
    public ModeFragment getFragment() {
        // Gives HttpViewResponseHandler this fragment as the target of its view callbacks.
        return this;
    }
}
