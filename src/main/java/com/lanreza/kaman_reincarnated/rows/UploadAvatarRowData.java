/*
 * Holds an UploadAvatarRow's user, optional chosen bitmap, button state and tap listener. It
 * starts in Choose, not clickable, with ID 0. An update from another row copies only User, keeping
 * Avatar, State and Listener.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.graphics.Bitmap;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelUser;

public class UploadAvatarRowData extends Row<UploadAvatarRowData> {

	public Bitmap Avatar;
	public ModelUser User;
	public UploadAvatarListener Listener;
	public SendButtonState State;

	/**
	 * The row maps Choose and Send to enabled button labels and Waiting to a disabled one.
	 */
	public enum SendButtonState {
		Choose,
		Send,
		Waiting
	}

	public UploadAvatarRowData(ModelUser user, UploadAvatarListener listener) {
		super(0L, R.layout.row_upload_avatar);
		this.User = user;
		this.State = SendButtonState.Choose;
		this.Listener = listener;
		isClickable = false;
	}

	@Override
	public void ApplyUpdatesFromRowData(UploadAvatarRowData other) {
		User = other.User;
	}

	public interface UploadAvatarListener {
		void onChooseAvatar();
		void onSendAvatar();
	}
}
