// Stand-in for the app's missing ui.widget.avatar.CircularAvatarView (not served by any registry):
// an ImageView that draws its image (any drawable, so Glide's placeholders and fades work too)
// clipped to a centred circle, with an optional coloured ring around or over it.
package ui.widget.avatar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

public class CircularAvatarView extends ImageView {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private int borderWidth;
    private boolean borderOverlay;

    public CircularAvatarView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    /** Ring width in pixels; 0 draws no ring. */
    public void setBorderWidth(int width) {
        borderWidth = Math.max(0, width);
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    /** true: the ring is drawn over the image's edge; false: the image is shrunk inside the ring. */
    public void setBorderOverlay(boolean overlay) {
        borderOverlay = overlay;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft(), top = getPaddingTop();
        int w = getWidth() - left - getPaddingRight();
        int h = getHeight() - top - getPaddingBottom();
        if (w <= 0 || h <= 0) return;
        float cx = left + w / 2f, cy = top + h / 2f;
        float outer = Math.min(w, h) / 2f;
        float imageRadius = borderOverlay ? outer : outer - borderWidth;

        if (imageRadius > 0) {
            clip.reset();
            clip.addCircle(cx, cy, imageRadius, Path.Direction.CW);
            int save = canvas.save();
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }
        if (borderWidth > 0) {
            canvas.drawCircle(cx, cy, outer - borderWidth / 2f, borderPaint);
        }
    }
}
