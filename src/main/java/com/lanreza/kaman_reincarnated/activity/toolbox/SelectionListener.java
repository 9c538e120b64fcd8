package com.lanreza.kaman_reincarnated.activity.toolbox;

/**
 * Selection listener
 */
public interface SelectionListener
{
    /**
     * Event for the items that were switched to selection mode
     * @param selectionId string selection id
     */
    void onSelected(String selectionId);
}
