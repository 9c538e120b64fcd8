package com.lanreza.kaman_reincarnated.activity.toolbox;

import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;

/**
 * Listener for ActionBar events
 */
public interface ActionBarListener
{
    /**
     * @param actionBar Latest ActionBar object
     */
    void onAttach(NemoActionBar actionBar);

    /**
     * Getter for the ViewMode
     */
    ModeFragment.ViewMode getItemState();

    /**
     * Called when an icon of the action bar's menu row is clicked
     * @param bar Latest ActionBar object
     * @param icon Icon of the clicked menu button
     */
    void onMenuButtonClick(NemoActionBar bar, String icon);

    /**
     * @param bar Latest ActionBar object
     */
    void onDetach(NemoActionBar bar);
}
