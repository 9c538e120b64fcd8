/*
 * Lays out a row of number-picker widgets side by side, one for each array of display strings. The
 * pickers are created by reflection so the same code works with the internal picker below API 11
 * and the public widget from API 11 on. init builds the pickers and sets their values and starting
 * positions, and getCurrent reads a selected index back through the matching getter. onMeasure
 * splits the width by optional weights, and onLayout centers the whole row horizontally and each
 * picker vertically.
 */
package com.lanreza.kaman_reincarnated.rows.custom_views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.AppSettings;

import java.lang.reflect.Method;
import java.util.List;

public class NemoPicker extends ViewGroup {

    /**
     * The sum of the segment weights. Zero means no weights were given, and then each picker is
     * measured against the full width.
     */
    protected int mSegmentWeightsTotal;
    protected ViewGroup[] mPickers;
    private static final int SDK_VERSION = Build.VERSION.SDK_INT;
    /**
     * Below API 11 the picker class is the internal one; from 11 on it is the public widget.
     */
    private static final String PICKER_CLASS = SDK_VERSION < 11 ? "com.android.internal.widget.NumberPicker"
            : "android.widget.NumberPicker";
    /**
     * The class of the last picker created. getCurrent uses it to look up the getter, so init must
     * run before getCurrent.
     */
    private Class<?> mClazz;
    protected int[] mSegmentWidthWeights;
    public static final int ItemMarginDP = 4;
    public static int ItemMargin = (int)AppSettings.getInstance().dpToPx(ItemMarginDP);

    private static boolean isUnderHoneyComb() {
        return SDK_VERSION < 11;
    }

    public NemoPicker(final Context context) {
        super(context);
    }

    public NemoPicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NemoPicker(final Context context, final AttributeSet attrs,
                      final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * If pickersCurrent is given, it needs at least one entry per picker, and each entry must be
     * an index in that picker's value array. Weights are used only when their count matches the
     * number of pickers.
     */
    public void init(List<String[]> pickersList, int[] pickerSegmentWeights,
                     int[] pickersCurrent) {
        mPickers = new ViewGroup[pickersList.size()];
        if (pickerSegmentWeights != null && pickerSegmentWeights.length == pickersList.size()) {
            mSegmentWidthWeights = pickerSegmentWeights;
            mSegmentWeightsTotal = 0;
            for (int i=0; i<pickerSegmentWeights.length; ++i) {
                mSegmentWeightsTotal += pickerSegmentWeights[i];
            }
        } else {
            mSegmentWidthWeights = null;
            mSegmentWeightsTotal = 0;
        }

        ViewGroup view = null;
        String[] newValues;
        // The picker text size resource is read here.
        final float textSize = (int)getResources().getDimension(R.dimen.text_picker_size);
        // Depending of the version
        for (int i = 0; i < pickersList.size(); ++i) {
            try {
                view = (ViewGroup) getContext().getClassLoader()
                        .loadClass(PICKER_CLASS)
                        .getConstructor(new Class[] { Context.class, AttributeSet.class })
                        .newInstance(new Object[] { getContext(), null });
                mClazz = view.getClass();

                // Means no focus for what user enters
                mClazz.getMethod("setDescendantFocusability", int.class).invoke(
                        view, 393216);
            } catch (final Exception e) {
                // Any failure to load, construct or configure a picker is rethrown as an unchecked
                // exception, which stops init partway through.
                throw new RuntimeException(e);
            }

            newValues = pickersList.get(i);
            // Depending of the version
            if (isUnderHoneyComb()) {
                try {
                    // The pre-11 API takes the range and the labels in one call. The range
                    // 0..length-1 makes each index map to one display string.
                    mClazz.getMethod("setRange", int.class, int.class,
                            String[].class).invoke(view, 0, newValues.length - 1,
                            newValues);
                    mClazz.getMethod("setCurrent", int.class).invoke(view,
                            pickersCurrent == null ? 0 : pickersCurrent[i]);
                } catch (final Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                try {
                    // The max value is set before the displayed values, so the labels array length
                    // matches the range of max - min + 1.
                    mClazz.getMethod("setMaxValue", int.class).invoke(view,
                            newValues.length - 1);
                    mClazz.getMethod("setMinValue", int.class).invoke(view, 0);
                    mClazz.getMethod("setDisplayedValues", String[].class)
                            .invoke(view, new Object[] { newValues });
                    mClazz.getMethod("setValue", int.class).invoke(view,
                            pickersCurrent == null ? 0 : pickersCurrent[i]);
                } catch (final Exception e) {
                    throw new RuntimeException(e);
                }
            }

            mPickers[i] = view;
            addView(view);
        }
    }

    /**
     * Returns the selected index, not the display string. Example: with values {"a","b","c"} and
     * "c" selected, it returns 2.
     */
    public int getCurrent(int index) {
        final String value = isUnderHoneyComb() ? "getCurrent" : "getValue";
        try {
            final Method method = mClazz.getMethod(value);
            return (Integer) method.invoke(mPickers[index]);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);

        // Example: weights {1,2} with w=300 give a unit of 100, so the pickers are offered 100 and
        // 200 pixels.
        final int widthUnit = mSegmentWeightsTotal > 0 ? w / mSegmentWeightsTotal : w;

        int i = 0;
        int width = 0;
        int height = 0;

        // A single picker is forced to the exact width. With several pickers each one gets its
        // share only as an upper bound.
        int mw = (mPickers.length == 1) ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;

        for (i = 0; i < mPickers.length; ++i) {
            mPickers[i].measure(MeasureSpec.makeMeasureSpec((mSegmentWidthWeights == null ? 1 : mSegmentWidthWeights[i]) * widthUnit, mw), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            width += mPickers[i].getMeasuredWidth();
            height = Math.max(mPickers[i].getMeasuredHeight(), height);
        }
        // The row takes the full offered width and the height of its tallest picker.
        setMeasuredDimension(w, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int paddingLeft = getPaddingLeft();
        int width = r - l - getPaddingRight();
        int paddingTop = getPaddingTop();
        int height = b - t - getPaddingBottom();

        int i;
        int x = paddingLeft;
        int w;

        float dx, dy;

        // Container width to fill
        int totalWidth = width - x;
        int totalHeight = height - paddingTop;
        int width_with_margins = 0;
        for(i = 0 ; i< mPickers.length ; i++) {
            w = mPickers[i].getMeasuredWidth() + ItemMargin *2;
            width_with_margins += w;
        }
        // The leftover width is split evenly on both sides. Example: a width of 300 with pickers
        // of 100 and 80 and a margin of 4 gives 188, so the row starts 56 pixels to the right.
        x += (int) ((totalWidth - width_with_margins) * 0.5f);

        // For each pickers
        for(i = 0 ; i< mPickers.length ; i++) {
            w = mPickers[i].getMeasuredWidth();
            dx = x + ItemMargin;
            // Each picker is centered vertically in the padded height, so pickers of different
            // heights line up on their middles.
            dy = paddingTop + (totalHeight - mPickers[i].getMeasuredHeight()) * 0.5f;
            mPickers[i].layout((int)dx, (int)dy, (int)(dx + w), (int)(dy + mPickers[i].getMeasuredHeight()));
            // The next picker starts after this one's width plus a margin on each side.
            x += w + ItemMargin *2;
        }
    }

    /**
     * Walks the child tree recursively and sets every EditText it finds to the given size in sp.
     * This reaches the pickers' text fields without a picker-specific API.
     */
    public static void setPickerObjectTextSize(ViewGroup parent, float textSize) {
        int childCount = parent.getChildCount();
        View view;
        for(int i = 0; i < childCount; ++i) {
            view = parent.getChildAt(i);
            if (view instanceof EditText) {
                try {
                    ((EditText)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else if (view instanceof ViewGroup) {
                setPickerObjectTextSize((ViewGroup)view, textSize);
            }
        }
        parent.invalidate();
    }
}
