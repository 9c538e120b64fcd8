/*
 * Renders a teacher profile header with the teacher's avatar and global message. Both constructors
 * look up the child views and subscribe to Image events on the bus. UpdateDetails records the
 * teacher, shows the cached avatar and the shaped message. onMessage later swaps in a fetched
 * avatar whose key is "u" plus that teacher's ID. The listener is removed when the view detaches
 * from the window.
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
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.BitmapCache;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.models.ModelUserTeacher;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

import java.util.Locale;

public class TeacherProfileTitle extends KamanLinearRow<TeacherProfileTitleData>  implements  MessageListener{

    protected TextView mGlobalMessage ;
    protected ImageView mAvatar ;
    protected ModelUserTeacher mTeacher; /* stores the current / recent teacher object */

    public  TeacherProfileTitle(Context context )
    {
        super(context) ;

        GrabChildren();

    }

    public TeacherProfileTitle(Context context , AttributeSet attrs)
    {
        super(context, attrs );
        GrabChildren() ;
    }

    public void _UpdateRowFromDataSource()
    {
          /* load the data into data object */
             this.UpdateDetails(DataSource.Teacher);
    }

    public void GrabChildren()
    {
        /* grab the children */
        mGlobalMessage = (TextView)findViewById(R.id.nc_teacher_profile_title_message);
        mAvatar        = (ImageView)findViewById(R.id.nc_teacher_profile_title_avatar);

        /* register to get the bit maps */
        EventBus.getInstance().addListener(SectionType.Image , this );
    }

    /**
     * Requires mTeacher to be set, as UpdateDetails does before calling it. The cached bitmap,
     * possibly null, replaces the current image.
     */
    public void GrabAvatar()
    {
        Bitmap tempMap = BitmapCache.getInstance().getAvatar(mTeacher.ID) ;
        mAvatar.setImageBitmap(tempMap);
    }

    public void UpdateDetails(ModelUserTeacher theTeacher )
    {
            this.mTeacher = theTeacher ;
            // A null message view means the children are not looked up yet, so GrabChildren runs
            // and subscribes. Otherwise the listener is added again, restoring the subscription
            // that onDetachedFromWindow removes.
            if(mGlobalMessage == null)
               GrabChildren();
            else
               EventBus.getInstance().addListener(SectionType.Image , this);

            /* update the children */
            GrabAvatar() ;

            // A null global message shows as empty text instead of leaving text from an earlier
            // teacher.
            if(theTeacher.Teacher.GlobalMsg != null)
               mGlobalMessage.setText(ArabicShaper.shape(theTeacher.Teacher.GlobalMsg));
            else
               mGlobalMessage.setText("");
    }

    @Override
    public void onMessage(SectionType sender, int message, Object params) {
          if(sender == SectionType.Image)
          {
              if(message == AvatarFetchEvent.AvatarFetched.getValue()) {
                  BitmapEntry ent = (BitmapEntry) params;
                  // The mTeacher check covers events that arrive before any teacher is bound.
                  if (mTeacher != null && ent.key.equals(String.format(Locale.UK, "u%d", mTeacher.ID))) {
                      mAvatar.setImageBitmap(ent.bitmap);
                  }
              }
          }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().removeListener(SectionType.Image , this);
    }
}
