/*
 * Extends the platform media controller with two optional overlay buttons, one on the top left and
 * one on the top right, that report taps through a listener. PrepareMediaPlayer stores which
 * buttons are wanted, and setAnchorView reads those flags when it adds the buttons. On devices
 * below API 18, show also reaches into the parent class's private fields by reflection and moves
 * the controller's popup window so it lines up with the anchor view.
 */
package com.lanreza.kaman_reincarnated.rows.custom_views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.joanzapata.iconify.widget.IconButton;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.KamanStyles;

import java.lang.reflect.Field;

public class CustomMediaController extends MediaController {

    /**
     * Both flags are read only in setAnchorView, so PrepareMediaPlayer has to be called before the
     * controller is anchored. Otherwise both flags stay false and no buttons are added.
     */
    protected boolean mResizeVisible;
    protected boolean mQualityVisible;

    public interface CustomMediaControllerListener {
        void onQualityChangeRequested();
        void onFullscreenToggled();
    }

    public CustomMediaController(Context context) {
        super(context);
    }

    /**
     * Optional callback target. Both button handlers check it for null, so a tap with no listener
     * set does nothing.
     */
    public CustomMediaControllerListener Listener;

    @Override
    public void setAnchorView(View view) {
        // The parent sets up its own content first. The buttons are added to this frame
        // afterwards, so each call to setAnchorView adds a new pair.
        super.setAnchorView(view);

        if (mQualityVisible) {
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // TOP|LEFT places the quality button in the controller's top-left corner. The
            // fullscreen button below uses TOP|RIGHT for the opposite corner.
            frameParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The label is a shaped Arabic-script word followed by an Iconify token, which the
            // IconButton draws as a glyph.
            View v = CreateImageButton(ArabicShaper.shape("کیفیت") + " {fa-tv}", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Listener != null) {
                        Listener.onQualityChangeRequested();
                    }
                }
            });
            addView(v, frameParams);
        }

        if (mResizeVisible) {
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.TOP | Gravity.RIGHT;
            View v = CreateImageButton("{fa-arrows-alt}", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Listener != null) {
                        Listener.onFullscreenToggled();
                    }
                }
            });
            addView(v, frameParams);
        }
    }

    /**
     * Stores only the two flags. Nothing becomes visible until setAnchorView runs after this call.
     */
    public void PrepareMediaPlayer(boolean showQualityButton, boolean showResizeButton) {
        mResizeVisible = showResizeButton;
        mQualityVisible = showQualityButton;
    }

    /**
     * The root of the inflated layout must be an ImageButton, or the cast throws
     * ClassCastException. No parent is passed, so the root gets no layout params from a container.
     */
    public View CreateImageButton(int layout, OnClickListener listener) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ImageButton imageButton = (ImageButton) inflater.inflate(layout, null);
        imageButton.setOnClickListener(listener);
        return imageButton;
    }

    /**
     * Builds a text-based icon button whose "{fa-...}" tokens Iconify turns into glyphs. Despite
     * the variable name, this is an IconButton and not an ImageButton.
     */
    public View CreateImageButton(String icon_string, OnClickListener listener) {
        IconButton imageButton = new IconButton(getContext());
        imageButton.setText(icon_string);
        // A ColorStateList uses the first state set that matches, so the text is blue while
        // pressed and white otherwise.
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{ android.R.attr.state_pressed},
                        new int[]{ -android.R.attr.state_pressed}
                },
                new int[] {
                        Color.BLUE, Color.WHITE
                }
        );
        imageButton.setTextColor(colors);
        // The size is in raw pixels because it uses COMPLEX_UNIT_PX, so the value is not scaled
        // again by density.
        imageButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, KamanStyles.MainMenuTextSizePX);
        imageButton.setOnClickListener(listener);
        return imageButton;
    }


    @Override
    public void show(int timeout) {
        super.show(timeout);
        // Runs only below API 18; from that level on, the parent's own positioning is kept as it
        // is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            View anchor;
            View decor;
            int[] mAnchorXY;
            WindowManager.LayoutParams p;
            WindowManager mWindowManager;
            try {
                // Reads four private fields of MediaController. If any field is missing or renamed
                // on a device, an exception skips the rest of this block.
                Field f = MediaController.class.getDeclaredField("mAnchor");
                f.setAccessible(true);
                anchor = (View) f.get(this);
                f = MediaController.class.getDeclaredField("mDecor");
                f.setAccessible(true);
                decor = (View) f.get(this);
                f = MediaController.class.getDeclaredField("mDecorLayoutParams");
                f.setAccessible(true);
                p = (WindowManager.LayoutParams) f.get(this);
                f = MediaController.class.getDeclaredField("mWindowManager");
                f.setAccessible(true);
                mWindowManager = (WindowManager) f.get(this);
                mAnchorXY = new int[2];
                anchor.getLocationOnScreen(mAnchorXY);
                // Measuring with AT_MOST the anchor's size makes getMeasuredHeight below give the
                // controller's real height within the player's bounds.
                decor.measure(MeasureSpec.makeMeasureSpec(anchor.getWidth(), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(anchor.getHeight(), MeasureSpec.AT_MOST));
                decor.setPadding(0,0,0,0);
                p.verticalMargin = 0;
                p.horizontalMargin = 0;
                // The popup spans the anchor's full width and is placed from the top-left, so p.x
                // and p.y are absolute screen coordinates. Clearing the margins and padding keeps
                // these values exact.
                p.width = anchor.getWidth();
                p.gravity = Gravity.TOP | Gravity.LEFT;
// Set the x position
                int x = mAnchorXY[0];
                p.x = x;
// Set the y position on the bottom of the anchor (height of the player)
// minus the height of the controller
                int y = mAnchorXY[1] + anchor.getHeight() - decor.getMeasuredHeight();
                p.y = y;

//              Update the layout after changes
                mWindowManager.updateViewLayout(decor, p);
            } catch (Exception e) {
                // On failure only the stack trace is printed. The popup stays where super.show put
                // it.
                e.printStackTrace();
            }
        }
    }
}
