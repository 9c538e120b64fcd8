/*
 * Lets the user pick and upload a profile image. _UpdateRowFromDataSource shows either the chosen
 * bitmap or the user's current server avatar, and sets the button from the data's State. Taps on
 * the button or image go to the data's UploadAvatarListener. onMessage takes avatar bitmaps from
 * the event bus, and onDetachedFromWindow removes the row from the bus.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.events.AvatarFetchEvent;
import com.lanreza.kaman_reincarnated.core.events.MediaType;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.results.BitmapEntry;
import com.lanreza.kaman_reincarnated.rows.custom_views.SquareImage;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

import java.util.Locale;

public class UploadAvatarRow extends KamanLinearRow<UploadAvatarRowData> implements MessageListener {
	protected SquareImage mAvatarView;
	protected TextView mTextView;
	protected Button mButton;
	protected ProgressBar mSpinner;
	/**
	 * onMessage accepts an incoming avatar bitmap only when its key equals this value.
	 */
	protected String mAvatarKey;

	@Override
	public void _UpdateRowFromDataSource() {
		mSpinner.setVisibility(INVISIBLE);
		// With no local bitmap, the server avatar for the user's ID loads with a placeholder shown
		// meanwhile. Locale.UK keeps the %d digits ASCII whatever the device locale.
		if (DataSource.Avatar == null) {
			String url = ApiClient.getInstance().buildUrl(String.format(Locale.UK, "/avatar/user/%d", DataSource.User.ID));
			Glide.with(getContext()).load(url).placeholder(R.drawable.teacher_avatar_placeholder).crossFade().into(mAvatarView);
		}else {
			// The view is cleared and then given the chosen bitmap.
			mAvatarView.setImageDrawable(null);
			mAvatarView.setImageBitmap(DataSource.Avatar);
			mAvatarView.requestLayout();
		}

		// Choose and Send leave the button enabled; any other state, which is Waiting, disables
		// it.
		if (DataSource.State == UploadAvatarRowData.SendButtonState.Choose) {
			mButton.setText(ArabicShaper.shape("یک تصویر انتخاب کنید"));
			mButton.setEnabled(true);
		}else if (DataSource.State == UploadAvatarRowData.SendButtonState.Send) {
			mButton.setText(ArabicShaper.shape("ارسال این تصویر"));
			mButton.setEnabled(true);
		}else {
			mButton.setText(ArabicShaper.shape("در حال ارسال"));
			mButton.setEnabled(false);
		}

		KamanResources.setStateBackground(mButton, Color.WHITE, ContextCompat.getColor(getContext(), R.color.KamanButtonTextColor));
	}

	@Override
	public void GrabChildren() {
		mSpinner = (ProgressBar) findViewById(R.id.nc_upload_avatar_row_spinner);
		mAvatarView = (SquareImage) findViewById(R.id.nc_upload_avatar_row_avatar);
		mTextView = (TextView) findViewById(R.id.nc_upload_avatar_row_string);
		mButton = (Button) findViewById(R.id.nc_upload_avatar_row_button);

		// These labels apply before any data is bound.
		mButton.setText(ArabicShaper.shape("یک تصویر انتخاب کنید"));
		mTextView.setText(ArabicShaper.shape("یک تصویر برای پروفایل خود انتخاب کنید"));
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens without a listener. Send calls onSendAvatar and shows the
				// sending label at once without changing State, so a later rebind redraws the
				// button from State. Waiting does nothing.
				if (DataSource.Listener != null) {
					if (DataSource.State == UploadAvatarRowData.SendButtonState.Send) {
						DataSource.Listener.onSendAvatar();
						mButton.setText(ArabicShaper.shape("در حال ارسال"));
						mButton.setEnabled(false);
					}else if (DataSource.State == UploadAvatarRowData.SendButtonState.Choose){
						DataSource.Listener.onChooseAvatar();
					}
				}
			}
		});
		// Tapping the image always asks to choose one, whatever the State.
		mAvatarView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DataSource.Listener != null) {
					DataSource.Listener.onChooseAvatar();
				}
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		// The row leaves the bus before the base detach runs, so image events stop reaching a
		// detached row.
		EventBus.getInstance().removeListener(SectionType.Image, this);
		super.onDetachedFromWindow();
	}

	public UploadAvatarRow(Context context) { super(context); }

	public UploadAvatarRow(Context context, AttributeSet attrs) { super(context, attrs); }

	@Override
	public void onMessage(SectionType section, int EventType, Object object) {
		// Only avatar-fetched events in the image section are handled, and their object must be a
		// BitmapEntry.
		if (section == SectionType.Image && EventType == AvatarFetchEvent.AvatarFetched.getValue()) {
			BitmapEntry entry = (BitmapEntry) object;
			if (entry.loader == MediaType.Avatar && entry.key.equals(mAvatarKey)) {
				// Storing the bitmap in the data keeps it across rebinds, where
				// _UpdateRowFromDataSource shows it instead of loading from the server.
				DataSource.Avatar = entry.bitmap;
				mAvatarView.setImageBitmap(entry.bitmap);
				mSpinner.setVisibility(INVISIBLE);
			}
		}
	}
}
