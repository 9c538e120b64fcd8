/*
 * Fills a results header from an exam's questions, either for the whole exam or for one contiguous
 * category slice. Each SetupView first binds the child text views by id, then counts correct and
 * wrong answers and derives two percentages. SetChildrenValues writes the values and hides the
 * rows that add nothing. The view must already contain the inflated children with these ids before
 * SetupView is called.
 */
package com.lanreza.kaman_reincarnated.rows.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.models.ModelExam;
import com.lanreza.kaman_reincarnated.models.ModelQuestion;

public class ExamResultTitleView extends LinearLayout {

    protected TextView mPercent;
    protected TextView mPercentNoNegative;
    protected TextView mPercentNoNegativeString;
    protected TextView mTotalCount;
    protected TextView mCorrectCount;
    protected TextView mWrongCount;
    protected TextView mNoAnswerCount;

    public ExamResultTitleView(Context context) {
        super(context);
    }

    public ExamResultTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every SetupView overload calls this first, so the fields are bound again on each setup.
     */
    protected void GrabChildren() {
        mPercent = (TextView) findViewById(R.id.nc_exam_result_view_percent_value);
        mPercentNoNegative = (TextView) findViewById(R.id.nc_exam_result_view_percent_nonegative);
        mPercentNoNegativeString = (TextView) findViewById(R.id.nc_exam_result_view_percent_nonegative_string);
        mTotalCount = (TextView) findViewById(R.id.nc_exam_result_view_questions_count);
        mCorrectCount = (TextView) findViewById(R.id.nc_exam_result_view_correct_count);
        mWrongCount = (TextView) findViewById(R.id.nc_exam_result_view_wrong_count);
        mNoAnswerCount = (TextView) findViewById(R.id.nc_exam_result_view_no_answer_count);
        mPercentNoNegativeString.setText(ArabicShaper.shape("بدون احتساب نمره منفی"));
    }

    protected void SetChildrenValues(int total, int correct, int wrong, float correctPercent, float correctPercentWithoutNegative) {
        // The value is formatted to two decimals, with the percent sign placed before the number.
        mPercent.setText(" ٪" + String.format("%.2f", correctPercent));
        // The second percentage is shown only when it differs from the first, which happens only
        // when some answers are wrong. INVISIBLE keeps the rows' space, so the layout does not
        // shift.
        if (correctPercentWithoutNegative != correctPercent) {
            mPercentNoNegative.setText(" ٪" + String.format("%.2f", correctPercentWithoutNegative));
            mPercentNoNegative.setVisibility(View.VISIBLE);
            mPercentNoNegativeString.setVisibility(View.VISIBLE);
        } else {
            mPercentNoNegative.setVisibility(View.INVISIBLE);
            mPercentNoNegativeString.setVisibility(View.INVISIBLE);
        }
        mTotalCount.setText(KamanResources.ofTotalQuestionsText(total));
        mCorrectCount.setText(KamanResources.correctAnswerText(correct));
        mWrongCount.setText(KamanResources.wrongAnswerText(wrong));
        // Questions counted as neither correct nor wrong are shown as unanswered. Example: 20 in
        // total with 12 correct and 5 wrong gives 3 unanswered.
        if (correct + wrong < total) {
            mNoAnswerCount.setText(KamanResources.unansweredText(total - (correct + wrong)));
            mNoAnswerCount.setVisibility(View.VISIBLE);
        } else {
            mNoAnswerCount.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Counts only the slice of questions from StartCategoryIndex up to StartCategoryIndex +
     * CategoryQuestionsCount - 1. The slice must fit inside exam.Questions.
     */
    public void SetupView(ModelExam exam, ModelExam.ExamCategoriesInfo catInfo) {
        GrabChildren();
        float total = catInfo.CategoryQuestionsCount;
        float correct = 0;
        float wrong = 0;
        for (int i = 0; i < total; ++i) {
            ModelQuestion q = exam.Questions[i + catInfo.StartCategoryIndex];
            // A LastAnswer of zero or less counts as unanswered and is excluded from both counts.
            if (q.LastAnswer > 0) {
                if (q.LastAnswer == q.Answer) {
                    ++correct;
                } else {
                    ++wrong;
                }
            }
        }
        // Each wrong answer takes away a third of a correct one. Example: total 10 with 6 correct
        // and 3 wrong gives (18 - 3) / 30 * 100 = 50.00, and 6 / 10 * 100 = 60.00 without the
        // penalty.
        SetChildrenValues((int) total, (int) correct, (int) wrong, (3f * correct - wrong) / (3f * total) * 100f, correct / total * 100f);
    }

    /**
     * Same counting and scoring as the category version, but over every question in the exam.
     */
    public void SetupView(ModelExam exam) {
        GrabChildren();
        float total = exam.Questions.length;
        float correct = 0;
        float wrong = 0;
        for (ModelQuestion q : exam.Questions) {
            if (q.LastAnswer > 0) {
                if (q.LastAnswer == q.Answer) {
                    ++correct;
                } else {
                    ++wrong;
                }
            }
        }
        SetChildrenValues((int) total, (int) correct, (int) wrong, (3f * correct - wrong) / (3f * total) * 100f, correct / total * 100f);
    }
}
