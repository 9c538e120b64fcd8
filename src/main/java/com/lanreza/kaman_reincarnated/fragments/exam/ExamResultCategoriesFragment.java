/*
 * Shows an exam's results split by category, with one row for each entry in exam.CategoriesInfo,
 * keyed by the category id. Tapping a row opens ExamResultFragment narrowed to that row's
 * category. ExamListFragment opens this screen when the exam does not have exactly one category.
 * exam and studyMap are set by the opener or come back from SavedStateHolder, and getInitialItems
 * reads exam without a null check.
 */
package com.lanreza.kaman_reincarnated.fragments.exam;

import android.os.Bundle;
import android.view.View;

import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.core.SavedStateHolder;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelExam;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;
import com.lanreza.kaman_reincarnated.rows.ExamResultCategoryRowData;

import java.util.ArrayList;

public class ExamResultCategoriesFragment extends BaseToolboxFragment implements Labeled {

    public ModelStudyMap studyMap;
    public ModelExam exam;

    @Override
    public void onViewDestroyed() {
    }
    @Override
    public String getLabel() {
        return "ExamResultCategories";
    }

    @Override
    public void onVisibilityChanged(boolean selected)
    {
        scrollEnabled = false;
        // The title is a fixed shaped string rather than the exam or study map title.
        setTitle(ArabicShaper.shape("پاسخنامه"), false);

        setForegroundColor(-1);
        getHostActivity().updateActionBar((EditableItem) this, selected);
    }
    @Override
    public void onPaused() {

    }

    @Override
    public void onSaveState(Bundle outState)
    {
        // Saved as study map then exam, matching indexes 0 and 1 read back in onRestoreState.
        SavedStateHolder.getInstance().saveTag("ExamResultCategoriesFragment").addObject(studyMap).addObject(exam);
    }

    @Override
    public void onRestoreState(Bundle outState)
    {
        if(SavedStateHolder.getInstance().restoreTag("ExamResultCategoriesFragment")) {
            Object[] arr = SavedStateHolder.getInstance().restoreObjects("ExamResultCategoriesFragment");
            studyMap = (ModelStudyMap) arr[0];
            exam = (ModelExam) arr[1];
        }
    }
    @Override
    public ArrayList<Row> getInitialItems() {

        ItemList rowItems = new ItemList();

        for (ModelExam.ExamCategoriesInfo examCategoryInfo : exam.CategoriesInfo) {

            // The category id becomes the row ID, and each row gets the whole exam plus its own
            // category info.
            rowItems.appendItem(new ExamResultCategoryRowData(examCategoryInfo.Category.id, exam, examCategoryInfo));
        }

        return rowItems.getItems();
    }

    @Override
    public void onCellClick(Row r, View v, int col, int row) {
        //go to exam result fragment

        ExamResultCategoryRowData rowData = (ExamResultCategoryRowData) r;

        ExamResultFragment fragment = new ExamResultFragment();
        fragment.exam = exam;
        fragment.studyMap = studyMap;
        // Passing the category makes the result fragment list only that category's slice and take
        // its title and color.
        fragment.category = rowData.TargetCategory;
        getHostActivity().showFragment(fragment);

    }


}
