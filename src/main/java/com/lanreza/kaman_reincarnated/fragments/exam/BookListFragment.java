/*
 * Lists books under profile rows that pick the study year and field; on the root of the Pish track
 * it lists book categories instead. getInitialItems reads the profile and builds the reused
 * header, picker and spinner rows. onVisibilityChanged registers for Education events and asks
 * EducationManager to load, and onMessage then rebuilds the list from createRowList without the
 * spinner, appending category rows or the books that pass createItem's filter. Picker changes save
 * the profile and start a new load; category rows open a new instance locked to that category, and
 * book rows open a HierarchyFragment. onPaused removes the event listener.
 */
package com.lanreza.kaman_reincarnated.fragments.exam;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.Category;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.GradeLevel;
import com.lanreza.kaman_reincarnated.core.events.PublishState;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.events.SyncTarget;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.education.EducationManager;
import com.lanreza.kaman_reincarnated.fragments.MainMenuFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.PagedListFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelBook;
import com.lanreza.kaman_reincarnated.models.ModelBookCategory;
import com.lanreza.kaman_reincarnated.rows.BookRowData;
import com.lanreza.kaman_reincarnated.rows.CategoryRowData;
import com.lanreza.kaman_reincarnated.rows.KamanDefaultHeaderData;
import com.lanreza.kaman_reincarnated.rows.SpinnerRowData;
import com.lanreza.kaman_reincarnated.rows.TitleValueRowData;
import com.lanreza.kaman_reincarnated.rows.custom_views.NemoPickerDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Book helper list page used to navigate to book hierarchy pages
 */
public class BookListFragment extends PagedListFragment<ModelBook, BookRowData> implements
        SwipeRefreshLayout.OnRefreshListener,
        ActionBarListener,
        Labeled,
        MessageListener {

    /**
     * The values serve as row ids for the picker rows; onCellClick's cases -1 and -2 match
     * SelectYear and SelectField.
     */
    public enum PickerType {
        None(0),
        SelectYear(-1),
        SelectField(-2);

        private int value;

        private PickerType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Every createRowList call reuses these same row objects, so contains, indexOf and remove in
     * the picker handler and in onMessage find them in the current item list.
     */
    private Row                 fieldRow;
    private Row                 spinnerRow;
    private Row                 yearRow;

    private KamanDefaultHeaderData             headerRow;

    /**
     * Profile year id; when it equals GradeLevel.Pish, the root list shows categories instead of
     * books.
     */
    protected int               trackType;
    protected int               fieldId;
    protected int               publishStatus;

    /**
     * Set together with categoryId2 on category-locked instances; createItem then keeps only books
     * whose Category equals categoryId2.
     */
    public boolean              isCategoryFilter = false;

    /**
     * -1 marks the root list. Any other value is the locked category id, which makes createRowList
     * drop the profile rows and makes every load fetch books.
     */
    public int                  categoryId2     = -1;
    /**
     * Set to 1 while the root rows are built and to 0 for a category-locked list.
     */
    protected int               headerMode      = 0;

    @Override
    public String getLabel() {
        return "Books";
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        scrollEnabled = false;

        // Added on every visibility change and removed in onPaused; the load results arrive in
        // onMessage.
        EventBus.getInstance().addListener(SectionType.Education, this);

        // The root list on the Pish track loads the categories. Every other case loads the book
        // list. updateActionBar repeats the same choice.
        if (categoryId2 == -1) {
            if (trackType == GradeLevel.Pish.getValue()) {
                EducationManager.getInstance().loadCategories();
            } else {
                EducationManager.getInstance().loadBooks();
            }
        } else {
            EducationManager.getInstance().loadBooks();
        }

        setDescription(MainMenuFragment.iconChevronRight);
        setSubtitle(MainMenuFragment.iconThLarge);
        setTitleColor(-1);
        setForegroundColor(-1);
        // This fragment serves as both the action bar listener and the refresh listener, so a pull
        // to refresh reaches onRefresh.
        getHostActivity().setActionBarListener((ActionBarListener) this);
        getHostActivity().setRefreshListener((SwipeRefreshLayout.OnRefreshListener) this);

        super.onVisibilityChanged(visible);
    }

    @Override
    public void onAttach(NemoActionBar actionBar) {
        getHostActivity().hideToolbox();
    }

    @Override
    public void onDetach(NemoActionBar actionBar) {
        // Removing the action bar dismisses the current host page.
        getHostActivity().dismiss();
    }

    @Override
    public void onMenuButtonClick(NemoActionBar actionBar, String text) {
        getHostActivity().onActionBarIconClick(actionBar, text);
    }

    @Override
    public void onRefresh() {
        // Despite its name, updateActionBar only starts a new load, and the result comes back
        // through onMessage.
        updateActionBar();
    }

    @Override
    public void onPaused() {
        EventBus.getInstance().removeListener(SectionType.Education, this);
    }

    @Override
    public ArrayList<Row> getInitialItems() {
        // The profile is read here, so each initial build reflects the saved profile.
        // publishStatus becomes Sandbox only for a logged-in sandbox user, and Published
        // otherwise, including when logged out.
        trackType       = AccountManager.getInstance().getProfileYear();
        fieldId         = AccountManager.getInstance().getProfileField();
        publishStatus   = AccountManager.getInstance().isLoggedIn() ? (AccountManager.getInstance().getUser().isSandbox() ? PublishState.Sandbox.getValue() : PublishState.Published.getValue()) : PublishState.Published.getValue();

        // Picker rows take negative PickerType ids so onCellClick can tell them apart from content
        // rows.
        fieldRow        = new TitleValueRowData(PickerType.SelectField.getValue(), ArabicShaper.shape("رشته"), ArabicShaper.shape(KamanResources.studyFieldName(fieldId)), "{fa-graduation-cap}");
        yearRow         = new TitleValueRowData(PickerType.SelectYear.getValue(), ArabicShaper.shape("سال"), ArabicShaper.shape(KamanResources.studyYearName(trackType)), "{fa-graduation-cap}");
        spinnerRow      = new SpinnerRowData(0);
        // Its title is rewritten in createRowList and onMessage according to the track.
        headerRow       = new KamanDefaultHeaderData(ArabicShaper.shape("مباحث"), KamanResources.darkenColor(backgroundColor, 1.6f));
        return createRowList().getItems();
    }

    protected ItemList createRowList() {
        ItemList rowList = new ItemList();

        // Root list: header, year row, the field row only when the year allows a field choice, the
        // topics or books header chosen by track, then the spinner. A locked list gets the spinner
        // only.
        if (categoryId2 == -1) {
            headerMode = 1;
            rowList.addItem(new KamanDefaultHeaderData(ArabicShaper.shape("مقطع تحصیلی"), KamanResources.darkenColor(backgroundColor, 1.6f))).appendItem(yearRow);

            if (KamanResources.isValidOptionCount(trackType)) {
                rowList.appendItem(fieldRow);
            }

            if (trackType == GradeLevel.Pish.getValue()) {
                headerRow.Title = ArabicShaper.shape("مباحث");
                rowList.addItem(headerRow);
            } else {
                headerRow.Title = ArabicShaper.shape("کتاب ها");
                rowList.addItem(headerRow);
            }

            rowList.appendItem(spinnerRow);
        } else {
            headerMode = 0;
            rowList.appendItem(spinnerRow);
        }

        return rowList;
    }


    @Override
    public void onCellClick(final Row row, View view, int headerPos, int rowPos) {
        // Negative ids belong to picker rows; every other row is a content row.
        if (row.RowID < 0L) {
            switch ((int)row.RowID) {
                case -1: {
                    // year picker
                    final TitleValueRowData value = (TitleValueRowData)row; // row is reference

                    // The index of the current value preselects the picker. row is the same object
                    // as yearRow, so writing Value and refreshing its presenter view updates the
                    // visible row in place.
                    DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("سال"), KamanResources.studyYearValues, KamanResources.studyYearIndex(value.Value), new NemoPickerDialog.NemoPickerListener() {
                        @Override
                        public void onPickerChanged(List<String> selection, List<Integer> indexes) {
                            value.Value = selection.get(0);

                            if (value.isPresenterViewAvailable()) {
                                value.getPresenterView().UpdateRowFromDataSource();
                            }

                            // If the new year allows a field choice, fieldRow is inserted just
                            // after yearRow when absent; otherwise it is removed when present. For
                            // example, switching to a year without a field choice removes the row
                            // and refreshes, while fieldId keeps its old value and is saved with
                            // the new year.
                            trackType = KamanResources.studyYearId(selection.get(0));

                            if (KamanResources.isValidOptionCount(trackType)) {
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

                            // The profile is saved and a reload is started, so the list follows
                            // the new year.
                            AppSettings.getInstance().saveProfile(trackType, fieldId);
                            updateActionBar();
                        }
                    });
                } break;

                case -2:    {
                    // study field picker
                    final TitleValueRowData value = (TitleValueRowData)row; // row is reference

                    DialogFactory.showSingleChoicePicker(getActivity(), ArabicShaper.shape("رشته"), KamanResources.studyFieldValues, KamanResources.studyFieldIndex(value.Value), new NemoPickerDialog.NemoPickerListener() {
                        @Override
                        public void onPickerChanged(List<String> selection, List<Integer> indexes) {
                            value.Value = selection.get(0);

                            if (value.isPresenterViewAvailable()) {
                                value.getPresenterView().UpdateRowFromDataSource();
                            }

                            // Only fieldId changes; the set of rows stays the same.
                            fieldId = KamanResources.studyFieldId(selection.get(0));

                            AppSettings.getInstance().saveProfile(trackType, fieldId);
                            updateActionBar();
                        }
                    });
                } break;

                default: break;
            }
        } else {
            // A category row on the root Pish list opens a new instance locked to that category.
            // For example, category id 5 gives categoryId2 5, so that instance loads books and
            // shows only those with Category 5, on the category's color.
            if (trackType == GradeLevel.Pish.getValue() && categoryId2 == -1 && row instanceof CategoryRowData) {
                // we're inside the root category view, create a new instance locked to the category
                Category category = ((CategoryRowData)row).Category; // copy reference
                BookListFragment categoryLockedFragment = new BookListFragment();
                categoryLockedFragment.isCategoryFilter = true;
                categoryLockedFragment.categoryId2 = category.id;

                categoryLockedFragment.setTitleColor(-1).setBackgroundColor(category.color).setTitle(category.title, false);
                getHostActivity().showFragment((ModeFragment) categoryLockedFragment);
            } else if (row instanceof BookRowData) {
                ModelBook book = ((BookRowData)row).Book;
                HierarchyFragment fragment = new HierarchyFragment();
                fragment.setBackgroundColor(book.getColor()).setTitleColor(-1);
                fragment.book = book;
                getHostActivity().showFragment((ModeFragment) fragment, true);
            }
        }
    }

    /**
     * Returns null to leave a book out. A book passes when its Field, Year and Gender masks each
     * share at least one bit with categoryId, cityId and ownerId, its PublishStatus is at least
     * publishState, and, on a locked list, its Category matches categoryId2. For example, Field 6
     * with categoryId 2 gives 6 & 2 = 2, which passes.
     */
    @Override
    public BookRowData createItem(ModelBook item) {
        // filter the item
        return (item.Field & categoryId) != 0 && (item.Year & cityId) != 0 && (item.Gender & ownerId) != 0 && item.PublishStatus >= publishState &&
                ((!isCategoryFilter || (categoryId2 == item.Category))) ? new BookRowData(item) : null;
    }

    @Override
    public void bindItems(ArrayList<Row> toBeAdded, boolean triggerAnimator) {
    }

    public void updateActionBar() {
        if (categoryId2 == -1) {
            if (trackType == GradeLevel.Pish.getValue()) {
                EducationManager.getInstance().loadCategories();
            } else {
                EducationManager.getInstance().loadBooks();
            }
        } else {
            EducationManager.getInstance().loadBooks();
        }
    }

    @Override
    public void onMessage(SectionType type, int message, Object payload) {
        // Both branches rebuild the list from scratch without the spinner, replacing whatever was
        // shown before.
        if (type == SectionType.Education){
            if (message == SyncTarget.LocalBooks.getValue()){
                // The payload is the loaded list of ModelBook; the header title is set to the
                // books label afterwards, whatever the track.
                ArrayList<Row> rowList = createRowList().getItems();
                rowList.remove(spinnerRow);
                getItems2().clear();
                getItems2().addAll(rowList);

                // Book rows go through createItem, so only books passing the filter are added after
                // the header rows.
                addItems((ArrayList<ModelBook>)payload);

                headerRow.Title = ArabicShaper.shape("کتاب ها");
                refreshItems();
            }

            else if (message == SyncTarget.LocalCategories.getValue()) {
                // Categories follow the header rows in payload order, each as a CategoryRowData
                // carrying its id, category and badge.
                List<ModelBookCategory> categories = (List<ModelBookCategory>)payload;
                ArrayList<Row> rowList = createRowList().getItems();

                rowList.remove(spinnerRow);

                if (trackType == GradeLevel.Pish.getValue()) {
                    headerRow.Title = ArabicShaper.shape("مباحث");
                } else {
                    headerRow.Title = ArabicShaper.shape("کتاب ها");
                }

                for (ModelBookCategory item : categories) {
                    rowList.add(new CategoryRowData(item.Category.id, item.Category, item.Badge));
                }

                getItems2().clear();
                getItems2().addAll(rowList);
                refreshItems();
            }
        }
    }
}
