/*
 * Draws one question's marker in an exam overview as a numbered text view inside a circle. The
 * circle has an open ring, an optional filled disc and an optional bookmark glyph.
 * PrepareForQuestion must run before the first draw, because it creates the paints and sets
 * Question, which onDraw reads. Touch handling fills the disc only while a finger is down, and a
 * click sends the view and its question to the listener.
 */
package com.lanreza.kaman_reincarnated.rows.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.Application;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.models.ModelQuestion;

public class ExamItemDetails extends AppCompatTextView {

    public interface ExamItemDetailsListener {
        void onItemTouched(ExamItemDetails item, ModelQuestion question);
    }

    public ExamItemDetailsListener Listener;

    protected static final int CircleStrokeDP = 4;
    /**
     * Computed once when the class loads, through the AppSettings singleton, so every instance
     * shares the same pixel stroke and badge text size.
     */
    protected static float CircleStroke = AppSettings.getInstance().dpToPx(CircleStrokeDP);
    protected static final int TextSizeDP = 18;
    protected static float TextSize = AppSettings.getInstance().dpToPx(TextSizeDP);
    protected Paint mCirclePaint;
    protected Paint mBadgePaint;
    protected Paint mBackgroundCircle;
    /**
     * Lazily built from the canvas size on the first draw. PrepareForQuestion resets it to null,
     * so it is computed again on the next draw.
     */
    protected RectF CirclesRect;
    protected char[] mChars;

    public ModelQuestion Question;


    protected boolean isTouchDown;
    protected boolean ShowBackgroundAsAnswered;

    public ExamItemDetails(Context context) {
        super(context);
    }

    public ExamItemDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * When questionAnswered is false, the ring and the disc both use answerColor and the text is
     * black. When it is true, the ring uses noAnswerColor and the disc is always drawn, in dark
     * gray with white text in night mode or white with black text otherwise.
     */
    public void PrepareForQuestion(ModelQuestion question, boolean questionAnswered, boolean nightMode) {
        Question = question;
        // Gives the question a reference to this view.
        Question.SetPaintView(this);

        mCirclePaint = new Paint();
        if (!questionAnswered) {
            mCirclePaint.setColor(KamanResources.answerColor(Question));
        } else {
            mCirclePaint.setColor(KamanResources.noAnswerColor);
        }
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(CircleStroke);

        mBackgroundCircle = new Paint();
        if (!questionAnswered) {
            ShowBackgroundAsAnswered = false;
            mBackgroundCircle.setColor(KamanResources.answerColor(Question));
        } else {
            // This flag is set here and cleared above for unanswered questions.
            ShowBackgroundAsAnswered = true;
            if (nightMode) {
                mBackgroundCircle.setColor(Color.DKGRAY);
                setTextColor(Color.WHITE);
            } else {
                mBackgroundCircle.setColor(Color.WHITE);
                setTextColor(Color.BLACK);
            }
        }
        mBackgroundCircle.setAntiAlias(true);
        mBackgroundCircle.setStyle(Paint.Style.FILL);

        mBadgePaint = new Paint();
        mBadgePaint.setColor(Color.YELLOW);
        mBadgePaint.setAntiAlias(true);
        mBadgePaint.setStyle(Paint.Style.FILL);
        mBadgePaint.setShadowLayer(2f, 0, 2f, Color.BLACK);
        mBadgePaint.setTextAlign(Paint.Align.CENTER);
        mBadgePaint.setTypeface(Application.iconFont.getTypeface(getContext()));
        mBadgePaint.setTextSize(TextSize);
        mChars = new char[1];
        // The single bookmark character is kept in an array because drawText(char[], ...) is used
        // in onDraw.
        mChars[0] = FontAwesomeIcons.fa_bookmark.character();

        setGravity(Gravity.CENTER);
        setText("" + question.getOrder());
        if (!questionAnswered) {
            setTextColor(Color.BLACK);
        }
        // The dimension resource is already in pixels, so it is set as COMPLEX_UNIT_PX to avoid
        // scaling it twice.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_exam_counter_numbers));
        CirclesRect = null;
        isTouchDown = false;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Listener != null) {
                    Listener.onItemTouched(ExamItemDetails.this, Question);
                }
            }
        });
        invalidate();
    }

    public void PrepareForQuestion(ModelQuestion question) {
        PrepareForQuestion(question, false, false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        if (CirclesRect == null) {
            // The rect is inset by the stroke width on each side so the thick ring is not clipped
            // at the view's edges.
            CirclesRect = new RectF(CircleStroke, CircleStroke, w - CircleStroke, h - CircleStroke);
        }
        // The disc is drawn while the view is pressed or when the question was prepared as
        // answered.
        if (isTouchDown || ShowBackgroundAsAnswered) {
            canvas.drawArc(CirclesRect, 0, 360, false, mBackgroundCircle);
        }
        // Android angles run clockwise from 3 o'clock. A start of -225 (the same as 135) with a
        // 270 sweep ends at 45, which leaves a 90-degree gap at the bottom where the badge is
        // drawn.
        canvas.drawArc(CirclesRect, -225, 270, false, mCirclePaint);
        if (Question.Badge > 0) {
            // The glyph is centered horizontally, and its baseline sits on the rect's bottom edge,
            // inside the ring's bottom gap.
            canvas.drawText(mChars, 0, 1, CirclesRect.centerX(), CirclesRect.bottom, mBadgePaint);
        }
        // The circles are drawn first so the text view's own number is painted on top of them.
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN sets the pressed state. Any other action, including MOVE, UP and
        // CANCEL, clears it, so the fill disappears on the first move.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isTouchDown = true;
        } else {
            isTouchDown = false;
        }
        invalidate();
        // Passing the event to super keeps the normal click detection, so the OnClickListener
        // still fires. Returning true keeps this view receiving the rest of the gesture.
        super.onTouchEvent(event);
        return true;
    }
}
