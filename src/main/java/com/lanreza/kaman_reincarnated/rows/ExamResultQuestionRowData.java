/*
 * Wraps one question and the bookmark listener for an ExamResultQuestionRow, using the question's
 * ID as the row id and the row_exam_result_question layout. ApplyUpdatesFromRowData is empty, so
 * an update keeps the Question and Listener first given.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelQuestion;

public class ExamResultQuestionRowData extends Row<ExamResultQuestionRowData> {
    public ModelQuestion Question;
    public ExamResultQuestionRow.ExamResultQuestionRowListener Listener;

    public ExamResultQuestionRowData(long questionID,ModelQuestion question,ExamResultQuestionRow.ExamResultQuestionRowListener listener) {
        super(questionID, R.layout.row_exam_result_question);
        Question = question;
        Listener = listener;
    }

    @Override
    public void ApplyUpdatesFromRowData(ExamResultQuestionRowData data) {

    }
}
