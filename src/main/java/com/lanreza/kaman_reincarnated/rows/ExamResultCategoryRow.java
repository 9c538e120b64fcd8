/*
 * Shows one category's result within an exam: the category name, a score percentage over that
 * category's slice of the exam questions, and a background in the category colour. The score
 * tallies right and wrong answers across the slice, and unanswered questions add to neither count.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.models.ModelQuestion;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

public class ExamResultCategoryRow extends KamanLinearRow<ExamResultCategoryRowData> {
    protected TextView mTitleView;
    protected TextView mPercentView;

    public ExamResultCategoryRow(Context context) {
        super(context);
    }

    public ExamResultCategoryRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void GrabChildren() {
        mTitleView = (TextView)findViewById(R.id.nc_exam_result_category_row_title);
        mPercentView = (TextView)findViewById(R.id.nc_exam_result_category_row_percent);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        float answerCount = 0;
        float wrongAnswerCount = 0;

        mTitleView.setText(DataSource.TargetCategory.Category.Name);

        float questionCount = DataSource.TargetCategory.CategoryQuestionsCount;

        // Walks TargetExam.Questions from StartCategoryIndex for CategoryQuestionsCount entries. A
        // LastAnswer of zero or less counts as unanswered.
        for(int i=0;i<questionCount;i++){
            ModelQuestion q = DataSource.TargetExam.Questions[DataSource.TargetCategory.StartCategoryIndex + i];

            if(q.LastAnswer > 0) {
                if (q.LastAnswer == q.Answer)
                    answerCount++;
                else
                    wrongAnswerCount++;
            }
        }

        // Each correct answer scores 3, each wrong answer costs 1
        float sc = (((answerCount * 3f) - wrongAnswerCount) / (questionCount * 3f)) * 100f;

        // Example: 10 questions with 6 right and 2 wrong gives (18 − 2) / 30 × 100 = 53.33, shown
        // as "٪ 53.33". Many wrong answers make the score negative, and a category with zero
        // questions gives 0/0, which is NaN in float arithmetic.
        mPercentView.setText("٪ " + String.format("%.2f",sc));

        KamanResources.setStateBackground(this,DataSource.TargetCategory.Category.Color,-1);
    }
}
