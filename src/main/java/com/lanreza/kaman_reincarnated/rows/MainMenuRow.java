/*
 * Draws a main menu entry in code as a horizontal 70 dp row made of a colour strip, a count badge,
 * the title, a thin separator and an icon, added in that order. GrabChildren runs init to build
 * these views, and onUpdateRowFromDataSource then fills them from the row data and tints each one
 * with the item's colour. ButtonShape draws the badge background as a rounded rectangle whose path
 * is rebuilt on resize. It can also narrow that rectangle around its centre by a shrink value held
 * in an XAnimationCapsule.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.KamanStyles;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.LinearCollectionCell;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.NemoStyles;

public class MainMenuRow extends LinearCollectionCell<MainMenuRowData> {

    public MainMenuRow(Context context) {
        super(context);
    }

    public MainMenuRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Child views created in init; they stay null until GrabChildren has run.
     */
    protected View mSideColorView;
    protected TextView mTitleView;
    protected IconTextView mIconView;
    protected View mRightSeparator;
    protected TextView mBadgeView;
    /**
     * Kept so that each update can recolour the badge through its Paint.
     */
    protected ShapeDrawable mBadgeBackground;

    protected void init() {

        Context context = getContext();

        mSideColorView = new View(context);
        mTitleView = new TextView(context);
        mBadgeView= new TextView(context);
        mIconView = new IconTextView(context);
        mRightSeparator = new View(context);

        LayoutParams separatorp = new LayoutParams(KamanResources.dpToPx(1), LayoutParams.MATCH_PARENT);
        separatorp.setMargins(KamanResources.spacing10, KamanResources.spacing15, KamanResources.spacing10, KamanResources.spacing15);
        mRightSeparator.setBackgroundColor(NemoStyles.ColorBlack);
        mRightSeparator.setLayoutParams(separatorp);

        LayoutParams iconp = new LayoutParams(KamanResources.dpToPx(40), LayoutParams.MATCH_PARENT);
        iconp.setMargins(KamanResources.spacing5, KamanResources.spacing2, KamanResources.spacing10, KamanResources.spacing2);
        mIconView.setLayoutParams(iconp);
        // Starts empty; the icon text is set from the data on each update.
        mIconView.setText("");
        mIconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KamanStyles.MainMenuIconTextSizePX);
        // Duplicating the parent state lets the row's pressed state reach the icon, and the title
        // below does the same.
        mIconView.setDuplicateParentStateEnabled(true);
        mIconView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        LayoutParams colorp = new LayoutParams(KamanResources.dpToPx(15), LayoutParams.MATCH_PARENT);
        mSideColorView.setLayoutParams(colorp);

        LayoutParams badgep = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        badgep.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        badgep.setMargins(KamanResources.spacing10, KamanResources.spacing2, KamanResources.spacing10, KamanResources.spacing2);
        mBadgeView.setLayoutParams(badgep);
        mBadgeView.setTextColor(NemoStyles.ColorWhite);
        mBadgeView.setPadding(KamanResources.spacing10, KamanResources.spacing2, KamanResources.spacing10, KamanResources.spacing2);
        mBadgeView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KamanStyles.MainMenuBadgeTextSizePX);
        mBadgeView.setTypeface(mBadgeView.getTypeface(), Typeface.BOLD);
        // Radius 10 on every corner value and no capsule, so the badge is a plain rounded
        // rectangle that does not shrink.
        mBadgeBackground = new ShapeDrawable(new ButtonShape(10f, null));
        // Uses setBackground on API levels above 16 and the older setBackgroundDrawable otherwise.
        if(Build.VERSION.SDK_INT > 16) {
            mBadgeView.setBackground(mBadgeBackground);
        } else {
            mBadgeView.setBackgroundDrawable(mBadgeBackground);
        }

        // Zero width with weight 1 makes the title take all the space the other children leave.
        LayoutParams titlep = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        titlep.weight = 1.0f;
        mTitleView.setLayoutParams(titlep);
        mTitleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KamanStyles.MainMenuTextSizePX);
        mTitleView.setDuplicateParentStateEnabled(true);
        mTitleView.setPadding(0,0, KamanResources.dpToPx(15), 0);
        // White text while the row is pressed, black otherwise.
        mTitleView.setTextColor(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{-android.R.attr.state_pressed}
                },
                new int[]{
                        Color.WHITE,
                        Color.BLACK
                }
        ));

        GridLayoutManager.LayoutParams lp = new GridLayoutManager.LayoutParams(LayoutParams.MATCH_PARENT, KamanResources.dpToPx(70));
        setLayoutParams(lp);
        // Children are laid out left to right in the order they are added below.
        this.setOrientation(LinearLayout.HORIZONTAL);
        addView(mSideColorView);
        addView(mBadgeView);
        addView(mTitleView);
        addView(mRightSeparator);
        addView(mIconView);
    }

    @Override
    public void onUpdateRowFromDataSource() {
        mTitleView.setText(mDataSource.Data);
        mSideColorView.setBackgroundColor(mDataSource.Color);
        // Only a positive count shows the badge; INVISIBLE rather than GONE keeps its space, so
        // the title does not shift when the badge hides.
        if(mDataSource.Badge > 0) {
            mBadgeView.setVisibility(View.VISIBLE);
            mBadgeView.setText(String.format("%d", mDataSource.Badge));
            mBadgeView.setTextColor(Color.WHITE);
            // The badge fill follows the item colour.
            mBadgeBackground.getPaint().setColor(mDataSource.Color);
        } else {
            mBadgeView.setVisibility(View.INVISIBLE);
        }
        mIconView.setText(mDataSource.Icon);
        mRightSeparator.setBackgroundColor(mDataSource.Color);
        // The icon text and the row background each switch between white and the item colour
        // according to view state, through KamanStyles.
        KamanStyles.setViewTextStateColor(mIconView, Color.WHITE, mDataSource.Color);
        KamanStyles.setBackgroundStateColor(this, mDataSource.Color, Color.WHITE);
    }

    @Override
    public void GrabChildren() {
        init();
    }

    /**
     * Mutable holder for a shrink factor shared with a ButtonShape; 0 means no shrinking.
     */
    protected static class XAnimationCapsule {
        public float ShrinkValue = 0f;
    }

    public static class ButtonShape extends RectShape {
        private float mWidth, mHeight;
        private Path mPath;
        private float[] mOuterRadii;
        private XAnimationCapsule mCapsule;

        /**
         * One radius fills all eight values, an x and a y for each of the four corners.
         */
        public ButtonShape(float radius, XAnimationCapsule capsule) {
            mOuterRadii =  new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            mPath = new Path();
            mCapsule = capsule;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            // If the capsule is valid && the current shrink value is important
            // And the dimensions are valid
            if(mCapsule != null &&
               mCapsule.ShrinkValue > 0 &&
               mWidth > 0 &&
               mHeight > 0
                ) {

                // Then force a resize on the object
                // Which in turn recalculates the path
                // All before drawing
                onResize(mWidth, mHeight);
            }
            // Draws the path last built by onResize; before the first resize that path is empty
            // and nothing appears.
            canvas.drawPath(mPath, paint);
        }

        @Override
        public void getOutline(Outline outline) {

        }

        @Override
        protected void onResize(float width, float height) {
            super.onResize(width, height);
            // The size is stored so draw can rebuild the path when the shrink value changes
            // between frames.
            mWidth = width;
            mHeight = height;
            // outer rectangle
            RectF outerRect = rect();

            // base shape
            mPath.reset();

            if(mCapsule != null &&
               mCapsule.ShrinkValue > 0
            ) {
                // Removes (1 - ShrinkValue) * width and splits it evenly between the two sides:
                // with width 100 and ShrinkValue 0.8, 20 is removed and the rect spans 10 to 90.
                float shrinkRes = width - (mCapsule.ShrinkValue * width);
                outerRect.left += shrinkRes / 2f;
                outerRect.right -= shrinkRes / 2f;
            }

            if(mOuterRadii != null) {
                mPath.addRoundRect(outerRect, mOuterRadii, Path.Direction.CW);
            } else {
                mPath.addRect(outerRect, Path.Direction.CW);
            }
        }

        @Override
        public ButtonShape clone() throws CloneNotSupportedException {
            // The radii array and the path are copied so the clone resizes on its own, while the
            // capsule is shared so both shapes follow the same shrink value.
            final ButtonShape shape = (ButtonShape) super.clone();
            shape.mOuterRadii = mOuterRadii != null ? mOuterRadii.clone() : null;
            shape.mPath = new Path(mPath);
            shape.mHeight = mHeight;
            shape.mWidth = mWidth;
            shape.mCapsule = mCapsule;
            return shape;
        }
    }
}
