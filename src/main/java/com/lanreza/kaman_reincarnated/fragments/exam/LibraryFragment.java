/*
 * Shows a library screen with a year filter, an optional field filter and a list of books, and
 * opens a study map for a tapped book. getInitialItems builds the filter rows from saved settings
 * and adds a spinner placeholder. onVisibilityChanged and onRefresh ask EducationManager to load
 * books for the current filter. The results arrive through the EventBus in onMessage, which
 * rebuilds the whole row list and the id-to-book map that onCellClick uses. Picker callbacks
 * update the filter, show or hide the field row, reload books and save the choice in AppSettings.
 */
package com.lanreza.kaman_reincarnated.fragments.exam;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.EducationManager;
import com.lanreza.kaman_reincarnated.core.events.LibraryFlag;
import com.lanreza.kaman_reincarnated.core.events.PublishState;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.events.SyncTarget;
import com.lanreza.kaman_reincarnated.fragments.MainMenuFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelBook;
import com.lanreza.kaman_reincarnated.rows.BookRowData;
import com.lanreza.kaman_reincarnated.rows.KamanDefaultHeaderData;
import com.lanreza.kaman_reincarnated.rows.SpinnerRowData;
import com.lanreza.kaman_reincarnated.rows.TitleValueRowData;
import com.lanreza.kaman_reincarnated.rows.custom_views.NemoPickerDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibraryFragment extends BaseToolboxFragment implements SwipeRefreshLayout.OnRefreshListener, ActionBarListener, Labeled, MessageListener {

    /**
     * Row ids for the filter rows. onCellClick indexes values() with a row id, which works because
     * each constant's value equals its ordinal.
     */
    public enum LibraryRowType {
        None(0),
        SelectYear(1),
        SelectField(2);

        private int value;
        LibraryRowType(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    /**
     * selectedYear and selectedField act as bit masks: onMessage keeps a book only when its Year
     * and Field each share at least one set bit with them.
     */
    protected int selectedYear;
    protected int selectedField;
    /**
     * Lowest PublishStatus a book needs to be listed; getInitialItems sets it from the login
     * state.
     */
    protected int publishStatusFilter;

    /**
     * Books currently shown, keyed by book ID. It is cleared and refilled together with the rows
     * in onMessage, so onCellClick only resolves books that are listed.
     */
    protected HashMap<Long, ModelBook> bookRowsById = new HashMap<>();

    /**
     * Kept as fields so the picker callbacks and onMessage can reinsert or remove the same row
     * objects in the item list.
     */
    private Row yearRow;
    private Row fieldRow;

    @Override
    public String getLabel() {
        return "Library";
    }

    @Override
    public void onVisibilityChanged(boolean currentlyVisible) {
        scrollEnabled = false;
        // Registered before the load request so the LocalBooks message it produces can reach
        // onMessage; onPaused removes it again.
        EventBus.getInstance().addListener(SectionType.Education, this);
        EducationManager.getInstance().loadBooksByFilter(selectedYear, selectedField);

        setDescription(MainMenuFragment.iconChevronRight);
        setSubtitle(MainMenuFragment.iconThLarge);
        setTitleColor(-1);
        setForegroundColor(-1);

        getHostActivity().setActionBarListener((ActionBarListener) this);
        getHostActivity().setRefreshListener((SwipeRefreshLayout.OnRefreshListener) this);
        getHostActivity().updateActionBar((EditableItem) this, currentlyVisible);
    }

    @Override
    public void onRefresh() {
        EducationManager.getInstance().loadBooksByFilter(selectedYear, selectedField);
    }

    @Override
    public void onPaused() {
        EventBus.getInstance().removeListener(SectionType.Education, this);
    }

    @Override
    public void onAttach(NemoActionBar actionBar) {
        getHostActivity().hideToolbox();
    }

    @Override
    public void onDetach(NemoActionBar actionBar) {
        getHostActivity().dismiss();
    }

    @Override
    public void onMenuButtonClick(NemoActionBar actionBar, String text) {
        getHostActivity().onActionBarIconClick(actionBar, text);
    }

    @Override
    public ArrayList<Row> getInitialItems() {

        // Restores the last filter saved by the picker callbacks. These values must be set before
        // the title rows below read them.
        selectedYear = AppSettings.getInstance().getLibYear();
        selectedField = AppSettings.getInstance().getLibField();

        // Logged-out users and non-sandbox users get the Published threshold; only logged-in
        // sandbox users get the Sandbox threshold.
        publishStatusFilter = !AccountManager.getInstance().isLoggedIn()  ? PublishState.Published.getValue() :
                (AccountManager.getInstance().getUser().isSandbox() ? PublishState.Sandbox.getValue() : PublishState.Published.getValue());

        fieldRow = new TitleValueRowData(LibraryRowType.SelectField.getValue(), ArabicShaper.shape("رشته"), ArabicShaper.shape(KamanResources.studyFieldName(selectedField)), "{fa-graduation-cap}");
        yearRow = new TitleValueRowData(LibraryRowType.SelectYear.getValue(), ArabicShaper.shape("سال"), ArabicShaper.shape(KamanResources.studyYearName(selectedYear)), "{fa-graduation-cap}");

        ItemList list = new ItemList();

        list.addItem(new KamanDefaultHeaderData(ArabicShaper.shape("فیلتر کتابخانه"), KamanResources.darkenColor(backgroundColor, 1.6f))).appendItem(yearRow);
        // The field row is only shown when the year passes isValidOptionCount. The year picker
        // later adds or removes it using the same test.
        if (KamanResources.isValidOptionCount(selectedYear))
            list.appendItem(fieldRow);

        list.addItem(new KamanDefaultHeaderData(ArabicShaper.shape("کتاب ها"), KamanResources.darkenColor(backgroundColor, 1.6f)));
        // Placeholder at the end of the list until onMessage rebuilds the rows, which does not add
        // it back.
        list.appendItem(new SpinnerRowData(0));

        return list.getItems();
    }

    @Override
    public void onCellClick(Row row, View view, int tag1, int tag2) {


        if (row != null) {
            if (row instanceof BookRowData) {
                // Book rows are resolved through the map filled in onMessage; a row whose id is
                // not in it opens nothing.
                ModelBook book = bookRowsById.get(row.RowID);
                if (book != null) {

                    StudyMapFragment toolbox = new StudyMapFragment();
                    toolbox.book = book;
                    // The study map uses the book's own colour as its background and takes this
                    // screen's title colour.
                    toolbox.setBackgroundColor(book.getColor()).setTitleColor(getTitleColor());
                    getHostActivity().showFragment((ModeFragment) toolbox, true);
                }

            } else {
                // Only SelectYear and SelectField rows open pickers; the None id does nothing.
                LibraryRowType type = LibraryRowType.values()[(int)row.RowID];
                switch (type) {
                    case SelectYear:
                        final TitleValueRowData yearItem = (TitleValueRowData) row;

                        // The picker is preselected at the index of the year label the row
                        // currently displays.
                        DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("سال"), KamanResources.studyYearValues, KamanResources.studyYearIndex(yearItem.Value),
                                new NemoPickerDialog.NemoPickerListener() {
                                    @Override
                                    public void onPickerChanged(List<String> values, List<Integer> selection) {
                                        // The row's value is updated first, and its view is
                                        // redrawn only if one is bound.
                                        yearItem.Value = values.get(0);
                                        if (yearItem.isPresenterViewAvailable())
                                            yearItem.getPresenterView().UpdateRowFromDataSource();

                                        // The chosen label is converted back to the year id that
                                        // serves as the bit mask.
                                        selectedYear = KamanResources.studyYearId(values.get(0));
                                        if (KamanResources.isValidOptionCount(selectedYear)) {
                                            if (!getItems2().contains(fieldRow)) {
                                                // Inserting right after yearRow keeps the field row
                                                // directly beneath the year row. The contains checks
                                                // stop it from being added twice or removed when it
                                                // is absent.
                                                getItems2().add(getItems2().indexOf(yearRow) + 1, fieldRow);
                                                refreshItems();
                                            }
                                        } else {
                                            if (getItems2().contains(fieldRow)) {
                                                getItems2().remove(fieldRow);
                                                refreshItems();
                                            }
                                        }
                                        // Books reload with the new year while selectedField keeps
                                        // its previous value, even when the field row is now
                                        // hidden.
                                        EducationManager.getInstance().loadBooksByFilter(selectedYear, selectedField);

                                        // Saved after the reload request, so the next
                                        // getInitialItems starts from this year.
                                        AppSettings.getInstance().setLibYear(selectedYear);
                                    }
                                });

                        break;
                    case SelectField:
                        final TitleValueRowData fieldItem = (TitleValueRowData) row;

                        DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("رشته"), KamanResources.studyFieldValues, KamanResources.studyFieldIndex(fieldItem.Value),
                            new NemoPickerDialog.NemoPickerListener() {
                                @Override
                                public void onPickerChanged(List<String> values, List<Integer> selection) {
                                    fieldItem.Value = values.get(0);
                                    if (fieldItem.isPresenterViewAvailable())
                                        fieldItem.getPresenterView().UpdateRowFromDataSource();

                                    // Same flow as the year picker, but the row layout never
                                    // changes here, so no refreshItems call follows.
                                    selectedField = KamanResources.studyFieldId(values.get(0));
                                    EducationManager.getInstance().loadBooksByFilter(selectedYear, selectedField);

                                    AppSettings.getInstance().setLibField(selectedField);
                                }
                            });

                        break;

                    case None:
                        break;
                }


            }

        }
    }

    @Override
    public void onMessage(SectionType section, int code, Object data) {
        if (section == SectionType.Education) {
            // Rebuild the list from the local books matching the filter
            if (code == SyncTarget.LocalBooks.getValue()) {
                // The LocalBooks payload is taken to be a list of ModelBook.
                ArrayList<ModelBook> books = (ArrayList<ModelBook>)data;
                ArrayList<Row> rows = getItems2();
                // Rows and the id map are cleared together so a stale book row cannot lead to an
                // old book.
                rows.clear();
                bookRowsById.clear();

                // Header and filter rows are rebuilt in the same order as in getInitialItems.
                // Reusing yearRow and fieldRow keeps their current displayed values.
                rows.add(new KamanDefaultHeaderData(ArabicShaper.shape("فیلتر کتابخانه"), KamanResources.darkenColor(backgroundColor, 1.6f)));
                rows.add(yearRow);
                if (KamanResources.isValidOptionCount(selectedYear))
                    rows.add(fieldRow);
                rows.add(new KamanDefaultHeaderData(ArabicShaper.shape("کتاب ها"), KamanResources.darkenColor(backgroundColor, 1.6f)));

                for (ModelBook book : books) {
                    // Badge is reset on every delivered book, including books the filter below
                    // skips.
                    book.Badge = 0;

                    // Example: selectedYear 4 (binary 100) and book.Year 6 (binary 110) give 4 & 6
                    // = 4, so the year test passes, while book.Year 3 gives 0 and the book is
                    // skipped. The book must also match the field mask, lack the HideInLibrary
                    // flag, and have a PublishStatus of at least publishStatusFilter.
                    if (((book.Year & selectedYear) != 0) && ((selectedField & book.Field) != 0) &&
                        ((book.Flags & LibraryFlag.HideInLibrary.getValue()) == 0) &&
                        (publishStatusFilter <= book.PublishStatus)) {
                        rows.add(new BookRowData(book, true));

                        bookRowsById.put(book.ID, book);
                    }

                }

                // A single refresh after the whole rebuild updates the displayed list.
                refreshItems();
            }
        }
    }

}
