/*
 * Pairs an exam with one of its category summaries for an ExamResultCategoryRow, using the
 * row_exam_result_category layout. The row reads the category's question slice out of this exam's
 * Questions, so both references must describe the same exam; an update replaces both.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelExam;

public class ExamResultCategoryRowData extends Row<ExamResultCategoryRowData> {
    public ModelExam.ExamCategoriesInfo TargetCategory;
    public ModelExam TargetExam;

    public ExamResultCategoryRowData(int id ,ModelExam exam,ModelExam.ExamCategoriesInfo category) {
        super(id, R.layout.row_exam_result_category);
        TargetExam = exam;
        TargetCategory = category;
    }

    @Override
    public void ApplyUpdatesFromRowData(ExamResultCategoryRowData data) {
        TargetExam = data.TargetExam;
        TargetCategory = data.TargetCategory;
    }
}
