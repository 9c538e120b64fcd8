/*
 * Lays out one horizontal strip of exam question circles. Each update discards all child views and
 * builds one ExamItemDetails for each question in its slice, from RowStartIndex for
 * RowQuestionCount entries of the shared Questions array. onMeasure fixes every circle to a square
 * of diameter 2 × ItemCircleRadius, and onLayout centres the strip across the row. A touch on a
 * circle comes back through onItemTouched and is forwarded to the data's listener. Measure and
 * layout read mDetails, so an update must run before either pass.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;

import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.models.ModelQuestion;
import com.lanreza.kaman_reincarnated.rows.custom_views.ExamItemDetails;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanViewGroupRow;

public class ExamListRow extends KamanViewGroupRow<ExamListRowData> implements ExamItemDetails.ExamItemDetailsListener {
    protected ExamItemDetails[] mDetails;

    public interface ExamListRowListener {
        void onQuestionTouched(ExamListRow row,ExamItemDetails details,ModelQuestion question);
    }

    public static final int ItemCircleRadiusDP = 26;
    public static final int ItemMarginDP = 15;

    /**
     * These pixel sizes are converted from dp once, when the class loads, through AppSettings.
     */
    public static int ItemCircleRadius = (int)AppSettings.getInstance().dpToPx(ItemCircleRadiusDP);
    public static int ItemMargin = (int)AppSettings.getInstance().dpToPx(ItemMarginDP);

    public ExamListRow(Context context) {
        super(context);
    }

    public ExamListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExamListRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        mDetails = new ExamItemDetails[DataSource.RowQuestionCount];

        removeAllViews();

        for(int i=0;i< mDetails.length;i++){
            mDetails[i] = new ExamItemDetails(getContext());

            // Outside exam mode the single-argument prepare is used. In exam mode the call also
            // passes true and whether the question's ID is a key in AnswersMap.
            if(!DataSource.ExamMode)
                mDetails[i].PrepareForQuestion(DataSource.Questions[DataSource.RowStartIndex + i]);
            else {
                ModelQuestion question = DataSource.Questions[DataSource.RowStartIndex + i];
                mDetails[i].PrepareForQuestion(question,true,DataSource.AnswersMap.containsKey(question.ID));
            }
            mDetails[i].Listener = this;
            addView(mDetails[i]);
        }

        requestLayout();
    }

    @Override
    public void GrabChildren() {

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int ww = MeasureSpec.getSize(widthMeasureSpec);

        for (ExamItemDetails detail : mDetails)
            detail.measure(MeasureSpec.makeMeasureSpec(ItemCircleRadius*2,MeasureSpec.EXACTLY)
                    ,MeasureSpec.makeMeasureSpec(ItemCircleRadius*2, MeasureSpec.EXACTLY));

        // The height is one circle diameter plus ItemMargin above and below; the width is the size
        // offered by the parent.
        setMeasuredDimension(ww,ItemCircleRadius*2 + ItemMargin * 2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int banx = getPaddingLeft();
        int bany = getPaddingTop();
        int fs = r - l - getPaddingRight();
        int fss = b - t - getPaddingBottom();
        int w = (fs - banx);

        for(int i=0;i < mDetails.length;i++){

            // With n circles of radius R, circle i's left edge is at w/2 + (2i − n)·R. For
            // example, n=3, R=10, w=200 gives left edges at 70, 90 and 110, so the strip spans
            // 70..130 around the centre at 100.
            float anchor = w * 0.5f + (i * 2 - mDetails.length) * ItemCircleRadius;

            // Each circle's top and bottom are inset by ItemMargin from the padded edges.
            mDetails[i].layout((int)anchor,bany + ItemMargin,(int)(anchor + ItemCircleRadius*2),fss - ItemMargin);
        }
    }

    @Override
    public void onItemTouched(ExamItemDetails details, ModelQuestion question) {
        // Touches are dropped when no listener is set; otherwise the click sound plays before the
        // listener runs.
        if(DataSource.Listener != null){
            playSoundEffect(0);
            DataSource.Listener.onQuestionTouched(this,details,question);
        }

    }
}
