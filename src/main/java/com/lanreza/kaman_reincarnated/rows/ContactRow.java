/*
 * Draws a teacher contact row whose views are built in code rather than inflated: a round avatar
 * loaded by URL through Glide, the full name, a brief description and a like toggle with its
 * count. GrabChildren creates and adds the children and must run before _UpdateRowFromDataSource,
 * which fills them from DataSource.User. Tapping the like group while logged in flips the model's
 * Liked flag, changes Likes by one, redraws the icon and count, then tells TeacherRepository;
 * while logged out it starts a login prompt instead. For one fixed user ID the like controls are
 * hidden.
 */
package com.lanreza.kaman_reincarnated.rows;

import ui.widget.avatar.CircularAvatarView;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.joanzapata.iconify.widget.IconTextView;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.BitmapCache;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.actions.LoginPromptAction;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.education.TeacherRepository;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

import java.util.Locale;

public class ContactRow extends KamanLinearRow<ContactRowData> {

    private CircularAvatarView mAvatar;
    private TextView mSubtitle;
    private TextView mTitle;
    private IconTextView mLikeIcon;
    private TextView mLikesCount;
    /**
     * Holds the most recent login prompt action; each logged-out tap replaces it.
     */
    private LoginPromptAction mAuthTask;
    private String mAvatarKey;

    public ContactRow(Context context) {
        super(context);
    }

    public ContactRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        // The path is built from the user ID, so ID 42 gives "/avatar/user/42" before buildUrl;
        // Locale.UK keeps the digits ASCII whatever the device locale.
        String avatarKey = ApiClient.getInstance().buildUrl(String.format(Locale.UK,"/avatar/user/%d", DataSource.User.ID));
        // The placeholder drawable shows until the image loads, then it fades in.
        Glide.with(getContext()).load(avatarKey).placeholder(R.drawable.teacher_avatar_placeholder).crossFade().into(mAvatar);
        mTitle.setText(DataSource.User.getFullName());
        mSubtitle.setText(DataSource.User.Teacher.BriefDesc);
        // Without a locale argument the default locale's digits are used, so the count may show in
        // local digits unlike the avatar path.
        mLikesCount.setText(String.format("%d", DataSource.User.Likes));

        // For user ID 986 the like icon and count are hidden; INVISIBLE keeps their space, and
        // every other user gets both shown again since rows are reused.
        if (DataSource.User.ID == 986)
        {
            mLikeIcon.setVisibility(INVISIBLE);
            mLikesCount.setVisibility(INVISIBLE);
        }
        else
        {
            mLikeIcon.setVisibility(VISIBLE);
            mLikesCount.setVisibility(VISIBLE);

            // A liked user gets a filled red heart, otherwise an outline black heart; both turn
            // white while pressed.
            if (DataSource.User.Liked)
            {
                mLikeIcon.setText("{fa-heart}");
                // ColorStateList picks the first matching state set, so pressed is listed first
                // and the negated attribute covers every other case.
                mLikeIcon.setTextColor(new ColorStateList(
                        new int[][] {
                                new int[] { android.R.attr.state_pressed },
                                new int[] { -android.R.attr.state_pressed }
                        },
                        new int[] { Color.WHITE, Color.RED }
                ));
            }
            else
            {
                mLikeIcon.setText("{fa-heart-o}");
                mLikeIcon.setTextColor(new ColorStateList(
                        new int[][] {
                                new int[] { android.R.attr.state_pressed },
                                new int[] { -android.R.attr.state_pressed }
                        },
                        new int[] { Color.WHITE, Color.BLACK }
                ));
            }
        }

        // The second colour is the row's Color, which ContactRowData defaults to opaque black.
        KamanResources.setStateBackground(this, Color.WHITE, DataSource.Color);
    }

    /**
     * Children are created here rather than found by id because this row has no layout resource.
     */
    @Override
    public void GrabChildren() {
        Context context = getContext();

        mAvatar = new CircularAvatarView(context);
        mTitle =  new TextView(context);
        mSubtitle = new TextView(context);
        mLikeIcon = new IconTextView(context);
        mLikesCount = new TextView(context);

        // mAvatar is the image.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(KamanResources.dpToPx(50), KamanResources.dpToPx(50));
        // Margins place the 50dp avatar with more space on the right, towards the like group.
        params.setMargins(KamanResources.spacing5, KamanResources.spacing10, KamanResources.spacing20, KamanResources.spacing10);
        mAvatar.setLayoutParams(params);
        // The cached placeholder bitmap shows until the first refresh starts the Glide load.
        mAvatar.setImageBitmap(BitmapCache.getInstance().getPlaceholder());
        mAvatar.setBorderColor(Color.BLACK);
        mAvatar.setBorderWidth(KamanResources.dpToPx(4));
        mAvatar.setBorderOverlay(true);

        // Like layout
        LinearLayout like = new LinearLayout(context);
        // An 80dp wide group holding the heart and count, the full row height, which is the tap
        // target for liking.
        params = new LinearLayout.LayoutParams(KamanResources.dpToPx(80), ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0,0, KamanResources.spacing5,0);
        like.setLayoutParams(params);
        like.setOrientation(LinearLayout.HORIZONTAL);

        // mLikeIcon is the IconTextView icon.
        mLikeIcon.setText("{fa-heart}");
        // The icon starts as a black filled heart; each refresh replaces the text and colours from
        // the user's Liked flag.
        mLikeIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        // Icon and count take their pressed state from the like group, so both turn white while
        // that group is pressed.
        mLikeIcon.setDuplicateParentStateEnabled(true);
        mLikeIcon.setPadding(KamanResources.spacing2, KamanResources.spacing25, KamanResources.spacing2, 0);
        mLikeIcon.setTextColor(new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_pressed },
                        new int[] { -android.R.attr.state_pressed }
                },
                new int[] { Color.WHITE, Color.BLACK }
        ));

        // mLikesCount is the likes count.
        mLikesCount.setText("123");
        // The "123" text is only shown until the first refresh sets the real count.
        mLikesCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mLikesCount.setDuplicateParentStateEnabled(true);
        mLikesCount.setPadding(KamanResources.spacing5, KamanResources.spacing15, KamanResources.spacing5, 0);
        mLikesCount.setTextColor(new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_pressed },
                        new int[] { -android.R.attr.state_pressed }
                },
                new int[] { Color.WHITE, Color.BLACK }
        ));

        like.addView(mLikeIcon);
        like.addView(mLikesCount);

        // The listener is set once, reads DataSource at tap time, and so always acts on the row's
        // current user.
        like.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out taps never change Liked or Likes.
                if (AccountManager.getInstance().isLoggedIn())
                {
                    if (DataSource.User.Liked)
                    {
                        // The model is changed and the view redrawn before the repository call, so
                        // the row shows the tap at once.
                        DataSource.User.Liked = false;
                        mLikeIcon.setText("{fa-heart-o}");
                        mLikeIcon.setTextColor(new ColorStateList(
                                new int[][] {
                                        new int[] { android.R.attr.state_pressed },
                                        new int[] { -android.R.attr.state_pressed }
                                },
                                new int[] { Color.WHITE, Color.BLACK }
                        ));
                        // The pre-decrement changes the stored count before formatting, so 5 likes
                        // becomes 4 both shown and kept.
                        mLikesCount.setText(String.format("%d", --DataSource.User.Likes));

                        TeacherRepository.getInstance().setLiked(DataSource.User, false);
                    }
                    else
                    {
                        DataSource.User.Liked = true;
                        mLikeIcon.setText("{fa-heart}");
                        mLikeIcon.setTextColor(new ColorStateList(
                                new int[][] {
                                        new int[] { android.R.attr.state_pressed },
                                        new int[] { -android.R.attr.state_pressed }
                                },
                                new int[] { Color.WHITE, Color.RED }
                        ));
                        // The pre-increment changes the stored count first, so 4 likes becomes 5
                        // both shown and kept.
                        mLikesCount.setText(String.format("%d", ++DataSource.User.Likes));

                        TeacherRepository.getInstance().setLiked(DataSource.User, true);
                    }
                }
                else
                {
                    // The prompt runs with the row's context; the like state stays as it was.
                    mAuthTask = new LoginPromptAction(null, getContext());
                    mAuthTask.StartAction(null);
                }
            }
        });

        // Layout for texts.
        LinearLayout texts = new LinearLayout(context);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The 15dp right margin separates the texts from the avatar added after them.
        params.setMargins(0,0,KamanResources.spacing15,0);
        texts.setLayoutParams(params);
        texts.setOrientation(LinearLayout.VERTICAL);

        // mTitle is the first line of the text group
        mTitle.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        // The title is right-aligned and vertically centred in its 40dp line, and turns white
        // while pressed like the others.
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitle.setDuplicateParentStateEnabled(true);
        mTitle.setPadding(KamanResources.spacing2, KamanResources.spacing2, KamanResources.spacing2, 0);
        mTitle.setTextColor(new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_pressed },
                        new int[] { -android.R.attr.state_pressed }
                },
                new int[] { Color.WHITE, Color.BLACK }
        ));

        // mSubtitle is the second line of the text group
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, KamanResources.dpToPx(30));
        // These params belong to the subtitle and are applied when it is added below: full width,
        // 30dp tall, 5dp margins on the right and bottom.
        params.setMargins(0,0, KamanResources.spacing5, KamanResources.spacing5);
        mSubtitle.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        mSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mSubtitle.setDuplicateParentStateEnabled(true);
        mSubtitle.setPadding(KamanResources.spacing2, 0, KamanResources.spacing2, 0);
        // The subtitle is blue at rest and white while pressed.
        mSubtitle.setTextColor(new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_pressed },
                        new int[] { -android.R.attr.state_pressed }
                },
                new int[] { Color.WHITE, Color.BLUE }
        ));

        // The title line is 40dp tall and the subtitle 30dp, stacked inside the 70dp row.
        texts.addView(mTitle, ViewGroup.LayoutParams.MATCH_PARENT, KamanResources.dpToPx(40));
        texts.addView(mSubtitle, params);

        // Set all subviews
        this.setLayoutParams(new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, KamanResources.dpToPx(70)));
        // The row's own params are GridLayoutManager ones, a 70dp tall full-width cell for a
        // RecyclerView grid.
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.RIGHT);
        // Children go in as texts, avatar, like group; in this horizontal layout that sets their
        // left-to-right order.
        this.addView(texts);
        this.addView(mAvatar);
        this.addView(like);
    }


}
