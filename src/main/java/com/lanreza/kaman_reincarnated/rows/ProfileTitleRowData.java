/*
 * Holds the data for the profile header row: the user whose id builds the avatar URL, a balance
 * string, and a listener for avatar taps. It uses the row_profile_title layout under id 0, and the
 * row as a whole is not clickable.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.graphics.Bitmap;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelUser;

import java.lang.ref.WeakReference;

public class ProfileTitleRowData extends Row<ProfileTitleRowData> {
    public ModelUser    User;
    public Bitmap       Avatar;
    public String       BalanceString;

    public interface ProfileTitleRowListener {
        void onAvatarTouched(ProfileTitleRow row, ProfileTitleRowData rowData);
    }

    /**
     * Held weakly so this row data does not keep the listener alive; the row checks the referent
     * for null before each call.
     */
    public WeakReference<ProfileTitleRowListener> Listener;

    public ProfileTitleRowData(ModelUser user, String balanceString, ProfileTitleRowListener listener) {
        super(0, R.layout.row_profile_title);
        this.User = user;
        this.BalanceString = balanceString;
        this.Listener = new WeakReference<ProfileTitleRowListener>(listener);
        isClickable = false;
    }

    @Override
    public void ApplyUpdatesFromRowData(ProfileTitleRowData newData) {

    }
}
