/*
 * Builds a single-line text input row entirely in code: an EditText, a thin separator and an icon
 * view laid out horizontally and right-aligned. Underline backgrounds drawn by EditTextFocusShape
 * switch with focus and selection. onUpdateRowFromDataSource sets the input type, IME action,
 * hint, text and icon from EditTextRowData. Each text change is stored in
 * mDataSource.CurrentString before EditTextRowListener.onTextEdited is called, so the data always
 * holds what the field shows.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.LinearCollectionCell;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.NemoStyles;

public class EditTextRow extends LinearCollectionCell<EditTextRowData>
{
	
	////////////////////////////////////////////// EditText Shape ////////////////////////////////////////
	public static class EditTextFocusShape extends Shape
	{
		protected boolean	mShowShadow		= false;
		protected int		mStrokeWidth	= 1;
		
		
		public EditTextFocusShape(boolean showShadow, int strokeWidth)
		{
			mShowShadow = showShadow;
			mStrokeWidth = strokeWidth;
		}
		
		
		public EditTextFocusShape(boolean showShadow)
		{
			mShowShadow = showShadow;
		}
				
		
		public EditTextFocusShape()
		{
		}
		
		
		@Override
		public void draw(Canvas canvas, Paint paint)
		{
			// The left end starts outside the canvas
			final int margin = KamanResources.dpToPx(-20);
			// If dpToPx doubles values, a 300x60 px canvas gives height 56, width 296 and margin
			// -40. The line then runs from (-40,56) to (296,56), and the ticks rise to y=36.
			final int height = canvas.getHeight() - KamanResources.dpToPx(2);
			final int width = canvas.getWidth() - KamanResources.dpToPx(2);
			paint.setStrokeWidth(KamanResources.dpToPx(mStrokeWidth));
			
			if (mShowShadow) {
				// The glow uses the paint's own color with a 5dp blur. Each ShapeDrawable here has
				// its own Paint, so only the focused shape gets it.
				paint.setShadowLayer(KamanResources.dpToPx(5), 0, 0, paint.getColor());
			}
			
			canvas.drawLine(margin, height, width, height, paint);
			canvas.drawLine(margin, height, margin, height - KamanResources.dpToPx(10), paint);
			canvas.drawLine(width, height, width, height - KamanResources.dpToPx(10), paint);   
		}
		
	}
	
	
	////////////////////////////////////////////// EditText Listeners ////////////////////////////////////
	public interface EditTextRowListener
	{
		void onTextEdited(EditTextRow editTextRow, EditTextRowData rowData);
	}
	
	
	/********************************************** Variables ********************************************/
	////////////////////////////////////////////// Views /////////////////////////////////////////////////
	public EditText				mEditText;
	public IconTextView			mAwesomeIcon;
	public TextView				mSubString;
	
	
	////////////////////////////////////////////// Styles ////////////////////////////////////////////////
	public ShapeDrawable		mEditTextShapeNormal;
	public ShapeDrawable		mEditTextShapeFocused;
	public ShapeDrawable		mEditTextShapeActive;
	
	
	/********************************************** Functions ********************************************/
	////////////////////////////////////////////////////////////////////////////////////////////////////
	protected void init()
	{
		Context			context;
		LayoutParams	layoutParams;
		View			separatorView;
		int				separatorWidth;
		int				margin;
		int				marginWidth;
		
		context			= getContext();
		mEditText		= new EditText(context);
		mAwesomeIcon	= new IconTextView(context);
		mSubString		= new TextView(context);
		
		
		setGravity(Gravity.RIGHT);
		setOrientation(HORIZONTAL);
		
		// The icon gets a fixed 50dp square, centred.
		layoutParams = new LayoutParams(KamanResources.dpToPx(50), KamanResources.dpToPx(50));
		layoutParams.gravity = Gravity.CENTER;
		
		mAwesomeIcon.setGravity(Gravity.CENTER);
		mAwesomeIcon.setLayoutParams(layoutParams);
		mAwesomeIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, NemoStyles.EditTextAwesomeIconSizePX);
		mAwesomeIcon.setTextColor(Color.DKGRAY);
		mAwesomeIcon.setShadowLayer(0.1f, KamanResources.dpToPx(1), 0.850f * KamanResources.dpToPx(2), NemoStyles.EditTextAwesomeIconShadowColor);
		
		margin = KamanResources.dpToPx(5);
		marginWidth = KamanResources.dpToPx(10);
		
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.setMargins(margin, margin, margin, margin);
		
		mEditText.setPadding(marginWidth, margin, marginWidth, margin);
		mEditText.setLayoutParams(layoutParams);
		mEditText.setGravity(Gravity.RIGHT);
		mEditText.setSingleLine(true);
		mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, NemoStyles.EditTextValueSizePX);
		mEditTextShapeNormal = new ShapeDrawable(new EditTextFocusShape());
		mEditTextShapeNormal.getPaint().setColor(NemoStyles.EditTextShapeNormalColor);
		mEditTextShapeFocused = new ShapeDrawable(new EditTextFocusShape(true, 2));
		mEditTextShapeFocused.getPaint().setColor(NemoStyles.EditTextShapeFocusedColor);
		mEditTextShapeActive = new ShapeDrawable(new EditTextFocusShape());
		mEditTextShapeActive.getPaint().setColor(NemoStyles.EditTextShapeActiveColor);
		
		StateListDrawable stateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first entry that matches, so focused beats selected. The last
		// entry applies whenever state_active is not set.
		stateListDrawable.addState(new int[]{android.R.attr.state_focused}, mEditTextShapeFocused);
		stateListDrawable.addState(new int[]{android.R.attr.state_selected}, mEditTextShapeActive);
		stateListDrawable.addState(new int[]{-android.R.attr.state_active}, mEditTextShapeNormal);
		
		// setBackground exists from API 16 (Jelly Bean) on; older versions use
		// setBackgroundDrawable instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mEditText.setBackground(stateListDrawable);
		} else {
			mEditText.setBackgroundDrawable(stateListDrawable);
		}
		
		mEditText.setTextColor(NemoStyles.EditTextValueColor);
		mEditText.setHintTextColor(NemoStyles.EditTextPlaceholderColor);
				
		separatorView = new View(context);
		
		separatorWidth = KamanResources.dpToPx(2);
		
		separatorView.setBackgroundColor(NemoStyles.EditTextAwesomeIconShadowColor);
		// The separator is 1dp wide and as tall as the row.
		separatorView.setLayoutParams(new LayoutParams(KamanResources.dpToPx(1), LayoutParams.MATCH_PARENT));
		separatorView.setPadding(separatorWidth, margin, separatorWidth, margin);
		
		// With horizontal orientation the order of addView fixes the order on screen: text field,
		// then separator, then icon.
		addView(mEditText);
		addView(separatorView);
		addView(mAwesomeIcon);
		
		margin = KamanResources.dpToPx(10);
				
		// The row's own layout params are GridLayoutManager params with 10dp margins, so they fit
		// a RecyclerView using that manager.
		GridLayoutManager.LayoutParams params = new GridLayoutManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, margin, margin, margin);
		
        setLayoutParams(params);
				
		setBackgroundColor(NemoStyles.EditTextBackgroundColor);
    }
	
	
    @Override
    public void onUpdateRowFromDataSource()
    {
		// CommonString and Username both map to plain text. Each case sets the whole input type,
		// so nothing is left from an earlier bind.
		switch (mDataSource.Type)  {
			case CommonString:
			case Username:
				mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
			case Numbers:
				mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			case Password:
				mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				break;
			case PhoneNumber:
				// Phone and Email set the whole input type, so no bits remain from an earlier
				// type, including a previous bind of a recycled row.
				mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
				break;
			case Email:
				mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
		}
		
		// Next lets the keyboard move focus to the following field; any other Action shows Done
		// instead.
		if (mDataSource.Action == EditTextRowData.EditTextAction.Next) {
			mEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		} else {
			mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		
		mEditText.setHint(mDataSource.Placeholder);
		// setText fires the TextWatcher, so binding writes the same string back into CurrentString
		// and calls the listener once.
		mEditText.setText(mDataSource.CurrentString);
		mSubString.setText("");
		mAwesomeIcon.setText(mDataSource.AwesomeIcon, TextView.BufferType.SPANNABLE);
		
    }
	
	
	public EditTextRow(Context context)
	{
		super(context);
	}
	
	
	public EditTextRow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	@Override
	public void GrabChildren()
	{
        try {
            init();
        }
		catch (Exception e)
		{
        }
		
		mEditText.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
			}
		});
		
		
		
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// This runs on every keystroke or replacement, including text set from code.
				onChangeListener(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		
	}
	
	
	/**
	 * The text is stored before the listener is called, so the listener reads the new
	 * CurrentString. With no listener the text is still stored.
	 */
	private void onChangeListener(String string) {
		mDataSource.CurrentString = string;
		if (mDataSource.Listener != null) {
			mDataSource.Listener.onTextEdited(EditTextRow.this, mDataSource);
		}
	}
	
}
