package com.lanreza.kaman_reincarnated.activity.toolbox;

import com.lanreza.kaman_reincarnated.core.MessageService.MessageEvent;

/**
 * Interface for MessageService messages
 */
public interface MessageEventListener
{
    /**
     * Dispatches a MessageService event
     */
    void onEvent(MessageEvent event);

    /**
     * Actions when message was fetched
     */
    void onMessage2(String message);

    /**
     * Actions when an error has occured
     */
    void onError(String error);
}
