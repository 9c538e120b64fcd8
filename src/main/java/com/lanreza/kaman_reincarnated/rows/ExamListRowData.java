/*
 * Describes one strip of an exam list: the shared Questions array, the start index and count of
 * this row's slice, a colour and a touch listener. In exam mode it also holds a map from question
 * ID to answer. The row itself is marked not clickable; touches arrive per circle through the
 * listener.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelQuestion;

import java.util.HashMap;

public class ExamListRowData extends Row<ExamListRowData> {
    public ModelQuestion Questions[];
    public int RowStartIndex;
    public int RowQuestionCount;
    public int Color;
    public HashMap<Long,Integer> AnswersMap;
    public ExamListRow.ExamListRowListener Listener;
    public boolean ExamMode;

    public ExamListRowData(int id,ModelQuestion questions[], int start,int count,int color,ExamListRow.ExamListRowListener listener) {
        super(id, R.layout.row_exam_list);
        Questions = questions;
        RowStartIndex = start;
        RowQuestionCount = count;
        Color = color;
        Listener = listener;
        ExamMode = false;
        isClickable = false;
    }

    public ExamListRowData(int id,ModelQuestion questions[], int start,int count,int color,ExamListRow.ExamListRowListener listener,HashMap<Long,Integer> answersMap) {
        super(id, R.layout.row_exam_list);
        Questions = questions;
        RowStartIndex = start;
        RowQuestionCount = count;
        Color = color;
        Listener = listener;
        AnswersMap = answersMap;
        // Exam mode is on exactly when a non-null answers map is passed in.
        ExamMode = (AnswersMap != null);

        isClickable = false;
    }

    @Override
    public void ApplyUpdatesFromRowData(ExamListRowData data) {
        Questions = data.Questions;
        RowStartIndex = data.RowStartIndex;
        Color = data.Color;
        Listener = data.Listener;
    }
}
