/*
 * Sets up an exam's intro header: question count, duration, a start button and an optional results
 * button. Its labels and visibility depend on the exam's type and view counter. SetupView must be
 * called after the layout with these child ids has been inflated, because it binds the children
 * itself. Button presses are reported to the listener passed in.
 */
package com.lanreza.kaman_reincarnated.rows.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.events.ExerciseType;
import com.lanreza.kaman_reincarnated.models.ModelExam;

public class ExamTitleView extends LinearLayout {

    public interface ExamTitleViewListener {
        void onStartExam();
        void onShowResults();
    }

    protected Button mStartExam;
    protected Button mShowResult;
    protected TextView mTimeAvailable;
    protected TextView mQuestionCount;
    protected TextView mTimeAvailableString;
    protected TextView mQuestionCountString;

    public ExamTitleView(Context context) {
        super(context);
    }

    public ExamTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The results button starts hidden and is shown only for the Azmayeshi type once ViewCounter
     * is above zero. The time row is shown only for that type.
     */
    public void SetupView(final ModelExam exam, final ExamTitleViewListener listener) {
        mStartExam = (Button) findViewById(R.id.nc_exam_view_start);
        mShowResult = (Button) findViewById(R.id.nc_exam_view_result);
        mTimeAvailable = (TextView) findViewById(R.id.nc_exam_view_total_time);
        mQuestionCount = (TextView) findViewById(R.id.nc_exam_view_total_count);
        mTimeAvailableString = (TextView) findViewById(R.id.nc_exam_view_total_time_string);
        mQuestionCountString = (TextView) findViewById(R.id.nc_exam_view_total_count_string);
        mQuestionCountString.setText(ArabicShaper.shape("سوال"));
        mTimeAvailableString.setText(ArabicShaper.shape("دقیقه زمان"));
        mQuestionCount.setText("" + exam.Questions.length);
        mTimeAvailable.setText("" + exam.Duration);
        // INVISIBLE, rather than GONE, keeps the button's space reserved so the header layout
        // stays the same in both cases.
        mShowResult.setVisibility(INVISIBLE);
        if (exam.Type == ExerciseType.Azmayeshi.getValue()) {
            if (exam.ViewCounter > 0) {
                mStartExam.setText(ArabicShaper.shape("شروع دوباره آزمون"));
                mShowResult.setText(ArabicShaper.shape("پاسخنامه"));
                mShowResult.setVisibility(VISIBLE);
            } else {
                mStartExam.setText(ArabicShaper.shape("شروع آزمون"));
            }
            mTimeAvailable.setVisibility(VISIBLE);
            mTimeAvailableString.setVisibility(VISIBLE);
        } else {
            mStartExam.setText(ArabicShaper.shape("شروع تمرین"));
            mTimeAvailable.setVisibility(INVISIBLE);
            mTimeAvailableString.setVisibility(INVISIBLE);
        }
        mStartExam.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener fires on every ACTION_UP the button receives, including when the
                // finger is released away from it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onStartExam();
                    }
                }
                // Returning false lets the button go on with its own touch handling, such as the
                // pressed state and click processing.
                return false;
            }
        });
        mShowResult.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onShowResults();
                    }
                }
                return false;
            }
        });
    }
}
