/*
 * Renders one chat message from a ConversationRowData: its text or a cached media bitmap, a
 * sending spinner or a status icon, the sender name and the avatar. GrabChildren looks up the
 * child views and registers the row for Image events on the EventBus, and onDetachedFromWindow
 * removes it again. Each bind stores keys built from the sender and message IDs. onMessage
 * compares incoming bitmaps against those keys, so an image fetched later lands only in the row
 * now showing that sender or message.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.BitmapCache;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.events.AvatarFetchEvent;
import com.lanreza.kaman_reincarnated.core.events.MediaType;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.results.BitmapEntry;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

import java.util.Locale;

public class MessageRow extends KamanLinearRow<ConversationRowData> implements MessageListener {
    private TextView mTextView, mSenderNameView;
    private ImageView mMediaView, mAvatar, mStatus;
    private ProgressBar mProgress;
    /**
     * Keys compared with BitmapEntry.key in onMessage. They are rewritten on every bind, so a
     * reused row ignores bitmaps meant for the message it showed before.
     */
    private String mAvatarKey, mMediaKey;


    public MessageRow(Context context) {
        super(context);
    }

    public MessageRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void _UpdateRowFromDataSource() {
        // The hidden view is set INVISIBLE rather than GONE, so it still takes its space in the
        // layout.
        if (DataSource.Conversation.isMediaMessage()) {
            Bitmap attachment = BitmapCache.getInstance().getAttachment(DataSource.Conversation.ID);
            mMediaView.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.INVISIBLE);

            if (attachment != null) {
                mMediaView.setImageBitmap(attachment);
            } else {
                // Clears any bitmap left from a previously bound message while the attachment is
                // not yet cached. A later ConversationMediaFetched event with the matching key
                // fills it in.
                mMediaView.setImageBitmap(null);
            }
        } else {
            mTextView.setText(DataSource.FarsiMessage);
            mMediaView.setVisibility(View.INVISIBLE);
            mTextView.setVisibility(View.VISIBLE);
        }

        // While sending, the spinner replaces the status icon. Otherwise the icon is picked in
        // priority order: failed first, then seen (double tick), else the single tick.
        if (DataSource.Conversation.isSending) {
            mStatus.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(VISIBLE);
        } else {
            mStatus.setVisibility(View.VISIBLE);
            mProgress.setVisibility(INVISIBLE);

            String statusIcon = "speech_tick";
            if (DataSource.Conversation.isFailed) {
                statusIcon = "speech_failed";
            } else {
                if (DataSource.Conversation.isSeen()) {
                    statusIcon = "speech_double_tick";
                }
            }

            mStatus.setImageBitmap(BitmapCache.getInstance().loadBitmap(statusIcon));
        }

        // The sender name is set only for other people's messages. For your own messages the view
        // is cleared.
        if (!DataSource.Conversation.isMyMessage()) {
            mSenderNameView.setText(DataSource.SenderName);
        } else {
            mSenderNameView.setText("");
        }

        // If the cache has no avatar yet, this sets null and clears the view. An AvatarFetched
        // event for the matching key supplies the image later.
        Bitmap avatar = BitmapCache.getInstance().getAvatar(DataSource.Conversation.SenderID);
        mAvatar.setImageBitmap(avatar);

        // For example, sender 42 gives "u42" and message 7 gives "i7". Locale.UK keeps the digits
        // ASCII whatever the device locale, so the keys match those in the BitmapEntry objects.
        mAvatarKey = String.format(Locale.UK, "u%d", DataSource.Conversation.SenderID);
        mMediaKey = String.format(Locale.UK, "i%d", DataSource.Conversation.ID);

        // Visibility and content may have changed above, so the row asks to be measured again.
        requestLayout();
    }

    @Override
    public void GrabChildren() {
        mTextView = (TextView) findViewById(R.id.nc_message_row_text);
        mStatus = (ImageView) findViewById(R.id.nc_message_row_status);
        mAvatar = (ImageView) findViewById(R.id.nc_message_row_avatar);
        mProgress = (ProgressBar) findViewById(R.id.nc_message_row_progress);
        mSenderNameView = (TextView) findViewById(R.id.nc_message_row_sender);
        mMediaView = (ImageView) findViewById(R.id.nc_message_row_media);
        // The listener is added here, when the children are grabbed, and removed in
        // onDetachedFromWindow.
        EventBus.getInstance().addListener(SectionType.Image, this);
    }


    @Override
    public void onMessage(SectionType type, int event, Object data) {
        if (type == SectionType.Image) {
            // Avatar events must also come from the Avatar loader, while media events are matched
            // on key alone.
            if (event == AvatarFetchEvent.AvatarFetched.getValue()) {
                BitmapEntry entry = (BitmapEntry) data;
                if (entry.loader == MediaType.Avatar && entry.key.equals(mAvatarKey)) {
                    mAvatar.setImageBitmap(entry.bitmap);
                }
            } else if (event == AvatarFetchEvent.ConversationMediaFetched.getValue()) {
                BitmapEntry entry = (BitmapEntry) data;
                if (entry.key.equals(mMediaKey)) {
                    mMediaView.setImageBitmap(entry.bitmap);
                    // A newly arrived media bitmap can change the media view's size, so layout is
                    // requested. The avatar branch does not do this.
                    requestLayout();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregistering stops the bus from keeping and updating a row that is no longer on screen.
        EventBus.getInstance().removeListener(SectionType.Image, this);
    }
}
