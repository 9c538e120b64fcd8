/*
 * Binds the profile header row. GrabChildren caches the child views, sets two fixed labels and
 * routes avatar taps to the row data's weakly held listener. _UpdateRowFromDataSource later fills
 * in the greeting, the balance and phone badges, and the avatar image. The greeting and phone
 * number come from the AccountManager's current user, but the avatar URL uses the user id stored
 * in ProfileTitleRowData, so the two differ if the row data holds another user. GrabChildren must
 * run before any update, because the update reads the cached views.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.joanzapata.iconify.Iconify;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.rows.custom_views.SquareImage;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Locale;

public class ProfileTitleRow extends KamanLinearRow<ProfileTitleRowData> {
    private TextView            mTitleView;
    private BadgeView           mBalanceView;
    private SquareImage         mAvatarView;
    private TextView            mDetailsView;
    private TextView            mBalanceString;
    private BadgeView           mPhoneView;
    private ProgressBar         mSpinner;

    public ProfileTitleRow(Context context) {
        super(context);
    }

    public ProfileTitleRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void GrabChildren() {
        mTitleView = (TextView)findViewById(R.id.nc_profile_row_title);
        mBalanceView = (BadgeView)findViewById(R.id.nc_profile_row_balance);
        mDetailsView = (TextView)findViewById(R.id.nc_profile_row_details);
        mAvatarView = (SquareImage)findViewById(R.id.nc_profile_row_avatar);
        mBalanceString = (TextView)findViewById(R.id.nc_profile_row_balance_string);
        mPhoneView = (BadgeView)findViewById(R.id.nc_profile_row_phone);
        mSpinner = (ProgressBar)findViewById(R.id.nc_profile_row_spinner);

        // Both fixed labels go through ArabicShaper before they are set, as the greeting does
        // later.
        mBalanceString.setText(ArabicShaper.shape("موجودی شما "));
        mDetailsView.setText(ArabicShaper.shape("شما با افزایش موجودی حسابتان علاوه بر هدیه ای که از نمونه دریافت خواهید کرد، می توانید به راحتی محتوای آموزشی مورد نظرتان را خریداری کرده و با دانلود آنها بدون نیاز به اینترنت به مدت نامحدود آن ها را در اختیار داشته باشید. "));

        mAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks are needed: the reference is null if it was never set, and the
                // referent becomes null once the listener has been garbage collected. In either
                // case the tap is ignored.
                if(DataSource.Listener != null && DataSource.Listener.get() != null)
                    DataSource.Listener.get().onAvatarTouched(ProfileTitleRow.this, DataSource);
            }
        });
    }

    @Override
    public void _UpdateRowFromDataSource() {
        mTitleView.setText(ArabicShaper.shape("خوش آمدی " + AccountManager.getInstance().getUser().getFullName()));
        mBalanceView.setVisibility(VISIBLE);
        mBalanceView.setBadgeBackgroundColor(Color.rgb(88, 168, 61));
        mBalanceView.setTextColor(Color.WHITE);

        mPhoneView.setVisibility(VISIBLE);
        mPhoneView.setBadgeBackgroundColor(Color.rgb(61, 141, 168));
        mPhoneView.setTextColor(Color.WHITE);

        // Iconify.compute expands icon markup inside the balance string into icon glyphs for
        // mBalanceView before the text is shown.
        mBalanceView.setText(Iconify.compute(getContext(), DataSource.BalanceString, mBalanceView), TextView.BufferType.NORMAL);
        mPhoneView.setText(AccountManager.getInstance().getUser().PhoneNumber);
        // Locale.UK keeps %d in ASCII digits whatever the device locale, so a user id of 42 always
        // gives the path /avatar/user/42 before buildUrl turns it into a full URL.
        String url = ApiClient.getInstance().buildUrl(String.format(Locale.UK, "/avatar/user/%d", DataSource.User.ID));
        // Glide shows the placeholder drawable until the image is loaded, then cross-fades the
        // image into the avatar view.
        Glide.with(getContext()).load(url).placeholder(R.drawable.teacher_avatar_placeholder).crossFade().into(mAvatarView);
        // The spinner is hidden only after the rest of the row has been filled.
        mSpinner.setVisibility(INVISIBLE);
    }
}
