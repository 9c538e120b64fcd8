/*
 * Draws one node of a vertical study map. It shows connector lines to the neighbouring rows, a
 * ring whose fill shows visit progress, a content-type icon, a lock badge, and a download overlay
 * with a spinner, a progress arc and a pause or resume image. initDetails has to run before the
 * first draw: it stores the row data, builds the paints, measures the icon glyphs and applies the
 * model's download state. setDownloadStatus and setDownloadProgress set the Status field, which
 * onDraw and the click handler both read. The click handler routes a click to the listener's
 * pause, resume or play callback.
 */
package com.lanreza.kaman_reincarnated.rows.custom_views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.lanreza.kaman_reincarnated.activity.Application;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.BitmapCache;
import com.lanreza.kaman_reincarnated.core.events.ContentType;
import com.lanreza.kaman_reincarnated.core.events.DownloadState;
import com.lanreza.kaman_reincarnated.core.events.VisitStatus;
import com.lanreza.kaman_reincarnated.rows.StudyMapRowData;

public class StudyMapDetails extends View {

    public interface StudyMapDetailsListener {
        void onRequestedPause();
        void onRequestedResume();
        void onRequestedPlay();
    }

    /**
     * Sizes in dp; the static fields below convert them to pixels once, when the class loads.
     */
    protected static final int ProgressBackInsetDP = 6;
    protected static final int ProgressInsetDP = 8;
    protected static final int ProgressQueueStrokeDP = 2;
    protected static final int ProgressStrokeDP = 3;
    protected static final int LineWidthDP = 6;
    protected static final int FontSizeDP = 18;

    protected static float ProgressBackInset = AppSettings.getInstance().dpToPx(ProgressBackInsetDP);
    protected static float ProgressInset = AppSettings.getInstance().dpToPx(ProgressInsetDP);
    protected static float ProgressQueueStroke = AppSettings.getInstance().dpToPx(ProgressQueueStrokeDP);
    protected static float ProgressStroke = AppSettings.getInstance().dpToPx(ProgressStrokeDP);
    protected static float LineWidth = AppSettings.getInstance().dpToPx(LineWidthDP);
    protected static float FontSize = AppSettings.getInstance().dpToPx(FontSizeDP);

    public StudyMapDetailsListener Listener;
    /**
     * Set by initDetails; onDraw reads it directly, so initDetails has to run first.
     */
    protected StudyMapRowData DataSource;

    protected Paint mLoadingCircle;
    protected Paint mDownloadCircle;
    protected Paint mWhiteBackground;
    protected Paint mUnvisitedPaint;
    protected Paint mVisitedPaint;
    protected Paint mFontAwesome;

    protected RectF ProgressBackgroundRect;
    protected RectF ProgressRect;
    protected Rect LineTopRect;
    protected Rect LineBottomRect;
    protected Rect LineSrcRect;
    protected Rect ButtonRect;
    protected Bitmap ResumeImage;
    protected Bitmap PauseImage;
    protected Bitmap LineImage;
    protected Bitmap LockImage;

    /**
     * Glyphs in this order: play (video), file text (white paper), check square (exam) and lock;
     * mIconBounds holds each glyph's measured bounds at the same index.
     */
    protected char[] mIconCharacters;
    protected Rect[] mIconBounds;

    /**
     * A DownloadState value as an int, compared against each state's getValue().
     */
    protected int Status;
    /**
     * Spinner phase from 0 to 1, which mQueueAnimator writes through setDownloadQueueFlow.
     */
    protected float mDownloadQueueFlow;
    /**
     * Download fraction from 0 to 1; the progress arc sweeps 360 × this value in degrees.
     */
    protected float mDownloadProgressFlow;
    protected float mDownloadProgressEnd;
    protected float mDownloadProgressStart;
    protected ObjectAnimator mQueueAnimator;
    protected ObjectAnimator mProgressAnimator;

    public StudyMapDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewCompat.setLayerType( this, 2, null);
    }

    public StudyMapDetails(Context context) {
        super(context);
    }

    public void initDetails(StudyMapRowData data) {
        DataSource = data;
        ResumeImage = BitmapCache.getInstance().loadBitmap("smt_resume");
        PauseImage = BitmapCache.getInstance().loadBitmap("smt_pause");

        mLoadingCircle = new Paint();
        mLoadingCircle.setColor(DataSource.StyleColor);
        mLoadingCircle.setStyle(Paint.Style.STROKE);
        mLoadingCircle.setStrokeWidth(ProgressQueueStroke);
        mLoadingCircle.setAntiAlias(true);

        mDownloadCircle = new Paint();
        mDownloadCircle.setColor(DataSource.StyleColor);
        mDownloadCircle.setStyle(Paint.Style.STROKE);
        mDownloadCircle.setStrokeWidth(ProgressStroke);
        mDownloadCircle.setAntiAlias(true);

        mWhiteBackground = new Paint();
        mWhiteBackground.setColor(Color.parseColor("#ffffff"));
        mWhiteBackground.setStyle(Paint.Style.FILL);
        mWhiteBackground.setAntiAlias(true);

        mUnvisitedPaint = new Paint();
        mUnvisitedPaint.setColor(Color.LTGRAY);
        mUnvisitedPaint.setStyle(Paint.Style.FILL);
        mUnvisitedPaint.setAntiAlias(true);

        mVisitedPaint = new Paint();
        mVisitedPaint.setColor(DataSource.StyleColor);
        mVisitedPaint.setStyle(Paint.Style.FILL);
        mVisitedPaint.setAntiAlias(true);

        mFontAwesome = new Paint();
        mFontAwesome.setColor(DataSource.StyleColor);
        mFontAwesome.setStyle(Paint.Style.FILL);
        mFontAwesome.setAntiAlias(true);
        mFontAwesome.setTypeface(Application.iconFont.getTypeface(this.getContext()));
        mFontAwesome.setTextSize(FontSize);
        // Centred alignment makes the x passed to drawText the glyph's horizontal centre.
        mFontAwesome.setTextAlign(Paint.Align.CENTER);

        mIconCharacters = new char[4];
        mIconCharacters[0] = FontAwesomeIcons.fa_play.character();
        mIconCharacters[1] = FontAwesomeIcons.fa_file_text.character();
        mIconCharacters[2] = FontAwesomeIcons.fa_check_square.character();
        mIconCharacters[3] = FontAwesomeIcons.fa_lock.character();

        mIconBounds = new Rect[4];
        mIconBounds[0] = new Rect();
        mIconBounds[1] = new Rect();
        mIconBounds[2] = new Rect();
        mIconBounds[3] = new Rect();

        // Measured once at FontSize; onDraw uses these bounds to centre each glyph vertically.
        mFontAwesome.getTextBounds(mIconCharacters, 0, 1, mIconBounds[0]);
        mFontAwesome.getTextBounds(mIconCharacters, 1, 1, mIconBounds[1]);
        mFontAwesome.getTextBounds(mIconCharacters, 2, 1, mIconBounds[2]);
        mFontAwesome.getTextBounds(mIconCharacters, 3, 1, mIconBounds[3]);

        mDownloadProgressEnd = 0.0f;
        mDownloadProgressStart = 0.0f;
        mDownloadQueueFlow = 0.0f;
        mDownloadProgressFlow = 0.0f;

        // Applies the model's stored state, which starts the spinner when the item is queued or
        // paused.
        setDownloadStatus(DataSource.SourceModel.DownloadStatus);

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloading or Queued asks to pause, Paused asks to resume, and any other state
                // asks to play; without a listener the click does nothing.
                if (Status == DownloadState.Downloading.getValue() || Status == DownloadState.Queued.getValue()) {
                    if (Listener != null)
                        Listener.onRequestedPause();
                }
                else if (Status == DownloadState.Paused.getValue()) {
                    if (Listener != null)
                        Listener.onRequestedResume();
                }
                else {
                    if (Listener != null)
                        Listener.onRequestedPlay();
                }
            }
        });

        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        // Draw outer connector lines
        float width = this.getWidth();
        float height = this.getHeight();
        int lineWidth = (int)LineWidth;
        // Worked example used below: a 120×100 view with a 6 px line has its centre at (60,50) and
        // a radius of (int)60 / 2 = 30.
        int centerX = (int)(width * 0.5f);
        int centerY = (int)(height * 0.5f);

        // The upper connector starts a full height above the centre, past the view's top edge, and
        // is grey only while the item is New.
        if (DataSource.isFirstRow == false) {
            if (DataSource.SourceModel.VisitStatus == VisitStatus.New.getValue()) {
                canvas.drawRect(centerX - lineWidth / 2, centerY - height, centerX + lineWidth / 2, centerY, mUnvisitedPaint);
            }
            else {
                canvas.drawRect(centerX - lineWidth / 2, centerY - height, centerX + lineWidth / 2, centerY, mVisitedPaint);
            }
        }

        if (DataSource.isLastRow == false) {
            // The lower connector runs from the centre to the bottom edge. It takes the style
            // colour only when the item is not New and more than 55 percent visited, so at exactly
            // 55 it stays grey.
            if (DataSource.SourceModel.VisitStatus == VisitStatus.New.getValue() || DataSource.SourceModel.VisitPercent <= 55) {
                canvas.drawRect(centerX - lineWidth / 2, centerY, centerX + lineWidth / 2, centerY + height / 2.0f, mUnvisitedPaint);
            }
            else {
                canvas.drawRect(centerX - lineWidth / 2, centerY, centerX + lineWidth / 2, centerY + height / 2.0f, mVisitedPaint);
            }
        }

        // Draw Circle Icon
        int radius = (int)(width * 0.5f)/2;
        if (DataSource.SourceModel.VisitStatus == VisitStatus.Old.getValue()) {
            canvas.drawCircle(centerX, centerY, radius, mVisitedPaint);
        }
        else if (DataSource.SourceModel.VisitStatus == VisitStatus.Visited.getValue()) {
            canvas.drawCircle(centerX, centerY, radius, mUnvisitedPaint);
            // Visited items get a style-coloured pie slice over the grey disc at 3.6 degrees per
            // percent, starting 8 degrees before twelve o'clock; 50 percent sweeps 180 degrees,
            // from -98 to 82.
            RectF progressRect = new RectF( centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            canvas.drawArc(progressRect, -90.f - 8.f, 3.6f * DataSource.SourceModel.VisitPercent, true, mVisitedPaint);
        }
        else {
            canvas.drawCircle(centerX, centerY, radius, mUnvisitedPaint);
        }

        // The white disc at radius minus half the line width (27 in the example) leaves a 3 px
        // ring.
        canvas.drawCircle(centerX, centerY, radius - lineWidth / 2, mWhiteBackground);

        if (DataSource.SourceModel.isLocalAvailable() || DataSource.SourceModel.isOfflineFound) {
            // Available items get a style-coloured inner disc (radius 24 in the example) and a
            // white icon. Other items keep the white centre and get a grey icon. This replaces the
            // StyleColor set in initDetails on every draw.
            canvas.drawCircle(centerX, centerY, radius - lineWidth, mVisitedPaint);
            mFontAwesome.setColor(Color.parseColor("#ffffff"));
        }
        else {
            mFontAwesome.setColor(Color.LTGRAY);
        }

        if (DataSource.SourceModel.Type == ContentType.Video.getValue()) {
            // Baseline = centre + half the glyph height − glyph bottom, which centres the glyph's
            // bounds on centerY. For example, bounds from -14 to 2 give a baseline 6 px below the
            // centre. The play glyph is nudged 1 px right, and other content types draw no icon.
            canvas.drawText(mIconCharacters, 0, 1, centerX + 1, centerY + mIconBounds[0].height() / 2 - mIconBounds[0].bottom, mFontAwesome);
        }
        else if (DataSource.SourceModel.Type == ContentType.WhitePaper.getValue()) {
            canvas.drawText(mIconCharacters, 1, 1, centerX, centerY + mIconBounds[1].height() / 2 - mIconBounds[1].bottom, mFontAwesome);
        }
        else if (DataSource.SourceModel.Type == ContentType.Exam.getValue()) {
            canvas.drawText(mIconCharacters, 2, 1, centerX, centerY + mIconBounds[2].height() / 2 - mIconBounds[2].bottom, mFontAwesome);
        }

        // The lock appears only when the item is not free, not owned, not stored locally and not
        // found offline.
        if (!DataSource.SourceModel.isFreeView() && !DataSource.SourceModel.isOwned && !DataSource.SourceModel.isLocalAvailable() && !DataSource.SourceModel.isOfflineFound ) {
            mFontAwesome.setColor(Color.LTGRAY);
            canvas.save();
            // The lock is rotated about the bottom-right corner of the ring's bounding square and
            // drawn just outside it at 1.3× size. restore undoes the rotation, and the text size
            // is reset because the icons share this paint.
            canvas.rotate(-40, centerX + radius, centerY + radius);
            mFontAwesome.setTextSize(FontSize * 1.3f);
            canvas.drawText(mIconCharacters, 3, 1, centerX + radius + 3, centerY + radius + 3, mFontAwesome);
            canvas.restore();
            mFontAwesome.setTextSize(FontSize);
        }

        if (Status == DownloadState.Queued.getValue()) {
            // The white circle covers the icon, and the arc sits at 90% of the inner radius (21.6
            // px in the example).
            float progressInset = (radius - lineWidth) * 0.9f;
            canvas.drawCircle(centerX, centerY, radius - lineWidth, mWhiteBackground);
            RectF progressRect = new RectF( centerX - progressInset, centerY - progressInset, centerX + progressInset, centerY + progressInset);
            float progressAngle = 360.f * mDownloadQueueFlow;
            // The 320 degree arc leaves a 40 degree gap that turns with mDownloadQueueFlow.
            canvas.drawArc(progressRect, progressAngle, 320.f, false, mLoadingCircle);
        }
        else if (Status == DownloadState.Downloading.getValue()) {
            float progressInset = (radius - lineWidth) * 0.9f;
            canvas.drawCircle(centerX, centerY, radius - lineWidth, mWhiteBackground);
            RectF progressRect = new RectF( centerX - progressInset, centerY - progressInset, centerX + progressInset, centerY + progressInset);
            // Progress starts at twelve o'clock and grows clockwise, so 0.25 sweeps 90 degrees.
            float progressAngle = -90.f;
            canvas.drawArc(progressRect, progressAngle, (360.f * mDownloadProgressFlow), false, mDownloadCircle);

            // Draw pause image
            if (ButtonRect == null) {
                // Built on the first overlay draw and reused after that; it centres the image in
                // the view at the image's own pixel size.
                int imageWidth = PauseImage.getWidth();
                int imageHeight = PauseImage.getHeight();
                int imageLeft = (int)((width - imageWidth) * 0.5f);
                int imageTop = (int)((height - imageHeight) * 0.5f);
                ButtonRect = new Rect( imageLeft, imageTop, imageLeft + imageWidth, imageTop + imageHeight);
            }

            canvas.drawBitmap(PauseImage, null, ButtonRect, null);
        }
        else if (Status == DownloadState.Paused.getValue()) {
            float progressInset = (radius - lineWidth) * 0.9f;
            canvas.drawCircle(centerX, centerY, radius - lineWidth, mWhiteBackground);
            RectF progressRect = new RectF( centerX - progressInset, centerY - progressInset, centerX + progressInset, centerY + progressInset);
            float progressAngle = -90.f;
            // Same arc as Downloading, held at the last progress value, with the resume image
            // drawn over it.
            canvas.drawArc(progressRect, progressAngle, (360.f * mDownloadProgressFlow), false, mDownloadCircle);

            // Draw resume image
            if (ButtonRect == null) {
                int imageWidth = PauseImage.getWidth();
                int imageHeight = PauseImage.getHeight();
                int imageLeft = (int)((width - imageWidth) * 0.5f);
                int imageTop = (int)((height - imageHeight) * 0.5f);
                ButtonRect = new Rect( imageLeft, imageTop, imageLeft + imageWidth, imageTop + imageHeight);
            }

            canvas.drawBitmap(ResumeImage, null, ButtonRect, null);
        }
    }

    /**
     * mQueueAnimator calls this each frame through the property name DownloadQueueFlow.
     */
    public void setDownloadQueueFlow(float flow) {
        mDownloadQueueFlow = flow;
        invalidate();
    }

    public void setDownloadProgressFlow(float flow) {
        mDownloadProgressFlow = flow;
        this.invalidate();
    }

    public void setDownloadStatus(DownloadState state) {
        setDownloadStatus(state.getValue());
    }

    protected void setDownloadStatus(int status) {
        Status = status;
        // Both Queued and Paused run the spinner animator; the phase is reset to 0 so the arc
        // starts from angle 0.
        if (Status == DownloadState.Queued.getValue() || Status == DownloadState.Paused.getValue()) {
            mDownloadQueueFlow = 0.0f;

            if (mQueueAnimator == null) {
                mQueueAnimator = ObjectAnimator.ofFloat(this, "DownloadQueueFlow", new float[]{0f, 1f});
            }
            else {
                mQueueAnimator.cancel();
            }

            mQueueAnimator.setRepeatCount(-1);
            mQueueAnimator.setDuration(800L);
            mQueueAnimator.start();
        }
        else {
            // Other states discard the animator, so attaching to a window does not restart it.
            if (mQueueAnimator != null) {
                mQueueAnimator.cancel();
                mQueueAnimator = null;
            }
        }

        invalidate();
    }

    public void setDownloadProgress(float progress) {
        // A progress update in any state other than Downloading or Paused switches to Downloading,
        // which stops the spinner; a Paused item stays paused and only its arc moves.
        if (Status != DownloadState.Downloading.getValue() && Status != DownloadState.Paused.getValue()) {
            setDownloadStatus(DownloadState.Downloading);
        }

        mDownloadProgressFlow = progress;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the animator that onDetachedFromWindow cancelled but kept.
        if (mQueueAnimator != null && !mQueueAnimator.isRunning()) {
            mQueueAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled only; the reference is kept for onAttachedToWindow.
        if (mQueueAnimator != null) {
            mQueueAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
