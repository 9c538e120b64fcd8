/*
 * Draws a custom action bar and animates it between states described by EditableItem objects. The
 * view holds, in this order, a 50dp frame with an overlapping icon and title plus circular left
 * and right text buttons, a 1dp divider, and a row of menu icon buttons that starts at zero
 * height. The first updateWithAnimation call paints a state directly through bindState and builds
 * every animation. Later calls blend the colours, fade out the title or side buttons whose content
 * changed, and store the new state with applyState so the animation end listeners can show it.
 * Side-button and menu clicks go to the optional listener, and attachActivity supplies the window
 * whose status bar colour is animated on API 21 and later.
 */
package com.lanreza.kaman_reincarnated.activity.toolbox;

import static com.lanreza.kaman_reincarnated.core.KamanResources.createCircleDrawable;
import static com.lanreza.kaman_reincarnated.core.KamanResources.createColorStateList;
import static com.lanreza.kaman_reincarnated.core.KamanResources.darkenColor;
import static com.lanreza.kaman_reincarnated.core.KamanResources.dpToPx;
import static com.lanreza.kaman_reincarnated.core.KamanResources.lightenColor;
import static com.lanreza.kaman_reincarnated.core.KamanResources.spacing10;
import static com.lanreza.kaman_reincarnated.core.KamanResources.spacing2;
import static com.lanreza.kaman_reincarnated.core.KamanResources.spacing5;
import static com.lanreza.kaman_reincarnated.core.KamanResources.spacing50;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.AppSettings;

public class NemoActionBar extends LinearLayout implements View.OnClickListener {

    /**
     * Set only by attachActivity, which reads its window from it.
     */
    protected Activity activity;
    /**
     * Non-null only after attachActivity on API 21 or later; statusBarColorAnimator skips the
     * status bar while it is null.
     */
    protected Window window;

    // Initialization
    protected String title = "";
    /**
     * Non-null only while titleType is Image; applyState clears it for every other title type.
     */
    protected Bitmap icon;
    /**
     * leftText and rightText start as "" but become null whenever applyState stores a non-Text
     * type for that slot.
     */
    protected String leftText = "";
    protected String rightText = "";

    /**
     * The three slot types start as None in initViews and never hold NoChange, because applyState
     * stores a type only when it differs from NoChange.
     */
    protected EditableItem.ContentType titleType;
    protected EditableItem.ContentType leftType;
    protected EditableItem.ContentType rightType;

    /**
     * During an animated update backgroundColor and foregroundColor hold the colour currently
     * painted: applyState writes the target, then each animator frame overwrites it with the
     * blended value until the last frame reaches the target.
     */
    protected int backgroundColor;
    protected int titleColor;
    /**
     * Written only by statusBarColorAnimator, so it stays 0 until the first status bar animation
     * frame, and it is the start value of the next status bar transition.
     */
    protected int statusBarColor;
    protected int foregroundColor;

    /**
     * False until the first updateWithAnimation call; it selects between direct painting and
     * animated transitions there and in setActionBarVisibleStatus.
     */
    protected boolean initialized;
    /**
     * Whether the bar should be shown, taken from EditableItem.isSelected; the exit animation's
     * end listener reads it to decide whether to collapse.
     */
    protected boolean visible;

    // UI
    protected ImageView iconView;
    protected IconTextView titleView;
    protected IconTextView leftButton;
    protected IconTextView rightButton;
    protected View divider;
    protected LinearLayout buttonRow;
    /**
     * One IconButton per MENU_ICONS entry, in the same order, all held by buttonRow.
     */
    protected IconButton[] menuButtons;

    // Animations
    protected Animation titleFadeIn;
    protected Animation titleFadeOut;
    protected Animation titleFadeOutReverse;
    protected Animation titleFadeInReverse;
    protected Animation fadeIn;
    protected Animation leftFadeOut;
    protected Animation rightFadeOut;
    protected Animation enterAnimation;
    protected Animation exitAnimation;
    protected ValueAnimator backgroundColorAnimator;
    protected ValueAnimator statusBarColorAnimator;
    protected ValueAnimator buttonColorAnimator;
    protected ValueAnimator heightAnimator;

    // Extra
    public static final String[] MENU_ICONS = new String[]{"{fa-gear}", "{fa-money}", "{fa-home}", "{fa-bookmark}", "{fa-hdd-o}"};
    /**
     * Open height of buttonRow in dp; the height listener converts each animated value with
     * dpToPx.
     */
    protected static int expandedHeight = 70;
    /**
     * Last height of buttonRow in dp, written on every height frame. toggleButtonRow starts from
     * it, so a toggle during an animation continues from the current height: reversing at 30
     * animates 30 to 0 instead of jumping.
     */
    protected int currentHeight;
    protected static int margin = (int) AppSettings.getInstance().dpToPx(4);
    /**
     * Static, so shared by every instance; each construction reloads them from resources before
     * bindState builds its animators with them.
     */
    protected static int transitionDuration, halfTransitionDuration;
    /**
     * Flipped as soon as toggleButtonRow starts the animation, not when the animation ends.
     */
    protected boolean expanded;
    /**
     * Optional; every forwarding site checks it for null, so clicks are ignored while it is unset.
     */
    public ActionBarListener listener;

    /**
     * Each constructor builds the complete view tree through initViews; colours, content and
     * animations arrive with the first updateWithAnimation.
     */
    public NemoActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public NemoActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NemoActionBar(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Returns the stored title, which is "" unless the title slot is Text. After an animated
     * update it already holds the new title while the old one may still be fading out.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Needs heightAnimator, which only bindState creates, so this may run only after the first
     * updateWithAnimation. Cancelling first stops any running height animation so the new one
     * starts from currentHeight. For example, from collapsed it animates 0 to 70 dp and sets
     * expanded to true.
     */
    public void toggleButtonRow() {
        if (expanded) {
            heightAnimator.cancel();
            Object[] values = new Object[]{currentHeight, 0};
            heightAnimator.setObjectValues(values);
            heightAnimator.start();
            expanded = false;
        } else {
            heightAnimator.cancel();
            Object[] values = new Object[]{currentHeight, expandedHeight};
            heightAnimator.setObjectValues(values);
            heightAnimator.start();
            expanded = true;
        }
    }

    /**
     * Before the first bind, the height is set directly with no animation, and 0 hides the bar.
     * After it, hiding clears visible and plays exitAnimation, whose end listener collapses the
     * height unless the bar was shown again. Showing sets visible and WRAP_CONTENT before enterAnimation
     * starts. A call that matches the current state does nothing.
     */
    public void setActionBarVisibleStatus(boolean visible) {
        if (!initialized) {
            this.visible = visible;
            if (!visible) {
                setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0));
            } else {
                setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            this.requestLayout();
        } else {
            if (this.visible && !visible) {
                this.visible = visible;
                this.requestLayout();
                this.startAnimation(exitAnimation);
            } else if (!this.visible && visible) {
                this.visible = visible;
                setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                this.requestLayout();
                this.startAnimation(enterAnimation);
            }
        }
    }

    public boolean isActionBarVisible() {
        return visible;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Creates all child views with fixed sizes and default colours; the colours and texts that
     * depend on state are applied later by bindState.
     */
    protected void initViews(Context context) {

        // Initialize title/icon and text views
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setPadding(spacing2, spacing5, spacing2, spacing5);

        titleView = new IconTextView(context);

        leftButton = new IconTextView(context);
        rightButton = new IconTextView(context);
        rightButton.setTextColor(Color.DKGRAY);
        leftButton.setTextColor(Color.DKGRAY);

        // This button text size is shared by the two side buttons and every menu button.
        float textSize = getResources().getDimension(R.dimen.text_actionbar_button_size);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.text_actionbar_title_size));
        leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        titleView.setGravity(Gravity.CENTER);
        leftButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        rightButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        titleView.setTextColor(Color.WHITE);

        titleType = EditableItem.ContentType.None;
        leftType = EditableItem.ContentType.None;
        rightType = EditableItem.ContentType.None;

        // Both side buttons report to onClick, which tells them apart by identity.
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);

        // Fixed 50dp frame that overlays icon, title and the two side buttons, each placed by its
        // own gravity.
        FrameLayout buttonRowHolder = new FrameLayout(context);

        LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(50));
        buttonRowHolder.setLayoutParams(param);


        // iconView and titleView share this one LayoutParams object, so they occupy the same
        // centred area; updateTitle keeps only one of them visible.
        FrameLayout.LayoutParams t = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        t.gravity = Gravity.CENTER;
        t.setMargins(spacing50, spacing2, spacing50, spacing2);
        titleView.setLayoutParams(t);
        iconView.setLayoutParams(t);

        buttonRowHolder.addView(iconView);
        buttonRowHolder.addView(titleView);
        // The left button is a 46dp square pinned to the left edge and centred vertically.
        FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(dpToPx(46), dpToPx(46));
        param2.setMargins(spacing10, spacing2, spacing2, spacing2);
        param2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        param2.setMargins(spacing5, spacing5, spacing5, spacing5);

        leftButton.setLayoutParams(param2);
        leftButton.setGravity(Gravity.CENTER);
        leftButton.setPadding(spacing2, spacing2, spacing2, spacing2);
        buttonRowHolder.addView(leftButton);

        // The right button mirrors it on the right edge.
        FrameLayout.LayoutParams param3 = new FrameLayout.LayoutParams(dpToPx(46), dpToPx(46));
        param3.setMargins(spacing2, spacing2, spacing10, spacing2);
        param3.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        param3.setMargins(spacing5, spacing5, spacing5, spacing5);
        rightButton.setGravity(Gravity.CENTER);

        rightButton.setLayoutParams(param3);
        rightButton.setPadding(spacing2, spacing2, spacing2, spacing2);
        buttonRowHolder.addView(rightButton);

        // Collapsible row of menu buttons below the bar
        buttonRow = new LinearLayout(context);
        // The menu row starts at 0 height and is resized only by heightAnimator frames, so it
        // stays hidden until toggleButtonRow opens it.
        LayoutParams param4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(0));
        param4.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        param4.setMargins(0, 0, 0, 0);
        buttonRow.setLayoutParams(param4);

        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        menuButtons = new IconButton[MENU_ICONS.length];
        for (int i = 0; i < menuButtons.length; i++) {
            LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44));
            lp.gravity = Gravity.CENTER;
            lp.setMargins(spacing5, spacing2, spacing5, spacing2);
            menuButtons[i] = new IconButton(context);
            // MENU_ICONS entries are Iconify icon tokens, which IconButton renders as glyphs.
            menuButtons[i].setText(MENU_ICONS[i]);
            menuButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            menuButtons[i].setGravity(Gravity.CENTER);
            menuButtons[i].setTextColor(createColorStateList(Color.BLACK, Color.WHITE));
            // Captured per button so the listener receives that button's token; for example, the
            // first button reports "{fa-gear}".
            final String iconName = MENU_ICONS[i];
            menuButtons[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMenuButtonClick(NemoActionBar.this, iconName);
                    }
                }
            });
            // setBackground exists only from API 16 (JELLY_BEAN), so older versions take the
            // deprecated setBackgroundDrawable. The same split recurs wherever a background is set
            // below.
            if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                menuButtons[i].setBackground(createCircleDrawable(Color.WHITE, Color.BLACK));
            } else {
                menuButtons[i].setBackgroundDrawable(createCircleDrawable(Color.WHITE, Color.BLACK));
            }
            buttonRow.addView(menuButtons[i], lp);
        }
        // Read here because the animators built in bindState and the delayed swaps in
        // updateWithAnimation use these durations.
        transitionDuration = context.getResources().getInteger(R.integer.fragment_transition_duration);
        halfTransitionDuration = context.getResources().getInteger(R.integer.fragment_transition_duration_half);
        divider = new View(context);
        LayoutParams divParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(1));
        divider.setLayoutParams(divParam);
        addView(buttonRowHolder);
        addView(divider);
        addView(buttonRow);
        // The first updateWithAnimation sees initialized false and binds directly; until then the
        // menu row counts as closed and the bar as visible.
        initialized = false;
        expanded = false;
        visible = true;
    }

    /**
     * For each slot, NoChange keeps the previous type and content, and any other type replaces
     * both. The title slot follows getCenterContent, the left slot getLeftContent and the right slot
     * getRightContent. A non-Text left or right slot leaves its text null, while a non-Text title
     * leaves "". Colours and visible are overwritten on every call.
     */
    protected void applyState(EditableItem state) {
        if (state.getCenterContent() != EditableItem.ContentType.NoChange) {
            titleType = state.getCenterContent();
            if (titleType == EditableItem.ContentType.Text) {
                title = state.getTitle();
                icon = null;
            } else if (titleType == EditableItem.ContentType.Image) {
                icon = state.getImage();
                title = "";
            } else {
                title = "";
                icon = null;
            }
        }
        if (state.getLeftContent() != EditableItem.ContentType.NoChange) {
            leftType = state.getLeftContent();
            if (leftType == EditableItem.ContentType.Text) {
                leftText = state.getSubtitle();
            } else {
                leftText = null;
            }
        }
        if (state.getRightContent() != EditableItem.ContentType.NoChange) {
            rightType = state.getRightContent();
            if (rightType == EditableItem.ContentType.Text) {
                rightText = state.getText();
            } else {
                rightText = null;
            }
        }
        backgroundColor = state.getBackgroundColor();
        foregroundColor = state.getForegroundColor();
        titleColor = state.getTitleColor();
        // visible follows isSelected; on the first bind this write is what lets
        // updateWithAnimation collapse a deselected bar at once.
        visible = state.isSelected();
    }

    /**
     * Paints the state directly, then creates every animation and
     * animator. Color animators are seeded with the colours just applied, so the first animated
     * update starts from them.
     */
    protected void bindState(EditableItem state) {
        // applyState runs first so every field read below holds the new state.
        applyState(state);
        titleView.setText(title);
        titleView.setTextColor(titleColor);
        // icon is non-null only for an Image title; otherwise any previous image is cleared.
        if (icon != null) {
            iconView.setImageDrawable(new BitmapDrawable(icon));
        } else {
            iconView.setImageDrawable(null);
        }
        // A null text from a non-Text slot is shown as empty.
        leftButton.setText(leftText != null ? leftText : "");
        rightButton.setText(rightText != null ? rightText : "");

        // Side buttons take their text colours and circle from the background and foreground pair,
        // and the menu buttons use darkened variants of the same pair.
        rightButton.setTextColor(createColorStateList(backgroundColor, foregroundColor));
        leftButton.setTextColor(createColorStateList(backgroundColor, foregroundColor));

        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
            rightButton.setBackground(createCircleDrawable(foregroundColor, backgroundColor));
            leftButton.setBackground(createCircleDrawable(foregroundColor, backgroundColor));
            for (int i = 0; i < menuButtons.length; i++) {
                menuButtons[i].setTextColor(createColorStateList(darkenColor(backgroundColor, 1.6f), backgroundColor));
                menuButtons[i].setBackground(createCircleDrawable(darkenColor(foregroundColor, 1.6f), foregroundColor));
            }
        } else {
            rightButton.setBackgroundDrawable(createCircleDrawable(foregroundColor, backgroundColor));
            leftButton.setBackgroundDrawable(createCircleDrawable(foregroundColor, backgroundColor));
            for (int i = 0; i < menuButtons.length; i++) {
                menuButtons[i].setTextColor(createColorStateList(darkenColor(backgroundColor, 1.6f), backgroundColor));
                menuButtons[i].setBackgroundDrawable(createCircleDrawable(darkenColor(foregroundColor, 1.6f), foregroundColor));
            }
        }
        // The bar, the darkened menu row and the lightened divider all derive from
        // backgroundColor, and backgroundColorAnimator repaints the same three on each frame.
        setBackgroundColor(backgroundColor);
        buttonRow.setBackgroundColor(darkenColor(backgroundColor, .8f));
        divider.setBackgroundColor(lightenColor(backgroundColor, 1.5f));
        // bindState runs only from the first updateWithAnimation, so these animations and their
        // listeners are built once per bar.
        titleFadeOutReverse = AnimationUtils.loadAnimation(getContext(), R.anim.actionbar_title_fade_out_rev);
        titleFadeInReverse = AnimationUtils.loadAnimation(getContext(), R.anim.actionbar_title_fade_in_rev);
        titleFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.actionbar_title_fade_out);
        titleFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.actionbar_title_fade_in);
        // The fade-out that ends picks the matching fade-in: titleFadeOut leads to
        // updateTitle(false) and the forward fade-in, and titleFadeOutReverse leads to
        // updateTitle(true) and the reverse one.
        titleFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                updateTitle(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        titleFadeOutReverse.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                updateTitle(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // One fade-in instance is shared by both side buttons.
        fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.actionbar_fade_in);
        // Left and right get separate fade-out instances because each end listener refreshes a
        // different button, and an Animation carries only one listener.
        leftFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.actionbar_fade_out);
        leftFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showLeftButton();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rightFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.actionbar_fade_out);
        rightFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showRightButton();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        enterAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.actionbar_enter);
        exitAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.actionbar_exit);
        // The bar is collapsed only here, at the end of the exit animation, unless it was shown
        // again in the meantime.
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (visible) return;
                setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0));
                requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Seeded with {0, 0}, and toggleButtonRow supplies the real values; IntEvaluator yields
        // Integer dp values.
        heightAnimator = ValueAnimator.ofObject(new IntEvaluator(), new Object[]{0, 0});
        heightAnimator.setDuration(transitionDuration);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The dp value is converted on each frame, so 35 becomes dpToPx(35) pixels for the
                // row's height.
                currentHeight = (Integer) animation.getAnimatedValue();
                buttonRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(currentHeight)));
            }
        });

        backgroundColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), new Object[]{backgroundColor, backgroundColor});
        backgroundColorAnimator.setDuration(transitionDuration);
        backgroundColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writing the blended value back means a transition cancelled midway restarts from
                // the colour on screen.
                backgroundColor = (Integer) animation.getAnimatedValue();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    setBackground(new ColorDrawable(backgroundColor));
                } else {
                    setBackgroundDrawable(new ColorDrawable(backgroundColor));
                }
                for (int i = 0; i < menuButtons.length; i++) {
                    menuButtons[i].setTextColor(createColorStateList(darkenColor(backgroundColor, 1.6f), backgroundColor));
                }
                buttonRow.setBackgroundColor(darkenColor(backgroundColor, .8f));
                divider.setBackgroundColor(lightenColor(backgroundColor, 1.5f));
            }
        });

        // Seeded with white; updateWithAnimation replaces the values before each start.
        statusBarColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), new Object[]{Color.WHITE, Color.WHITE});
        statusBarColorAnimator.setDuration(transitionDuration);
        statusBarColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                statusBarColor = (Integer) animation.getAnimatedValue();
                // Window.setStatusBarColor exists only from API 21, and window stays null until
                // attachActivity sets it.
                if (Build.VERSION.SDK_INT >= 21 && window != null) {
                    window.setStatusBarColor(statusBarColor);
                }
            }
        });

        buttonColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), new Object[]{foregroundColor, foregroundColor});
        buttonColorAnimator.setDuration(transitionDuration);
        buttonColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Like backgroundColor, this field follows the animation, so a cancelled
                // transition resumes from the current colour.
                foregroundColor = (Integer) animation.getAnimatedValue();

                // Uses backgroundColor as it stands, which backgroundColorAnimator moves over the
                // same duration, so the button colours follow that blend.
                rightButton.setTextColor(createColorStateList(backgroundColor, foregroundColor));
                leftButton.setTextColor(createColorStateList(backgroundColor, foregroundColor));

                if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                    rightButton.setBackground(createCircleDrawable(foregroundColor, backgroundColor));
                    leftButton.setBackground(createCircleDrawable(foregroundColor, backgroundColor));
                    for (int i = 0; i < menuButtons.length; i++) {
                        menuButtons[i].setBackground(createCircleDrawable(darkenColor(foregroundColor, 1.6f), foregroundColor));
                    }
                } else {

                    rightButton.setBackgroundDrawable(createCircleDrawable(foregroundColor, backgroundColor));
                    leftButton.setBackgroundDrawable(createCircleDrawable(foregroundColor, backgroundColor));
                    for (int i = 0; i < menuButtons.length; i++) {
                        menuButtons[i].setBackgroundDrawable(createCircleDrawable(darkenColor(foregroundColor, 1.6f), foregroundColor));
                    }
                }
            }
        });
        requestLayout();
    }

    /**
     * Below API 21 or with a null activity the window is not fetched, so window keeps its earlier
     * value and this class does not colour the status bar.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
        if (Build.VERSION.SDK_INT >= 21 && this.activity != null) {
            window = this.activity.getWindow();
            // draw the system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }


    /**
     * animationDir true selects the reverse title fade pair. The first call paints the state
     * directly, marks the bar initialized and, for a deselected state, sets height 0 without
     * playing exitAnimation. Later calls animate from the current fields towards the state.
     */
    public void updateWithAnimation(EditableItem state, boolean animationDir) {
        if (!initialized) {
            bindState(state);
            initialized = true;
            if (!visible) {
                setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }
        } else {
            // A visibility change is handled first. Hiding plays exitAnimation and returns at
            // once, so colours, content and stored state stay as they were until a selected state
            // arrives. Showing plays enterAnimation and then continues into the normal transition.
            if (state.isSelected() != isActionBarVisible()) {
                setActionBarVisibleStatus(state.isSelected());
                requestLayout();
                if (!state.isSelected()) return;
            }
            // Each animator is cancelled and restarted from its field's current value, so an
            // update during a running transition blends onward from the colour on screen rather
            // than from the previous target.
            backgroundColorAnimator.cancel();
            backgroundColorAnimator.setObjectValues(new Object[]{this.backgroundColor, state.getBackgroundColor()});

            buttonColorAnimator.cancel();
            buttonColorAnimator.setObjectValues(new Object[]{this.foregroundColor, state.getForegroundColor()});

            statusBarColorAnimator.cancel();
            // a white bar gets a black status bar
            if (state.getBackgroundColor() == Color.WHITE) {
                statusBarColorAnimator.setObjectValues(new Object[]{this.statusBarColor, Color.BLACK});
            } else {
                statusBarColorAnimator.setObjectValues(new Object[]{this.statusBarColor, state.getBackgroundColor()});
            }
            // titleType, title and icon still hold the previous state here. The fade-out is
            // started only when the type or content differs, and updateTitle reads the new values
            // once it ends. A previous None has nothing to fade out and swaps after
            // halfTransitionDuration.
            if (state.getCenterContent() != EditableItem.ContentType.NoChange) {
                if (titleType == EditableItem.ContentType.Text) {
                    if (state.getCenterContent() != titleType || !title.equals(state.getTitle())) {
                        titleView.startAnimation(animationDir ? titleFadeOutReverse : titleFadeOut);
                    }
                } else if (titleType == EditableItem.ContentType.Image) {
                    if (state.getCenterContent() != titleType || !icon.equals(state.getImage())) {
                        iconView.startAnimation(animationDir ? titleFadeOutReverse : titleFadeOut);
                    }
                } else {
                    final boolean reverse = animationDir;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateTitle(reverse);
                        }
                    }, halfTransitionDuration);
                }
            }
            // When the previous right slot was Text, a fade-out runs only if state.getText()
            // differs from rightText, and its end listener calls showRightButton; equal text shows
            // no change. For any other previous type, showRightButton runs after
            // halfTransitionDuration.
            if (state.getRightContent() != EditableItem.ContentType.NoChange) {
                if (rightType == EditableItem.ContentType.Text) {
                    if (!rightText.equals(state.getText())) {
                        rightButton.startAnimation(rightFadeOut);
                    }
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showRightButton();
                        }
                    }, halfTransitionDuration);
                }
            }
            // The left slot follows the same rule, using getSubtitle and showLeftButton.
            if (state.getLeftContent() != EditableItem.ContentType.NoChange) {
                if (leftType == EditableItem.ContentType.Text) {
                    if (!leftText.equals(state.getSubtitle())) {
                        leftButton.startAnimation(leftFadeOut);
                    }
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showLeftButton();
                        }
                    }, halfTransitionDuration);
                }
            }

            // All three colour animators start together with transitionDuration, so the bar, the
            // buttons and the status bar change in step.
            backgroundColorAnimator.start();
            statusBarColorAnimator.start();
            buttonColorAnimator.start();
            // This must come after the comparisons above, which read the previous fields; placed
            // earlier, they would compare the new state with itself and start no fade. The
            // fade-outs and delayed runnables all finish after this point, so they show the new
            // content.
            applyState(state);
        }
    }

    /**
     * Text sets the text and fades the button in. None hides the button but keeps its space
     * (INVISIBLE). Any other type leaves the button as it is.
     */
    protected void showRightButton() {
        if (rightType == EditableItem.ContentType.Text) {
            rightButton.setText(rightText);
            rightButton.startAnimation(fadeIn);
            rightButton.setVisibility(View.VISIBLE);
        } else if (rightType == EditableItem.ContentType.None) {
            rightButton.setVisibility(View.INVISIBLE);
        }
        requestLayout();
    }

    /**
     * Same rules as showRightButton, applied to the left slot.
     */
    protected void showLeftButton() {
        if (leftType == EditableItem.ContentType.Text) {
            leftButton.setText(leftText);
            leftButton.startAnimation(fadeIn);
            leftButton.setVisibility(View.VISIBLE);
        } else if (leftType == EditableItem.ContentType.None) {
            leftButton.setVisibility(View.INVISIBLE);
        }
        requestLayout();
    }

    /**
     * The parameter shadows the fadeIn field, and true picks the reverse fade-in. Only one of
     * titleView and iconView is left visible, and a None title hides both without an animation.
     */
    protected void updateTitle(boolean fadeIn) {
        if (titleType == EditableItem.ContentType.Text) {
            titleView.setText(title);
            titleView.setTextColor(titleColor);
            titleView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.INVISIBLE);
            titleView.startAnimation(fadeIn ? titleFadeInReverse : titleFadeIn);
        } else if (titleType == EditableItem.ContentType.Image) {
            iconView.setImageDrawable(new BitmapDrawable(icon));
            titleView.setVisibility(View.INVISIBLE);
            iconView.setVisibility(View.VISIBLE);
            iconView.startAnimation(fadeIn ? titleFadeInReverse : titleFadeIn);
        } else if (titleType == EditableItem.ContentType.None) {
            iconView.setVisibility(View.INVISIBLE);
            titleView.setVisibility(View.INVISIBLE);
        }
        requestLayout();
    }

    /**
     * Only leftButton and rightButton register this listener. A left click goes to onAttach and
     * every other click goes to onDetach.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (v == leftButton) {
                listener.onAttach(this);
            } else {
                listener.onDetach(this);
            }
        }
    }
}
