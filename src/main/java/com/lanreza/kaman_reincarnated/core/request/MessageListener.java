/*
 * Callback that receives a message tagged with a SectionType, an integer message type and an
 * untyped payload.
 */
package com.lanreza.kaman_reincarnated.core.request;

import com.lanreza.kaman_reincarnated.core.events.SectionType;

public interface MessageListener{
    public void onMessage(SectionType type, int messageType, Object data);
}
