/*
 * Shows the header of a conversation post: the sender name, the Persian date and the sender
 * avatar. _UpdateRowFromDataSource fills these from the bound conversation, using whatever avatar
 * the bitmap cache already holds, and stores the key "u" plus the sender ID. While attached, the
 * row listens for Image events and replaces the avatar when an AvatarFetched entry with that key
 * arrives. GrabChildren subscribes and onDetachedFromWindow unsubscribes.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.results.BitmapEntry;
import com.lanreza.kaman_reincarnated.core.events.AvatarFetchEvent;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.BitmapCache;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

import java.util.Locale;

public class TeacherPostTitleRow extends KamanLinearRow<ConversationRowData> implements MessageListener {

    private TextView mNameView  ;
    private TextView mDateView  ;
    private ImageView mAvatarView;

    private String mAvatarKey ;


    public TeacherPostTitleRow(Context context) {
        super(context);
    }

    public TeacherPostTitleRow(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void _UpdateRowFromDataSource() {
        // A post without a Sender object shows an empty name instead of failing.
        if (this.DataSource.Conversation.Sender != null)
            mNameView.setText(this.DataSource.Conversation.Sender.getFullname());
        else
            mNameView.setText("");

        /* add the date info */
        mDateView.setText(this.DataSource.Conversation.getPersianDate());

        /* show the cached avatar */
        Bitmap avatar = BitmapCache.getInstance().getAvatar(this.DataSource.Conversation.SenderID);
        // If the cache returns null, the view is cleared, dropping any avatar left from earlier
        // data until the fetch event arrives.
        mAvatarView.setImageBitmap(avatar);

        // For sender ID 7 the key is "u7"; onMessage compares it with the key of each fetched
        // entry.
        mAvatarKey = String.format(Locale.UK, "u%d", this.DataSource.Conversation.SenderID);
    }



    @Override
    public void GrabChildren() {
        mNameView= (TextView)findViewById(R.id.nc_teacher_post_title_name);
        mDateView= (TextView)findViewById(R.id.nc_teacher_post_title_date);

        mAvatarView = (ImageView)findViewById(R.id.nc_teacher_post_title_avatar);

        EventBus.getInstance().addListener(SectionType.Image, this);
    }

    @Override
    public void onMessage(SectionType sender, int message, Object params) {
        // Only the message type and the key are checked here; no loader type is compared.
        if(sender == SectionType.Image && message == AvatarFetchEvent.AvatarFetched.getValue())
        {
            BitmapEntry entry = (BitmapEntry)params ;
            if(entry.key.equals(this.mAvatarKey))
            {
                mAvatarView.setImageBitmap(entry.bitmap);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        /* stop listening for message from the event bus */
        EventBus.getInstance().removeListener(SectionType.Image ,this );
    }
}
