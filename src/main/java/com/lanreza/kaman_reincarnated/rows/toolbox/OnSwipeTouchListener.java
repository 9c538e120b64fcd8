package com.lanreza.kaman_reincarnated.rows.toolbox;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports a horizontal swipe when the finger is lifted. A swipe is a move of
 * more than SwipeThreshold pixels that is wider than it is high.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    public static final int SwipeThreshold = 100;

    private float mDownX;
    private float mDownY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // Keeps the gesture, so the up event arrives here too.
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SwipeThreshold)
                    return dx < 0 ? onSwipeLeft() : onSwipeRight();
                return false;
        }
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeRight() {
        return false;
    }
}
