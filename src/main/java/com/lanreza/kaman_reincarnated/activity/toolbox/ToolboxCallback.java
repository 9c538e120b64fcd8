package com.lanreza.kaman_reincarnated.activity.toolbox;

import android.app.Activity;
import android.content.Intent;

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
     * If the toolbox is on or off
     * @return Toolbox is on or off
     */
    boolean isEnabled();

    /**
     * Dismisses the toolbox
     */
    void dismiss();

    /**
     * Handle activity result intents
     */
    void handleActivityResult(int requestCode, Intent data);

    /**
     * Refresh the toolbox
     */
    void refresh();

    /**
     * Dismiss toolbox
     */
    void hideToolbox();

    /**
     * Declared as the counterpart of onPause2, which is called on the activity onPause. Nothing in
     * this interface makes the two calls alternate, so an implementation that sets something up in
     * one and releases it in the other should tolerate a repeated call.
     */
    void onResume2();

    /**
     * Called on the activity onPause
     */
    void onPause2();

    /**
     * Pass new title
     * @param title title
     */
    void setTitle(String title);

    /**
     * Show the toolbox
     */
    void showToolbox();

    /**
     * If the toolbox is visible
     */
    boolean isVisible();

    /**
     * Turns the toolbox on or off
     */
    void setEnabled(boolean enabled);

    /**
     * Controller settings to turn on / off menu items
     */
    void setModeToggle(ModeFragment mode, int id, boolean enabled);

    /**
     * Controller settings to turn on / off ViewMode panels
     */
    void setModeVisible(ModeFragment mode, boolean visible);

    /**
     * Activate toolbox for fragment view
     */
    void setViewMode(ModeFragment mode);

    /**
     * Add / Remove conditions used to evaluate before/after calling callbacks
     * @param condition ConditionCheck callback method condition
     */
    void setCondition(ConditionCheck condition);

    /**
     * Add custom ViewMode state
     * @param mode ViewMode fragment
     * @param visible ViewMode visibility
     * @param enabled ViewMode enabled
     */
    void setModeState(ModeFragment mode, boolean visible, boolean enabled);

    /**
     * Add Intent callback for menu item id
     * @param mode ViewMode
     * @param id ViewMode id
     * @param intent IntentCallback implementation for given id
     */
    void addIntentCallback(ModeFragment mode, int id, IntentCallback intent);

    /**
     * Event for updating activity toolbar
     * @param bar Latest ActivityToolbar object
     * @param currentTitle Title
     */
    void updateActionBar(NemoActionBar bar, String currentTitle);

    /**
     * Registers a listener for messages based on filter
     */
    void setMessageListener(MessageListener listener, String filter);

    /**
     * ActionBar listener
     */
    void setActionBarListener(ActionBarListener listener);

    /**
     * Updates the given EditableItem
     */
    void updateItem(EditableItem item, boolean focus);

    /**
     * Sets a selection listener
     */
    void setSelectionListener(SelectionListener listener);

    /**
     * Set items callback
     */
    void setItemsCallback(ItemsCallback callback);

    /**
     * Handler for the drawer listener if any
     */
    void setDrawerListener(android.support.v4.widget.m.b drawer);

    /**
     * Registers a listener for the result of the given intent
     */
    void setResultListener(Intent request, ActivityResultListener listener);

}
