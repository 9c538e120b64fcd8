/*
 * Message input bar made of an EditText capped at 200 characters, a send button, an attach button
 * and a badge counting the characters still allowed. Taps are forwarded to a SendMessageListener
 * set through setMessageListener. Every text change stores the text in mCurrentText and redraws
 * the badge. GrabChildren must run before UpdateRowFromDataSource, because the update reads
 * mCurrentText, which GrabChildren first sets to an empty string.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.KeyboardOption;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.readystatesoftware.viewbadger.BadgeView;

public class SendMessageView extends LinearLayout implements RowPresenter {
    public interface SendMessageListener {
        void onSendMessage(String message);
        void onSendAttachment();
    }

    private BadgeView mBadge;
    private Button mAttachButton;
    private Button mSendButton;
    private EditText mEditText;
    /**
     * Optional. With no listener, send and attach taps are dropped, but the field is still cleared
     * on send.
     */
    private SendMessageListener mListener;
    private CharSequence mCurrentText;

    public SendMessageView(Context context) {
        super(context);
    }

    public SendMessageView(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    public void GrabChildren() {
        mSendButton = (Button)findViewById(R.id.nc_send_message_view_send_button);
        mEditText = (EditText)findViewById(R.id.nc_send_message_view_text);
        mAttachButton = (Button)findViewById(R.id.nc_send_message_view_attach);
        mBadge = (BadgeView)findViewById(R.id.nc_send_message_view_badge);

        mBadge.setBadgeBackgroundColor(Color.LTGRAY);
        mBadge.setTextColor(Color.WHITE);

        // The field is cleared before the TextWatcher is attached, so this reset does not redraw
        // the badge, which keeps its layout text until the first edit.
        mEditText.setText("");
        mCurrentText = "";

        mSendButton.setText(ArabicShaper.shape("ارسال"));
        mSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null)
                    mListener.onSendMessage(mEditText.getText().toString());
                // Clearing the field fires onTextChanged, which resets the badge to 200.
                mEditText.setText("");
                // Sends a HideSoftKeyboard event to the application section through the EventBus
                // after each send.
                EventBus.getInstance().dispatch(SectionType.Application, KeyboardOption.HideSoftKeyboard.getValue(), null);
            }
        });

        mAttachButton.setText(ArabicShaper.shape("تصویر"));
        mAttachButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null)
                    mListener.onSendAttachment();
            }
        });

        InputFilter[] FilterArray = new InputFilter[1];
        // Matches thresholdLength in UpdateRowFromDataSource; if one changes without the other,
        // the counter will disagree with the real limit.
        FilterArray[0] = new InputFilter.LengthFilter(200);
        mEditText.setFilters(FilterArray);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCurrentText = s;
                UpdateRowFromDataSource();
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    @Override
    public void PrepareWithParams(Row dataSource) {

    }

    @Override
    public Row getDataSource() {
        return null;
    }

    @Override
    public void UpdateRowFromDataSource() {
        // For example, 195 typed characters leave 5, shown in red, and 190 leave 10, shown in
        // white. A negative count leaves the badge unchanged.
        final int thresholdLength = 200;
        int leftChars = thresholdLength - mCurrentText.length();
        if(leftChars >= 0) {
            mBadge.setText(String.format("%d", leftChars));
            if(leftChars < 10)
                mBadge.setTextColor(Color.RED);
            else
                mBadge.setTextColor(Color.WHITE);
        }
    }

    public void setMessageListener(SendMessageListener listener) {
        mListener = listener;
    }
}
