package com.lanreza.kaman_reincarnated.activity.toolbox;

/**
 * Interface for all labeled objects
 */
public interface Labeled
{
    /**
     * Dispatcher for label name
     * @return Label name
     */
    String getLabel();
}
