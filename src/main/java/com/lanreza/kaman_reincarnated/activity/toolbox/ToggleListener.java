package com.lanreza.kaman_reincarnated.activity.toolbox;

/**
 * Listener for the state of the action button menu items
 */
public interface ToggleListener
{
    /**
     * @param id Menu item id
     * @param state enabled / disabled state
     */
    void onToggled(String id, boolean state);
}
