/*
 * Draws a pill-shaped on/off switch with a sliding knob, or a spinning arc while in the Loading
 * state. setSwitchStatus sets the state and then either runs a repeating animator that feeds
 * setLoadingFlow, or snaps the knob position mSwitchFlow to -1 or +1. onDraw turns that position
 * into the knob's offset inside the track. A click goes to the optional listener first and toggles
 * the state only if the listener does not consume it.
 */
package com.lanreza.kaman_reincarnated.rows.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;
import com.lanreza.kaman_reincarnated.core.AppSettings;

public class NemoSwitch extends View implements View.OnClickListener {

    public enum NemoSwitchStatus{
        Off,
        On,
        Loading
    }

    public interface NemoSwitchListener {
        /**
         * Returning true stops the switch from toggling itself; false lets onClick flip the state.
         */
        public boolean onSwitchClicked(NemoSwitch owner);
    }

    protected int mWidth;
    protected int mHeight;

    public static final int SwitchStrokeWidthDP = 2;
    protected static float mFillParentPercent = 0.6f;
    /**
     * Knob positions in units of the half-travel distance from onDraw: -1 is the left end of the
     * track and +1 the right end.
     */
    protected static float mDisplaceOn = 1.0f;
    protected static float mDisplaceOff = -1.0f;
    /**
     * Computed once when the class loads, so AppSettings has to be ready by then.
     */
    protected static int mStrokeWidth = (int)AppSettings.getInstance().dpToPx(SwitchStrokeWidthDP);

    protected NemoSwitchStatus mStatus;
    protected float mSwitchFlow;
    protected RectF mSwitchRect;
    protected Paint mSwitchPaint;
    protected Paint mSwitchBorderPaint;
    protected RectF mSwitchCircleRect;
    protected RectF mSwitchCircleRectTemp;
    protected int mSwitchColorOff = Color.LTGRAY;
    protected int mSwitchColorOn = 0xFF0761EE;
    protected int mSwitchColorLoading = Color.LTGRAY;
    protected ObjectAnimator mLoadingAnimator;
    protected float mLoadingFlow;
    protected RectF mLoadingRect;

    protected NemoSwitchListener mListener;

    public NemoSwitch(Context context) {
        super(context);
        init();
    }

    public NemoSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NemoSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        mSwitchPaint = new Paint();
        mSwitchPaint.setColor(mSwitchColorOff);
        mSwitchPaint.setStyle(Paint.Style.FILL);
        mSwitchPaint.setStrokeWidth(mStrokeWidth);
        mSwitchPaint.setAntiAlias(true);

        mSwitchBorderPaint = new Paint();
        mSwitchBorderPaint.setColor(mSwitchColorOff);
        mSwitchBorderPaint.setStyle(Paint.Style.STROKE);
        mSwitchBorderPaint.setStrokeWidth(mStrokeWidth);
        mSwitchBorderPaint.setAntiAlias(true);

        mStatus = NemoSwitchStatus.Off;
        mSwitchFlow = mDisplaceOff;
        this.setOnClickListener(this);
    }

    public void setSwitchListener(NemoSwitchListener listener) {
        mListener = listener;
    }

    public void setSwitchStatus(NemoSwitchStatus status) {
        mStatus = status;
        if (mStatus == NemoSwitchStatus.Loading) {

            if (mLoadingAnimator == null) {
                // The property name LoadingFlow makes the animator call setLoadingFlow each frame.
                // An existing animator is cancelled and started again so the spin restarts.
                mLoadingAnimator = ObjectAnimator.ofFloat(this, "LoadingFlow", new float[]{0f, 1f});
            }
            else {
                mLoadingAnimator.cancel();
            }

            // One turn lasts 800 ms and repeats until the state leaves Loading or the view is
            // detached.
            mLoadingAnimator.setRepeatCount(-1);
            mLoadingAnimator.setDuration(800L);
            mLoadingAnimator.start();
        }
        else {
            // Leaving Loading discards the animator, and the knob jumps to its end position
            // without sliding.
            if (mLoadingAnimator != null) {
                mLoadingAnimator.cancel();
                mLoadingAnimator = null;
            }

            if (mStatus == NemoSwitchStatus.Off) {
                mSwitchFlow = mDisplaceOff;
            }
            else {
                mSwitchFlow = mDisplaceOn;
            }
        }
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the cached rects makes the next onDraw rebuild them for the new size.
        mSwitchRect = null;
        mSwitchCircleRect = null;
        mSwitchCircleRectTemp = null;
        mLoadingRect = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mStatus == NemoSwitchStatus.Loading && mLoadingAnimator != null && !mLoadingAnimator.isRunning()) {
            mLoadingAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled but kept, so onAttachedToWindow can start it again.
        if (mLoadingAnimator != null) {
            mLoadingAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The draw geometry follows the canvas size. The track, knob and spinner rects are built
        // on the first draw after a size change and are reused after that.
        mWidth = canvas.getWidth();
        mHeight = canvas.getHeight();

        if (mStatus == NemoSwitchStatus.Loading) {
            float fillH = mHeight * mFillParentPercent;
            if (mLoadingRect == null) {
                // A square with sides of 0.6 × height, centred in the view; the view's width does
                // not affect it.
                mLoadingRect = new RectF(mWidth / 2.0f - fillH / 2.0f, mHeight / 2.0f - fillH / 2.0f, mWidth / 2.0f + fillH / 2.0f, mHeight / 2.0f + fillH / 2.0f);
            }

            mSwitchBorderPaint.setColor(mSwitchColorOff);
            float progressAngle = 360.0f * mLoadingFlow;
            // The 320 degree arc leaves a 40 degree gap, and its start angle turns with
            // mLoadingFlow.
            canvas.drawArc(mLoadingRect, progressAngle, 320.0f, false, mSwitchBorderPaint);
        }
        else {
            if (mSwitchRect == null) {
                float toFill = (1.0f - mFillParentPercent)/2.0f;
                // For a 200×50 view, toFill is 0.2, which gives a track from (40,10) to (160,40).
                mSwitchRect = new RectF(mWidth * toFill, mHeight * toFill, mWidth - mWidth * toFill, mHeight - mHeight * toFill);
            }

            if (mSwitchCircleRect == null) {
                float fillH = mHeight * mFillParentPercent;
                // The knob is a quarter of the track width but never narrower than its height. For
                // 200×50, fillH is 30 and fillW is max(30,30) = 30, so the knob spans (85,10) to
                // (115,40).
                float fillW = mWidth * mFillParentPercent * 0.25f;
                fillW = Math.max(fillW, fillH);
                mSwitchCircleRect = new RectF(mWidth / 2.0f - fillW / 2.0f, mHeight / 2.0f - fillH / 2.0f, mWidth / 2.0f + fillW / 2.0f, mHeight / 2.0f + fillH / 2.0f);
                mSwitchCircleRectTemp = new RectF(mSwitchCircleRect);
            }
            // Half the track width minus half the knob width, 60 − 15 = 45 in the example, so Off
            // puts the knob at 40–70 and On at 130–160, flush with the track ends.
            float totalDisplacement = mWidth * mFillParentPercent / 2.0f - mSwitchCircleRect.width() / 2.0f;
            float fillH = mHeight * mFillParentPercent / 2.0f;

            if (mStatus == NemoSwitchStatus.On) {
                mSwitchPaint.setColor(mSwitchColorOn);
                mSwitchBorderPaint.setColor(mSwitchColorOn);
            }
            else {
                mSwitchPaint.setColor(mSwitchColorOff);
                mSwitchBorderPaint.setColor(mSwitchColorOff);
            }

            mSwitchCircleRectTemp.left = mSwitchCircleRect.left + mSwitchFlow * totalDisplacement;
            mSwitchCircleRectTemp.right = mSwitchCircleRect.right + mSwitchFlow * totalDisplacement;

            // The knob is filled first and the track outline is stroked over it.
            canvas.drawRoundRect(mSwitchCircleRectTemp, fillH, fillH, mSwitchPaint);
            canvas.drawRoundRect(mSwitchRect, fillH, fillH, mSwitchBorderPaint);
        }
    }

    @Override
    public void onClick(View v) {
        // Anything other than On, including Loading, becomes On.
        if (mListener == null || mListener.onSwitchClicked(this) == false) {
            setSwitchStatus(mStatus == NemoSwitchStatus.On ? NemoSwitchStatus.Off : NemoSwitchStatus.On);
        }
    }

    /**
     * The animator finds this setter through the property name LoadingFlow.
     */
    public void setLoadingFlow(float flow) {
        mLoadingFlow = flow;
        invalidate();
    }
}
