/*
 * Shows an editable rial amount, its value in toman and the gift label that amount earns, and
 * writes the parsed amount back into the row data. GrabChildren finds and styles the views and
 * must run before _UpdateRowFromDataSource, which seeds the field from SuggestedAmount and then
 * watches edits. Each edit re-parses the text through UpdateTextValues and reports the new amount
 * to the data's listener when one is set.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.NemoStyles;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class AddCreditRow extends KamanLinearRow<AddCreditRowData>
{
    /**
     *  این ردیف در حالت بدون این عضو
     *  عملا فاقد گزارش دهی از شرایط داخلی خود خواهد بود.
     **/
    public static interface AddCreditRowEventListener
    {
        /**
         * در هنگامی که کاربر اعداد مربوط به شارژ حساب را در ردیف فوق تغییر میدهد
         * این رویداد فیرینگ میشود.
         **/
        void onAddCreditAmountChanged(AddCreditRow sender, AddCreditRowData source, int newCredit);
    }

    protected TextView mTomanView;
    protected TextView mGiftView;
    protected TextView mTitleView;
    protected TextView mUnitView;
    /**
     * Last amount parsed from the field, reset to 0 at the start of every parse; this is the value
     * sent to the listener.
     */
    protected int mCurrentAmount;

    protected EditText mAmountValue;

    /**
     * Backgrounds for the field's focused, selected and default states, built in GrabChildren.
     */
    public ShapeDrawable mEditTextShapeNormal, mEditTextShapeFocused, mEditTextShapeActive;
    
    public AddCreditRow(final Context context)
    {
        super(context);
    }

    public AddCreditRow(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void _UpdateRowFromDataSource()
    {
        // The text is set before the watcher is added, so seeding the suggested amount does not
        // notify the listener; UpdateTextValues runs directly instead.
        mAmountValue.setText("" + DataSource.SuggestedAmount);
        UpdateTextValues();

        mAmountValue.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s,
                                          final int start,
                                          final int count,
                                          final int after)
            {

            }

            @Override
            public void onTextChanged(final CharSequence s,
                                      final int start,
                                      final int before,
                                      final int count)
            {

            }

            // Fires after every edit, including one that empties the field; the listener receives
            // mCurrentAmount as UpdateTextValues has just recomputed it.
            @Override
            public void afterTextChanged(final Editable s)
            {
                UpdateTextValues();

                if (DataSource.Listener != null)
                    DataSource.Listener.onAddCreditAmountChanged(AddCreditRow.this,
                                                                 DataSource,
                                                                 mCurrentAmount);
            }
        });
    }

    /**
     * Parses the field as whole rials after removing spaces and line breaks, then fills the toman
     * view, the gift view and CurrentAmount. Example: "125 005" becomes 125005 rials, and 125005 /
     * 10 = 12500 by integer division, shown as 12،500 with the Arabic comma as grouping separator.
     * Empty or non-numeric text, or an amount beyond int range, throws NumberFormatException; the
     * catch then shows zero and resets CurrentAmount.
     */
    protected void UpdateTextValues()
    {
        // Reset first so a failed parse leaves 0 instead of the previous amount.
        mCurrentAmount = 0;

        try
        {
            // Locale.US fixes the digits and number pattern; only the grouping separator is
            // swapped.
            DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
            DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
            symbols.setGroupingSeparator('،');
            format.setDecimalFormatSymbols(symbols);

            mCurrentAmount = Integer.valueOf(mAmountValue.getText().toString().replace("\n", "").replace(" ", ""));

            mTomanView.setText(format.format(mCurrentAmount / 10) + " تومان");
            mGiftView.setText("");

            // Takes the first gift in array order whose MinAmount the amount reaches, so the
            // array's order decides which tier wins when several qualify; no match leaves the
            // label empty.
            for (int i = 0; i < DataSource.Gifts.length; i++)
                if (mCurrentAmount >= DataSource.Gifts[i].MinAmount)
                {
                    mGiftView.setText(DataSource.Gifts[i].Label);
                    break;
                }

            DataSource.CurrentAmount = mCurrentAmount;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            mGiftView.setText("");
            mTomanView.setText(ArabicShaper.shape("0 تومان"));

            DataSource.CurrentAmount = 0;
        }
    }

    @Override
    public void GrabChildren()
    {
        mGiftView = (TextView) findViewById(R.id.nc_add_credit_gift);
        mAmountValue = (EditText) findViewById(R.id.nc_add_credit_value);
        mTomanView = (TextView) findViewById(R.id.nc_add_credit_value_toman);
        mUnitView = (TextView) findViewById(R.id.nc_add_credit_string_unit);
        mTitleView = (TextView) findViewById(R.id.nc_add_credit_string_label);

        mUnitView.setText(ArabicShaper.shape(" ریال"));
        mTitleView.setText(ArabicShaper.shape("افزایش موجودی حساب"));

        mAmountValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mAmountValue.setGravity(Gravity.RIGHT);
        mAmountValue.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                 NemoStyles.EditTextValueSizePX);

        mEditTextShapeNormal = new ShapeDrawable(new EditTextRow.EditTextFocusShape());
        mEditTextShapeNormal.getPaint().setColor(NemoStyles.EditTextShapeNormalColor);

        mEditTextShapeFocused = new ShapeDrawable(new EditTextRow.EditTextFocusShape(true, 2));
        mEditTextShapeFocused.getPaint().setColor(NemoStyles.EditTextShapeFocusedColor);

        mEditTextShapeActive = new ShapeDrawable(new EditTextRow.EditTextFocusShape());
        mEditTextShapeActive.getPaint().setColor(NemoStyles.EditTextShapeActiveColor);

        // StateListDrawable uses the first entry whose states match, so focused wins over
        // selected, and the last entry covers any state without state_active.
        StateListDrawable stateShape = new StateListDrawable();
        stateShape.addState(new int[]{ android.R.attr.state_focused }, mEditTextShapeFocused);
        stateShape.addState(new int[]{ android.R.attr.state_selected }, mEditTextShapeActive);
        stateShape.addState(new int[]{ -android.R.attr.state_active }, mEditTextShapeNormal);

        // View.setBackground exists only from API 16; older devices fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16)
            mAmountValue.setBackground(stateShape);
        else
            mAmountValue.setBackgroundDrawable(stateShape);

        mAmountValue.setTextColor(NemoStyles.EditTextValueColor);
        mAmountValue.setHintTextColor(NemoStyles.EditTextPlaceholderColor);
        mAmountValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Replaces the IME_ACTION_DONE set earlier, so the keyboard shows a send action.
        mAmountValue.setImeOptions(EditorInfo.IME_ACTION_SEND);
    }

}
