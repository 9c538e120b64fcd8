// Stand-in for android-viewbadger's BadgeView (not served by any registry): a TextView drawn on a
// rounded ("pill") solid background whose colour setBadgeBackgroundColor really changes.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class BadgeView extends TextView {
    private static final int DEFAULT_COLOR = Color.rgb(204, 51, 51);

    private final GradientDrawable badgeBackground = new GradientDrawable();

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgeBackground.setShape(GradientDrawable.RECTANGLE);
        badgeBackground.setColor(DEFAULT_COLOR);
        badgeBackground.setCornerRadius(dp(8));
        setBackground(badgeBackground);
        if (attrs == null) {
            setGravity(Gravity.CENTER);
            setTextColor(Color.WHITE);
        }
        if (getPaddingLeft() == 0 && getPaddingRight() == 0 && getPaddingTop() == 0 && getPaddingBottom() == 0) {
            int h = Math.round(dp(5));
            int v = Math.round(dp(1));
            setPadding(h, v, h, v);
        }
    }

    /** Repaints the badge's rounded background in the given colour. */
    public void setBadgeBackgroundColor(int color) {
        badgeBackground.setColor(color);
        if (getBackground() != badgeBackground) setBackground(badgeBackground);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Ends fully rounded: radius is half the shorter side.
        badgeBackground.setCornerRadius(Math.min(w, h) / 2f);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
