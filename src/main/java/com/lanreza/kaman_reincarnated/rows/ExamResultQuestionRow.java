/*
 * Shows one exam question in a results list. It displays the question's number text, a side stripe
 * and title colour taken from the question's answer colour, and a bookmark button whose filled or
 * outlined icon follows the question's Badge. A bookmark click hands the row and its data to the
 * data's listener, then flips the icon based on the Badge value read before that call. The row
 * never writes Badge itself; the next update redraws the icon from whatever Badge holds by then.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconButton;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

public class ExamResultQuestionRow extends KamanLinearRow<ExamResultQuestionRowData> {
    public interface ExamResultQuestionRowListener {
        void onQuestionBadgeTouched(ExamResultQuestionRow row,ExamResultQuestionRowData data);
    }

    protected TextView mTitleView;
    protected View mSideColor;
    protected IconButton mBookMark;

    public ExamResultQuestionRow(Context context) {
        super(context);
    }

    public ExamResultQuestionRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void GrabChildren() {
        mTitleView = (TextView)findViewById(R.id.nc_exam_result_row_title);
        mSideColor = findViewById(R.id.nc_exam_result_row_side_color);
        mBookMark = (IconButton)findViewById(R.id.nc_exam_result_row_bookmark);

        // Both branches call the listener the same way, so a null Listener throws on any click. A
        // non-zero Badge switches the icon to outline, and zero switches it to filled.
        mBookMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(DataSource.Question.Badge != 0) {
                    DataSource.Listener.onQuestionBadgeTouched(ExamResultQuestionRow.this, DataSource);
                    mBookMark.setSelected(false);
                    mBookMark.setText("{fa-bookmark-o}");
                }
                else{
                    DataSource.Listener.onQuestionBadgeTouched(ExamResultQuestionRow.this, DataSource);
                    mBookMark.setSelected(true);
                    mBookMark.setText("{fa-bookmark}");
                }
            }
        });
    }

    @Override
    public void _UpdateRowFromDataSource() {
        // -1 is opaque white as an ARGB int.
        mBookMark.setTextColor(KamanResources.createColorStateList(-1, KamanResources.answerColor(DataSource.Question)));

        // View.setBackground exists only from API 16 (Jelly Bean); older versions fall back to
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            mBookMark.setBackground(KamanResources.createCircleDrawable(KamanResources.answerColor(DataSource.Question),-1));
        }
        else
            mBookMark.setBackgroundDrawable(KamanResources.createCircleDrawable(KamanResources.answerColor(DataSource.Question),-1));

        if(DataSource.Question.Badge != 0) {
            mBookMark.setText("{fa-bookmark}");
            mBookMark.setSelected(true);
        }
        else {
            mBookMark.setSelected(false);
            mBookMark.setText("{fa-bookmark-o}");
        }

        int color = KamanResources.answerColor(DataSource.Question);

        mTitleView.setText(KamanResources.questionNumberText(DataSource.Question));
        // The title text is white while pressed and the answer colour otherwise; the negated
        // attribute matches the not-pressed state.
        mTitleView.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed},new int[]{-android.R.attr.state_pressed}},
                new int[]{-1,color}
        ));

        mSideColor.setBackgroundColor(color);

        KamanResources.setStateBackground(this,-1,KamanResources.answerColor(DataSource.Question));
    }
}
