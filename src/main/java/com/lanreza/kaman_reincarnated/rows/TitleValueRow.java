/*
 * Builds a list row entirely in code: a value text, a centered icon framed by two 1dp-wide
 * dividers, and a title, all stacked in one frame and filled from a TitleValueRowData.
 * GrabChildren calls init, which creates and styles the children. onMeasure then sizes them, and
 * onUpdateRowFromDataSource copies the title, value and icon text in and sets the row background.
 * Each child duplicates the row's state, so its pressed and disabled colors follow the row itself.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.FrameCollectionCell;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.KamanStyles;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.NemoStyles;

public class TitleValueRow extends FrameCollectionCell<TitleValueRowData> {
	protected TextView mTitleView;
	/**
	 * Holds divider, icon and divider side by side. It is the only child that onMeasure lets take
	 * its own width.
	 */
	protected LinearLayout mIconLayaout;
	protected TextView mValueView;
	protected IconTextView mIconView;
	public TitleValueRow(Context context) { super(context); }
	public TitleValueRow(Context context, AttributeSet attrs) { super(context, attrs); }
	public void init() {
		Context context = getContext();
		mTitleView = new TextView(context);
		mValueView = new TextView(context);
		mIconView = new IconTextView(context);

		// The value spans the frame from the left while its text is right-aligned. Its right
		// margin (spacing30) is wider than its left, the mirror of the title's margins.
		FrameLayout.LayoutParams ValueParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		ValueParam.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
		ValueParam.setMargins(KamanResources.spacing20, KamanResources.spacing10, KamanResources.spacing30, KamanResources.spacing10);
		mValueView.setLayoutParams(ValueParam);
		// The first matching state wins: a disabled row shows the disabled color, a pressed one
		// white, and any other the link color. The icon and title use the same list.
		mValueView.setTextColor(new ColorStateList(
				new int[][]{
						new int[]{-android.R.attr.state_enabled},
						new int[]{android.R.attr.state_pressed},
						new int[]{-android.R.attr.state_pressed},
				},
				new int[]{
						NemoStyles.HyperLinkTextDisabledColor,
						NemoStyles.ColorWhite,
						NemoStyles.HyperLinkTextColor
				}
		));
		// Without this the value would never see the row's pressed state, and the pressed color
		// would not apply.
		mValueView.setDuplicateParentStateEnabled(true);
		mValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NemoStyles.ButtonTextSizePX);
		mValueView.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);

		// The icon is a fixed 35dp wide and sits centered between its dividers.
		LinearLayout.LayoutParams IconParam = new LinearLayout.LayoutParams(KamanResources.dpToPx(35), LinearLayout.LayoutParams.WRAP_CONTENT);
		IconParam.gravity = Gravity.CENTER;
		IconParam.setMargins(KamanResources.spacing5, KamanResources.spacing10, KamanResources.spacing5, KamanResources.spacing10);
		mIconView.setLayoutParams(IconParam);
		mIconView.setGravity(Gravity.CENTER);
		mIconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NemoStyles.ButtonIconSizePX);
		mIconView.setDuplicateParentStateEnabled(true);
		mIconView.setTextColor(new ColorStateList(
				new int[][]{
						new int[]{-android.R.attr.state_enabled},
						new int[]{android.R.attr.state_pressed},
						new int[]{-android.R.attr.state_pressed},
				},
				new int[]{
						NemoStyles.HyperLinkTextDisabledColor,
						NemoStyles.ColorWhite,
						NemoStyles.HyperLinkTextColor
				}
		));

		// The two dividers are 1dp wide and as tall as the icon group, one on each side of the
		// icon.
		View v1 = new View(context);
		v1.setBackgroundColor(NemoStyles.EditTextAwesomeIconShadowColor);
		v1.setLayoutParams(new LinearLayout.LayoutParams(KamanResources.dpToPx(1), LinearLayout.LayoutParams.MATCH_PARENT));
		v1.setPadding(KamanResources.spacing2, KamanResources.spacing5, KamanResources.spacing2, KamanResources.spacing2);

		View v2 = new View(context);
		v2.setBackgroundColor(NemoStyles.EditTextAwesomeIconShadowColor);
		v2.setLayoutParams(new LinearLayout.LayoutParams(KamanResources.dpToPx(1), LinearLayout.LayoutParams.MATCH_PARENT));
		v2.setPadding(KamanResources.spacing2, KamanResources.spacing5, KamanResources.spacing2, KamanResources.spacing2);

		FrameLayout.LayoutParams IconLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		IconLayoutParam.gravity = Gravity.CENTER;

		mIconLayaout = new LinearLayout(context);
		mIconLayaout.setLayoutParams(IconLayoutParam);
		mIconLayaout.setOrientation(LinearLayout.HORIZONTAL);
		mIconLayaout.addView(v1);
		mIconLayaout.addView(mIconView);
		mIconLayaout.addView(v2);

		mIconLayaout.setDuplicateParentStateEnabled(true);

		// The title mirrors the value: it is anchored to the right of the frame, with its text
		// left-aligned.
		FrameLayout.LayoutParams ParamTitleView = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ParamTitleView.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
		ParamTitleView.setMargins(KamanResources.spacing30, KamanResources.spacing10, KamanResources.spacing20, KamanResources.spacing10);
		mTitleView.setLayoutParams(ParamTitleView);
		mTitleView.setTextColor(KamanStyles.MainMenuTextColor);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NemoStyles.ButtonTextSizePX);
		mTitleView.setGravity(Gravity.LEFT);
		mTitleView.setDuplicateParentStateEnabled(true);
		// This color list replaces the single MainMenuTextColor set a few lines above.
		mTitleView.setTextColor(new ColorStateList(
				new int[][]{
						new int[]{-android.R.attr.state_enabled},
						new int[]{android.R.attr.state_pressed},
						new int[]{-android.R.attr.state_pressed},
				},
				new int[]{
						NemoStyles.HyperLinkTextDisabledColor,
						NemoStyles.ColorWhite,
						NemoStyles.HyperLinkTextColor
				}
		));

		// In a FrameLayout the children overlap, and later ones are drawn on top: value first,
		// then the icon group, then the title.
		addView(mValueView);
		addView(mIconLayaout);
		addView(mTitleView);
		// The row fills the width of its grid cell and wraps its height.
		setLayoutParams(new GridLayoutManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	/**
	 * Only the size from the width spec is used. The icon group may take up to the full width,
	 * while title and value each get exactly half of what remains after reserving 180dp. For a
	 * 1080px row where dpToPx(180) gives 540, each gets (1080 - 540) / 2 = 270px.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
		mIconLayaout.measure(MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.AT_MOST), heightMeasureSpec);

		int w = (totalWidth - KamanResources.dpToPx(180)) / 2;

		mTitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
		mValueView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);

		// The row is as tall as the tallest of the three children. setMeasuredDimension is
		// required here because super.onMeasure is never called.
		int h = mIconLayaout.getMeasuredHeight();
		if (mTitleView.getMeasuredHeight() > h)
			h = mTitleView.getMeasuredHeight();
		if (mValueView.getMeasuredHeight() > h)
			h = mValueView.getMeasuredHeight();

		setMeasuredDimension(totalWidth, h);
	}
	@Override
	public void onUpdateRowFromDataSource() {
		mTitleView.setText(mDataSource.Title);
		mValueView.setText(mDataSource.Value);
		mIconView.setText(mDataSource.IconString, TextView.BufferType.NORMAL);
		// The background uses the same pair of colors the text uses for its normal and pressed
		// states.
		KamanStyles.setBackgroundStateColor(this, NemoStyles.HyperLinkTextColor, NemoStyles.ColorWhite);
	}
	/**
	 * Children are built rather than looked up from a layout, so the base class's lookup hook runs
	 * init.
	 */
	@Override
	public void GrabChildren() {
		init();
	}
}
