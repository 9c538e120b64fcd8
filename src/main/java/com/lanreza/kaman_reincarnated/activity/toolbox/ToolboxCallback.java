package com.lanreza.kaman_reincarnated.activity.toolbox;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;

import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;

/**
 * Callback interface used as a communication channel between all the registered toolbox listeners
 */
public interface ToolboxCallback
{
    /**
     * Returns the activity
     */
    Activity getActivity();

    /**
     * If the activity shows two panes (navigation and details)
     * @return two panes or not
     */
    boolean isEnabled();

    /**
     * Goes back: pops the back stack, or finishes the activity
     */
    void dismiss();

    /**
     * Refresh the toolbox
     */
    void refresh();

    /**
     * Dismiss toolbox
     */
    void hideToolbox();

    /**
     * Show the toolbox
     */
    void showToolbox();

    /**
     * Registers a listener for messages based on filter
     */
    void setMessageListener(MessageEventListener listener, String filter);

    /**
     * ActionBar listener
     */
    void setActionBarListener(ActionBarListener listener);

    /**
     * Updates the given EditableItem
     */
    void updateActionBar(EditableItem item, boolean animated);

    /**
     * Handler for the pull-to-refresh listener if any
     */
    void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener);

    /**
     * Registers a listener for the result of the given intent
     */
    void setResultListener(Intent request, ActivityResultListener listener);

    /**
     * If there is a fragment on the back stack to go back to
     */
    boolean canPop();

    /**
     * Shows the fragment in the navigation pane, on the back stack
     */
    void showFragment(ModeFragment fragment);

    /**
     * Shows the fragment in the navigation pane
     */
    void showFragment(ModeFragment fragment, boolean addToBackStack);

    /**
     * Shows the fragment in the navigation pane, optionally clearing the back stack first
     */
    void showFragment(ModeFragment fragment, boolean addToBackStack, boolean clearBackStack);

    /**
     * Shows the fragment in the details pane, or full screen in the given orientation
     */
    void showFragment(ModeFragment fragment, int orientation, boolean animated);

    /**
     * Shows the fragment full screen; the callback gets the result
     */
    void showFullscreenFragment(ModeFragment fragment, int orientation, IntentCallback callback);

    /**
     * Finishes the activity with the given result
     */
    void finishWithResult(int resultCode, Intent data);

    /**
     * Shows or hides the current action bar
     */
    void setToolboxVisible(boolean visible);

    /**
     * Handles a click on a menu-row icon of the action bar
     */
    void onActionBarIconClick(NemoActionBar bar, String icon);

    /**
     * Stops the refresh animation if it is running
     */
    void stopRefreshing();

    /**
     * Turns pull-to-refresh on or off
     */
    void setRefreshEnabled(boolean enabled);

    /**
     * Hides the refresh animation
     */
    void hideRefresh();

    /**
     * Pops the back stack down to the entry with the given tag
     */
    void popBackStackTo(String tag);

    /**
     * Check run before back is handled
     */
    void setConditionCheck(ConditionCheck conditionCheck);

    /**
     * Picks an image and crops it square
     */
    void pickImage(SelectionListener listener);

    /**
     * Picks a contact phone number
     */
    void pickContact(ItemsCallback callback);

    /**
     * If the startup check is used by this host
     */
    boolean isStartupCheckEnabled();

    /**
     * If the startup check has already run
     */
    boolean isStartupCheckDone();

    /**
     * Runs the startup check
     */
    void runStartupCheck();

}
