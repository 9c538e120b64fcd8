/*
 * Shows the answer sheet of an exam under a result title view: one row per question, either for
 * the whole exam or for one category's slice. Tapping a row opens QuestionFragment at that
 * question's index in the exam. Tapping a row's badge toggles the question's flag through
 * ExamRepository and redraws the row. With a category set, the title, title color and background
 * come from that category; otherwise a fixed title is used. Fields are set by the opener or
 * restored from SavedStateHolder.
 */
package com.lanreza.kaman_reincarnated.fragments.exam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.core.SavedStateHolder;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.education.ExamRepository;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelExam;
import com.lanreza.kaman_reincarnated.models.ModelQuestion;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;
import com.lanreza.kaman_reincarnated.rows.ExamResultQuestionRow;
import com.lanreza.kaman_reincarnated.rows.ExamResultQuestionRowData;
import com.lanreza.kaman_reincarnated.rows.custom_views.ExamResultTitleView;

import java.util.ArrayList;

public class ExamResultFragment extends BaseToolboxFragment implements Labeled, ExamResultQuestionRow.ExamResultQuestionRowListener {


    public ModelStudyMap studyMap;
    public ModelExam exam;
    /**
     * Null means every question of the exam; otherwise only its slice is listed.
     */
    public ModelExam.ExamCategoriesInfo category;

    @Override
    public String getLabel() {
        return "ExamResult";
    }

    @Override
    public void onVisibilityChanged(boolean selected)
    {
        scrollEnabled = false;

        if(category == null)
            setTitle(ArabicShaper.shape("پاسخنامه"), false);
        else {
            // The category title is used as is, without the ArabicShaper step applied to the fixed
            // title.
            setTitle(category.Category.title, false);
            setTitleColor(-1);
            setBackgroundColor(category.Category.color);
        }

        setForegroundColor(-1);
        getHostActivity().updateActionBar((EditableItem) this, selected);

        // Runs on each visibility change but inflates the header view only once.
        setupTitle();


    }
    @Override
    public void onPaused() {

    }

    @Override
    public void onSaveState(Bundle outState)
    {
        // Saved as study map, exam, category, matching indexes 0 to 2 read back in onRestoreState.
        SavedStateHolder.getInstance().saveTag("ExamResultFragment").addObject(studyMap).addObject(exam).addObject(category);
    }

    @Override
    public void onRestoreState(Bundle outState)
    {
        if(SavedStateHolder.getInstance().restoreTag("ExamResultFragment")) {
            Object[] arr = SavedStateHolder.getInstance().restoreObjects("ExamResultFragment");
            studyMap = (ModelStudyMap) arr[0];
            exam = (ModelExam) arr[1];
            category = (ModelExam.ExamCategoriesInfo) arr[2];
        }
    }

    @Override
    public ArrayList<Row> getInitialItems() {
        ItemList rowItems = new ItemList();

        if(category == null) {
            for (ModelQuestion question : exam.Questions) {
                // The question ID becomes the row ID, and this fragment receives the badge
                // touches.
                rowItems.appendItem(new ExamResultQuestionRowData(question.ID, question, this));
            }
        }
        else
        {
            // Reads a contiguous slice: with StartCategoryIndex 10 and CategoryQuestionsCount 4 it
            // lists Questions[10] through Questions[13].
            for (int i = 0; i < category.CategoryQuestionsCount; i++) {
                ModelQuestion question = exam.Questions[category.StartCategoryIndex + i];
                rowItems.appendItem(new ExamResultQuestionRowData(question.ID, question, this));
            }
        }



        return rowItems.getItems();
    }

    @Override
    public void onCellClick(Row r, View v, int col, int row) {

        // Touches that carry no row are ignored.
        if(r == null)
            return;

        ModelQuestion question = ((ExamResultQuestionRowData)r).Question;

        QuestionFragment fragment = new QuestionFragment();
        // The index is looked up in the whole exam, so a row from a category slice still opens the
        // right question.
        fragment.resumeIndex = exam.getQuestionIndex(question);
        fragment.exam = exam;
        fragment.studyMap = studyMap;
        getHostActivity().showFragment(fragment, 0, true);

    }



    protected ExamResultTitleView titleView;

    protected void setupTitle() {
        // SetupView runs only when the view is first inflated, with the category form chosen when
        // a category is set.
        if (titleView == null && exam != null) {
            LayoutInflater inflater = this.getLayoutInflater(null);
            titleView = (ExamResultTitleView) inflater.inflate(R.layout.view_exam_result_title, getHeader(), false);

            if(category == null)
                titleView.SetupView(exam);
            else
                titleView.SetupView(exam, category);

            getHeader().addView(titleView);
        }
    }

    @Override
    public void onQuestionBadgeTouched(ExamResultQuestionRow listRow, ExamResultQuestionRowData row) {

        // Toggles the flag: any badge above 0 becomes 0, while 0 or below becomes 1, so a badge of
        // 2 is cleared to 0.
        if(row.Question.Badge > 0)
            ExamRepository.getInstance().setQuestionBadge(row.Question, 0);
        else
            ExamRepository.getInstance().setQuestionBadge(row.Question, 1);

        // Redraws only the touched row so its badge reflects the new value.
        listRow.UpdateRowFromDataSource();
    }
}
