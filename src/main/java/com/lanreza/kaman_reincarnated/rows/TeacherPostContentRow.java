/*
 * Displays the body of one conversation post in a frame row, showing either its text or its image
 * attachment. _UpdateRowFromDataSource picks the mode from the message. It shows the cached image,
 * or a spinner while the image is absent, and records the key under which the image will arrive.
 * GrabChildren registers the row on the event bus for Image events, onMessage swaps in a fetched
 * bitmap whose key matches, and onDetachedFromWindow unregisters. onMeasure sizes the row to
 * whichever child is showing.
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
import com.lanreza.kaman_reincarnated.results.BitmapEntry;
import com.lanreza.kaman_reincarnated.core.events.AvatarFetchEvent;
import com.lanreza.kaman_reincarnated.core.events.MediaType;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.BitmapCache;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanFrameRow;

import java.util.Locale;

public class TeacherPostContentRow extends KamanFrameRow<ConversationRowData> implements MessageListener {

      private ProgressBar mSpinner    ;
      private TextView mTextView      ;
      private ImageView mImageView    ;
      /**
       * Key of the attachment this row waits for, "i" plus the conversation ID. It is reset on
       * each update, so images fetched for a previously bound post no longer match.
       */
      private String    mMediaKey ;

    public TeacherPostContentRow(Context context) {
        super(context);
    }

    public TeacherPostContentRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


   public void _UpdateRowFromDataSource()
   {
       /* update the content */
        if(DataSource.Conversation.isMediaMessage())
        {
            /* show the media ( image bitmap ) */
            mImageView.setVisibility(View.VISIBLE );
            mTextView.setVisibility(View.INVISIBLE);

            /* get the so far loaded image or reset the view */
           Bitmap map = BitmapCache.getInstance().getAttachment(DataSource.Conversation.ID);

           if(map != null)
           {
               mSpinner.setVisibility(View.INVISIBLE);
               mImageView.setImageBitmap(map);
           }
           else
           {
               // Clearing the bitmap stops an image from a previously bound post from showing
               // while the spinner waits for this one.
               mImageView.setImageBitmap(null);
               mSpinner.setVisibility(View.VISIBLE);
           }
        }
       else
        {
            mImageView.setVisibility(View.INVISIBLE);
            mTextView.setVisibility(View.VISIBLE   );
            mSpinner.setVisibility(View.INVISIBLE  );
            mTextView.setText(ArabicShaper.shape(DataSource.Conversation.Message));
        }

       // The key is set for text posts too. With ID 42 the key is "i42", and Locale.UK keeps the
       // digits ASCII whatever the device locale.
       mMediaKey = String.format(Locale.UK , "i%d" , DataSource.Conversation.ID) ;
       // Asks for a new measure pass, since onMeasure sizes the row by the child that may just
       // have changed.
       requestLayout() ;
   }

   public void GrabChildren()
   {
         /* grab the children */
         mSpinner = (ProgressBar )findViewById(R.id.nc_teacher_post_content_spinner);
         mTextView = (TextView   )findViewById(R.id.nc_teacher_post_content_text   );
         mImageView = (ImageView )findViewById(R.id.nc_teacher_post_content_image  );

         /* register to the event bus for the media updates */
         EventBus.getInstance().addListener(SectionType.Image , this);
   }

    @Override
    public void onMessage(SectionType sender, int message, Object params) {
         // A match needs the Image section, the ConversationMediaFetched message, the
         // ConversationMedia loader and this row's key, so avatar bitmaps on the same bus are
         // ignored.
         if(sender == SectionType.Image && message == AvatarFetchEvent.ConversationMediaFetched.getValue() )
         {
             BitmapEntry entry =(BitmapEntry)params ;
             if(entry.loader.getValue() == MediaType.ConversationMedia.getValue())
             {
                 if(entry.key.equals(mMediaKey))
                 {
                            mImageView.setImageBitmap(entry.bitmap);
                            mSpinner.setVisibility(View.INVISIBLE);
                 }
             }
         }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The super call measures the children first. The row then takes the exact size of the
        // visible child, without adding its own padding.
        if(DataSource.Conversation.isMediaMessage())
        {
            setMeasuredDimension(mImageView.getMeasuredWidth() , mImageView.getMeasuredHeight());
        }
        else
           setMeasuredDimension(mTextView.getMeasuredWidth() , mTextView.getMeasuredHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
         EventBus.getInstance().removeListener(SectionType.Image ,this );
    }
}
