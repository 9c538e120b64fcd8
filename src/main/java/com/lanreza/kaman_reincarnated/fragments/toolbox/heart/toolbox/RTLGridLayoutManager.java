/*
 * Grid layout manager whose right-to-left state comes from its own flag rather than from the
 * view's layout direction; the flag starts true, so grids lay out right to left by default.
 */
package com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

public class RTLGridLayoutManager extends GridLayoutManager {
	protected boolean rtlEnabled = true;

	public RTLGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public RTLGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	public RTLGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
		super(context, spanCount, orientation, reverseLayout);
	}

	public void setRtlEnabled(boolean enable) {
		rtlEnabled = enable;
		// requestLayout makes the new direction take effect on the next layout pass.
		requestLayout();
	}

	@Override
	protected boolean isLayoutRTL() {
		return rtlEnabled;
	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		return false;
	}
}
