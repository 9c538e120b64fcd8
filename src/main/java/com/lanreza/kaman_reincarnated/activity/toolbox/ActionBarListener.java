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
     * Event for updating activity action bar
     * Called when the Title changes
     * @param bar Latest ActionBar object
     * @param currentTitle Title
     */
    void onTitleChanged(NemoActionBar bar, String currentTitle);

    /**
     * @param bar Latest ActionBar object
     */
    void onDetach2(NemoActionBar bar);
}
