/*
 * Lists the user's transactions, with a selector at the top that filters them by kind and a
 * summary line giving the total of the shown ones. Each time the screen becomes visible, it
 * registers on the EventBus for Transactions messages and asks AccountManager to fetch, showing a
 * spinner until a result arrives. A successful result is cached in transactions and rendered by
 * showTransactions, which rebuilds the row list from scratch. Changing the selector re-renders
 * from that cache, or shows the spinner and fetches again when nothing is cached yet.
 */
package com.lanreza.kaman_reincarnated.fragments.account;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.ConsumableType;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.events.WalletEvent;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.PagedListFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelTransaction;
import com.lanreza.kaman_reincarnated.rows.SimpleTextRowData;
import com.lanreza.kaman_reincarnated.rows.SpinnerRowData;
import com.lanreza.kaman_reincarnated.rows.TransactionRowData;
import com.lanreza.kaman_reincarnated.rows.TransactionsTypeRow;
import com.lanreza.kaman_reincarnated.rows.TransactionsTypeRowData;
import com.lanreza.kaman_reincarnated.rows.toolbox.TransactionsSegmentsListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TransactionsFragment extends PagedListFragment<ModelTransaction, TransactionRowData> implements
        ActionBarListener, Labeled, MessageListener, TransactionsSegmentsListener
{
    /**
     * Index chosen in the type row: 0 shows all, 1 NoneConsumable or Registration types, 2
     * IncreaseBalance and 3 GiftIncreaseBalance. It is passed into the type row when that row is
     * created.
     */
    private int                      selectedType   = 0;
    /**
     * Sum of Amount over the rows currently shown, recomputed from zero on every render.
     */
    private int total = 0;
    /**
     * The same row objects are reused by showTransactions and showEmptyState, so getInitialItems
     * must have run before either is called.
     */
    private TransactionsTypeRowData typeRow         = null;
    private SimpleTextRowData summaryRow;
    /**
     * Last array received from any of the three fetch events. It stays null until the first one
     * arrives.
     */
    private ModelTransaction[] transactions;

    @Override
    public String getLabel() { return "Transactions"; }

    @Override
    public void onVisibilityChanged(boolean viewCreated)
    {
        scrollEnabled = false;

        setTitle(ArabicShaper.shape("تاریخچه خریدها و پرداخت ها"), false);
        setSubtitle("{fa-chevron-left}");
        setDescription(null);
        setTitleColor(Color.DKGRAY);
        setBadge(Color.WHITE);
        setBackgroundColor(Color.WHITE);

        getHostActivity().setActionBarListener((ActionBarListener) this);
        getHostActivity().updateActionBar((EditableItem) this, viewCreated);

        EventBus.getInstance().addListener(SectionType.Transactions, this);

        // Fetches on every visibility change, so the list is refreshed each time the screen is
        // shown.
        AccountManager.getInstance().fetchTransactions();
    }

    @Override
    public void onPaused()
    {
        // Paired with the registration in onVisibilityChanged, so fetch results reach this
        // fragment only while it is showing.
        EventBus.getInstance().removeListener(SectionType.Transactions, this);
    }

    @Override
    public TransactionRowData createItem(ModelTransaction item)
    {
        // Uses the transaction's ID as the row id.
        return new TransactionRowData(item.ID, item);
    }

    /**
     * Rows are built in showTransactions, so this hook adds nothing.
     */
    @Override
    public void bindItems(ArrayList<Row> rows, boolean shouldInsert) {}

    @Override
    public ArrayList<Row> getInitialItems()
    {
        // Both rows are created here and kept in fields. The summary starts with empty text and is
        // inserted into the list only once data arrives.
        typeRow = new TransactionsTypeRowData(0, selectedType, this);
        summaryRow = new SimpleTextRowData(ArabicShaper.shape(""), Gravity.CENTER);
        return new ItemList()
                .appendItem(typeRow)
                .appendItem(new SpinnerRowData(0))
                .getItems();
    }

    @Override
    public void onCellClick(Row row, View view, int section, int item)
    {

    }

    @Override
    public void onMessage(SectionType sectionType, int messageId, Object message)
    {
        if(sectionType == SectionType.Transactions)
        {
            // All three fetch events carry a ModelTransaction array and are handled the same way.
            // The selected filter is applied locally, not chosen by which event came.
            if (messageId == WalletEvent.FetchedTransactions.getValue() || messageId == WalletEvent.FetchedPurchases.getValue() || messageId == WalletEvent.FetchedCharges.getValue())
            {
                transactions = (ModelTransaction[]) message;
                showTransactions((ModelTransaction[]) message);
            }
            else if(messageId == WalletEvent.FetchFailed.getValue())
                DialogFactory.showErrorDialog(getActivity(), (ModelError) message);
        }
    }

    protected void showTransactions(ModelTransaction[] transactionModel)
    {
        ArrayList<Row> items = getItems2();

        // The list is cleared and rebuilt on every call: the type row, then the summary row, then
        // the matching transactions in the order received.
        items.clear();

        items.add(typeRow);

        total = 0;
        for (ModelTransaction transaction : transactionModel)
        {
            boolean shouldAdd = selectedType == 0; // if its all
            // For example, with selectedType 1 a Registration transaction is added and an
            // IncreaseBalance one is skipped. A selectedType outside 0 to 3 matches nothing, so
            // the list holds no transactions and the total stays 0.
            shouldAdd = shouldAdd || (selectedType == 1 && (transaction.Type == ConsumableType.NoneConsumable.getValue() || transaction.Type == ConsumableType.Registration.getValue()));
            shouldAdd = shouldAdd || (selectedType == 2 && transaction.Type == ConsumableType.IncreaseBalance.getValue());
            shouldAdd = shouldAdd || (selectedType == 3 && transaction.Type == ConsumableType.GiftIncreaseBalance.getValue());

            if(shouldAdd)
            {
                // For example, amounts 50000 and 70000 under filter 2 give a total of 120000.
                total += transaction.Amount;
                items.add(new TransactionRowData(transaction.ID, transaction));
            }
        }

        String text;
        String convertedTotal;

        // amounts are stored in rials, the summary shows tomans
        convertedTotal = NumberFormat.getNumberInstance(Locale.US).format(Math.abs(total / 10));

        // A total of 120000 becomes 12000 by integer division and is formatted with US grouping as
        // 12,000. Any remainder below 10 is dropped, and a negative total is shown without its
        // sign. Each selectedType picks its own sentence, and every value above 2 uses the last
        // one.
        if(selectedType == 0)
            text = String.format("موجودی حساب کاربری شما %s تومان است", convertedTotal);
        else if(selectedType == 1)
            text = String.format("شما مجموعا %s تومان از کمان خرید کرده اید", convertedTotal);
        else if(selectedType == 2)
            text = String.format("شما مجموعا %s تومان حسابتان را شارژ کرده اید", convertedTotal);
        else
            text = String.format("شما مجموعا %s تومان هدیه از کمان گرفته اید", convertedTotal);

        // The type row sits at index 0 after the clear, so the summary is inserted at index 1,
        // between the selector and the transactions.
        if(!items.contains(summaryRow))
        {
            summaryRow.Text = ArabicShaper.shape(text);
            items.add(items.indexOf(typeRow) + 1, summaryRow);
        }
        else
        {
            summaryRow.Text = ArabicShaper.shape(text);
        }

        // Redraws the list from the rebuilt items, including the new summary text.
        refreshItems();
    }

    // Shows the type selector with a loading spinner while transactions are fetched
    protected void showEmptyState()
    {
        ArrayList<Row> items = getItems2();
        // Replaces everything with the type row and a fresh spinner row. The summary row is left
        // out until the next showTransactions call.
        items.clear();

        total = 0;

        items.add(typeRow);
        items.add(new SpinnerRowData(0));
        refreshItems();
    }

    @Override
    public void onCheckedChanged(TransactionsTypeRow sourceRow, TransactionsTypeRowData rowData)
    {
        // Only a different index re-renders, so tapping the already selected type does nothing.
        if(selectedType != rowData.SelectedIndex)
        {
            selectedType = rowData.SelectedIndex;

            // With a cached array, the new filter is applied without another network call. Without
            // one, the spinner shows and a fresh fetch starts.
            if(transactions != null)
                showTransactions(transactions);
            else
            {
                showEmptyState();
                AccountManager.getInstance().fetchTransactions();
            }
        }
    }

    @Override
    public void onAttach(NemoActionBar actionBar)
    {
        // The back action opens a new ProfileSettingsFragment when the host can pop, otherwise it
        // finishes the activity. onDetach does nothing here.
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
}
