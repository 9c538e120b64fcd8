/*
 * Lists an exam's questions as a picker in rows of pageSize cells, with a header row per category
 * when there is more than one category. It reports the touched question to listener and then
 * dismisses itself. Callers set exam, and may set pageSize, questionIndexById and listener, before
 * items load. questionIndexById is handed unchanged to every row.
 */
package com.lanreza.kaman_reincarnated.fragments.exam;

import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.RecyclerFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelExam;
import com.lanreza.kaman_reincarnated.models.ModelQuestion;
import com.lanreza.kaman_reincarnated.rows.ExamHeaderRowData;
import com.lanreza.kaman_reincarnated.rows.ExamListRow;
import com.lanreza.kaman_reincarnated.rows.ExamListRowData;
import com.lanreza.kaman_reincarnated.rows.custom_views.ExamItemDetails;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

public class ExamQuestionsFragment extends RecyclerFragment implements Labeled, ExamListRow.ExamListRowListener {

    @Override
    public String getLabel() {
        return "ExamQuestionsList";
    }

    /**
     * Cells per row; a change takes effect only when loadItems next runs.
     */
    public int pageSize = 6;

    public ModelExam exam;
    public HashMap<Long, Integer> questionIndexById;

    public QuestionSelectListener listener;

    public interface QuestionSelectListener
    {
        void onQuestionSelected(ModelQuestion question);
    }

    @Override
    public ArrayList<Row> loadItems()
    {
        ModelExam exam = this.exam;
        ItemList rowItems = new ItemList();
        if (exam.CategoriesInfo.size() > 1) {
            for (ModelExam.ExamCategoriesInfo examCategoryInfo : exam.CategoriesInfo) {

                rowItems.addItem(new ExamHeaderRowData(0, examCategoryInfo.Category));

                // With 14 questions and pageSize 6: ceil(14 / 6) = 3 rows at offsets +0, +6 and
                // +12 from StartCategoryIndex, and the last row holds 14 - 12 = 2 cells.
                int rowsCount = (int) Math.ceil(examCategoryInfo.CategoryQuestionsCount / (double)pageSize);
                for (int i = 0; i < rowsCount; i++) {
                    rowItems.appendItem(new ExamListRowData(0, exam.Questions, examCategoryInfo.StartCategoryIndex + pageSize * i, i == rowsCount - 1 ? examCategoryInfo.CategoryQuestionsCount - pageSize * i : pageSize, examCategoryInfo.Category.color, this, questionIndexById));
                }
            }
        } else {

            // This branch adds no header rows and counts rows over the whole Questions array.
            int rowsCount = (int) Math.ceil(exam.Questions.length / (double) pageSize);
            // This branch reads the first category, or falls back to gray when the exam has no categories.
            int color = exam.CategoriesInfo.size() > 0 ? exam.CategoriesInfo.get(0).Category.color : Color.GRAY;
            for (int i = 0; i < rowsCount; i++) {
                rowItems.appendItem(new ExamListRowData(0, exam.Questions, pageSize * i, i == rowsCount - 1 ? exam.Questions.length - pageSize * i : pageSize, color, this, questionIndexById));
            }
        }

        return rowItems.getItems();

    }

    @Override
    public void onQuestionTouched(ExamListRow listRow, ExamItemDetails detailsView, ModelQuestion question) {

        // The listener is optional; dismiss runs either way, so a touch always closes the picker.
        if(listener != null)
            listener.onQuestionSelected(question);

        dismiss();
    }

}
