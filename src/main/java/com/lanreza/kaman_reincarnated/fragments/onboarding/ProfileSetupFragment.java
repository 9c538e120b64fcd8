/*
 * Lets the user pick a gender, a study year and, for some years, a study field, then saves these
 * choices and opens the main menu. getInitialItems seeds three numeric ids from AccountManager and
 * builds rows that show matching names. Each picker writes the chosen text into its row, redraws
 * the row when its view is available and turns the text back into an id stored in a field. The
 * year picker also adds or removes the field row right after the year row. Submit saves all three
 * ids through AppSettings.
 */
package com.lanreza.kaman_reincarnated.fragments.onboarding;

import android.graphics.Color;
import android.view.View;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.fragments.MainMenuFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.rows.ButtonRowData;
import com.lanreza.kaman_reincarnated.rows.ImageViewRowData;
import com.lanreza.kaman_reincarnated.rows.KamanDefaultHeaderData;
import com.lanreza.kaman_reincarnated.rows.TitleValueRowData;
import com.lanreza.kaman_reincarnated.rows.custom_views.NemoPickerDialog;

import java.util.ArrayList;
import java.util.List;

public class ProfileSetupFragment extends BaseToolboxFragment implements Labeled {

    /**
     * Kept as fields so the field row can be removed and inserted again by identity, with the year
     * row marking where it goes; both are only set once getInitialItems has run.
     */
    private Row studyFieldRow;
    private Row studyYearRow;
    /**
     * Numeric ids seeded in getInitialItems, replaced by the pickers and saved on submit; the
     * anonymous listeners in onCellClick write them directly.
     */
    int gender;
    int studyYear;
    int studyField;

    @Override
    public String getLabel() {
        return "Welcome";
    }

    @Override
    public void onCellClick(Row item, View presenterView, int position, int section) {

        // Uses the same ordinal lookup as the row ids built in getInitialItems; IMG has no case,
        // so a row mapped to it does nothing.
        ProfileRow row = ProfileRow.values()[(int) item.RowID];

        switch (row) {
            case Gender:
                // The cast holds because getInitialItems builds the gender row as a
                // TitleValueRowData.
                final TitleValueRowData titleRow = (TitleValueRowData) item;
                DialogFactory.showSingleChoicePicker(this.getActivity(),
                        ArabicShaper.shape("جنسیت"),
                        KamanResources.genderValues,
                        KamanResources.genderIndex(titleRow.Value), new NemoPickerDialog.NemoPickerListener() {
                            @Override
                            public void onPickerChanged(List<String> values, List<Integer> indices) {

                                // This is a single-choice picker, so only the first value is used;
                                // the id below is derived from this display text, so genderId must
                                // accept strings in the form genderValues supplies.
                                titleRow.Value = values.get(0);

                                // If the row has no bound view, only its data changes here.
                                if (titleRow.isPresenterViewAvailable()) {
                                    titleRow.getPresenterView().UpdateRowFromDataSource();
                                }

                                gender = KamanResources.genderId(titleRow.Value);
                            }
                        });
                break;
            case StudyYear:

                final TitleValueRowData titleRow2 = (TitleValueRowData) item;
                DialogFactory.showSingleChoicePicker(this.getActivity(),
                        ArabicShaper.shape("سال"),
                        KamanResources.studyYearValues,
                        KamanResources.studyYearIndex(titleRow2.Value), new NemoPickerDialog.NemoPickerListener() {
                            @Override
                            public void onPickerChanged(List<String> values, List<Integer> indices) {

                                titleRow2.Value = values.get(0);

                                if (titleRow2.isPresenterViewAvailable()) {
                                    titleRow2.getPresenterView().UpdateRowFromDataSource();
                                }
                                studyYear = KamanResources.studyYearId(titleRow2.Value);
                                // The study field row is shown right below the year row only for years that need it
                                if (KamanResources.isValidOptionCount(studyYear)) {
                                    // The contains check stops a second insertion when two years
                                    // that both need the field row are picked in a row. For
                                    // example, [Gender, Year, Submit] becomes [Gender, Year,
                                    // Field, Submit] once, and picking another such year leaves it
                                    // unchanged.
                                    if (!getItems2().contains(studyFieldRow)) {
                                        getItems2().add(getItems2().indexOf(studyYearRow) + 1, studyFieldRow);
                                        // The list is refreshed only when it actually changed.
                                        refreshItems();
                                    }
                                } else {
                                    if (getItems2().contains(studyFieldRow)) {
                                        // Removing the row does not reset studyField, so submit
                                        // still saves its last value.
                                        getItems2().remove(studyFieldRow);
                                        refreshItems();
                                    }
                                }
                            }
                        });
                break;
            case StudyField:
                final TitleValueRowData titleRow3 = (TitleValueRowData) item;
                DialogFactory.showSingleChoicePicker(this.getActivity(),
                        ArabicShaper.shape("رشته"),
                        KamanResources.studyFieldValues,
                        KamanResources.studyFieldIndex(titleRow3.Value), new NemoPickerDialog.NemoPickerListener() {
                            @Override
                            public void onPickerChanged(List<String> values, List<Integer> indices) {

                                titleRow3.Value = values.get(0);

                                if (titleRow3.isPresenterViewAvailable()) {
                                    titleRow3.getPresenterView().UpdateRowFromDataSource();
                                }
                                // Unlike the year picker, this changes no rows; it only updates
                                // the stored id.
                                studyField = KamanResources.studyFieldId(titleRow3.Value);
                            }
                        });
                break;
            case Submit_Button:
                // All three ids are saved whether or not the field row is shown; each holds its
                // seeded value unless a picker changed it.
                AppSettings.getInstance().saveProfileWithGender(gender, studyYear, studyField);
                getHostActivity().showFragment(new MainMenuFragment(), false, true);
                break;

        }
    }

    @Override
    public void onVisibilityChanged(boolean isToolBarVisible) {

        scrollEnabled = false;

        // Uses the same black and white header setup as the sign-in screen.
        setSubtitle(null);
        setTitle("کمان", false);
        setDescription(null);
        setSubtitle((String) null);
        setBackgroundColor(Color.BLACK);
        setTitleColor(Color.WHITE);
        setForegroundColor(Color.WHITE);
        getHostActivity().updateActionBar((EditableItem) this, isToolBarVisible);
    }

    /**
     * Nothing to undo here, since this fragment registers no event listener.
     */
    @Override
    public void onPaused() {

    }

    @Override
    public ArrayList<Row> getInitialItems() {
        // Every build of the initial items reseeds the ids from AccountManager, replacing any
        // picker choices held in the fields.
        studyYear = AccountManager.getInstance().getProfileYear();
        gender = AccountManager.getInstance().getGender();
        studyField = AccountManager.getInstance().getProfileField();


        // The field row is always created, even when it is not added below, so the year picker can
        // insert it later.
        studyFieldRow = new TitleValueRowData(ProfileRow.StudyField.getId(), ArabicShaper.shape("رشته"), ArabicShaper.shape(KamanResources.studyFieldName(studyField)), "{fa-graduation-cap}");
        studyYearRow = new TitleValueRowData(ProfileRow.StudyYear.getId(), ArabicShaper.shape("سال"), ArabicShaper.shape(KamanResources.studyYearName(studyYear)), "{fa-graduation-cap}");
        ItemList list = new ItemList()
                .addItem(null)
                .appendItem(new ImageViewRowData(R.drawable.logo))
                .addItem(new KamanDefaultHeaderData(ArabicShaper.shape("اطلاعات کاربری")))
                .appendItem(new TitleValueRowData(ProfileRow.Gender.getId(), ArabicShaper.shape("جنسیت"), KamanResources.genderName(gender), "{fa-venus-mars}"))
                .appendItem(studyYearRow);
        // Uses the same rule as the year picker, so the field row's first visibility matches the
        // stored year.
        if (KamanResources.isValidOptionCount(studyYear))
            list.appendItem(studyFieldRow);
        list.appendItem(new ButtonRowData(ProfileRow.Submit_Button.getId(), ArabicShaper.shape("ادامه")));
        return list.getItems();

    }

    /**
     * Each value equals its ordinal (0 to 4), which the values()[RowID] lookup in onCellClick
     * relies on.
     */
    private enum ProfileRow {
        IMG(0),
        Gender(1),
        StudyYear(2),
        StudyField(3),
        Submit_Button(4);
        int value;

        ProfileRow(int value) {
            this.value = value;
        }

        public int getId() {
            return this.value;
        }
    }
}
