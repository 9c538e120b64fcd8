/*
 * Draws a solid color line after each child of a RecyclerView and reserves matching space under or
 * beside every item. The constructor takes the line thickness from the theme's listDivider
 * drawable, wraps the color in a ColorDrawable that reports that thickness as both width and
 * height, and validates the orientation. onDraw then picks the vertical or horizontal pass, and
 * getItemOffsets reads the same orientation, so the drawn lines and the reserved gaps agree.
 */
package com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ColorDividerDecoration extends RecyclerView.ItemDecoration {
	private static final int[] ATTRS = new int[] { android.R.attr.listDivider };
	private Drawable divider;
	private int orientation;

	public ColorDividerDecoration(Context context, int orientation, int color) {
		final TypedArray a = context.obtainStyledAttributes(ATTRS);
		final Drawable themed = a.getDrawable(0);
		a.recycle();
		// Thickness is the themed divider's intrinsic height, at least 1 pixel: a themed height of
		// 2 gives 2, one reporting -1 (no intrinsic size) gives 1, and no themed drawable gives 1.
		final int size = themed != null ? Math.max(themed.getIntrinsicHeight(), 1) : 1;
		this.divider = new ColorDrawable(color) {
			@Override
			public int getIntrinsicHeight() {
				return size;
			}

			@Override
			public int getIntrinsicWidth() {
				return size;
			}
		};
		setOrientation(orientation);
	}

	public void setOrientation(int orientation) {
		// Only the two LinearLayoutManager constants are accepted; anything else throws before the
		// field changes.
		if (orientation != LinearLayoutManager.HORIZONTAL &&
				orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			drawVertical(c, parent);
		} else {
			drawHorizontal(c, parent);
		}
	}

	public void drawVertical(Canvas c, RecyclerView parent) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// Each line starts just below the child's bottom margin and runs across the parent's
			// padded width.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + divider.getIntrinsicHeight();
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}

	public void drawHorizontal(Canvas c, RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// The line sits to the right of the child's margin; its width uses getIntrinsicHeight,
			// which equals the width here because both return the same size.
			final int left = child.getRight() + params.rightMargin;
			final int right = left + divider.getIntrinsicHeight();
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
		// Every item gets the gap on its bottom (vertical) or right side (horizontal), the spot
		// where the passes above draw.
		if (orientation == LinearLayoutManager.VERTICAL) {
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
		}
	}
}
