/*
 * Pairs a sent conversation with its outcome: on failure, original and updated are one object; on
 * success, the old object and its replacement.
 */
package com.lanreza.kaman_reincarnated.results;

import com.lanreza.kaman_reincarnated.models.ModelConversation;
import com.lanreza.kaman_reincarnated.models.ModelError;

public class ConversationSendState {
    public ModelConversation original;
    public ModelConversation updated;
    public ModelError error;

    public ConversationSendState(ModelConversation original, ModelError error) {
        // Marks the given object failed and not sending, in place.
        original.isFailed = true;
        original.isSending = false;

        this.updated = original;
        this.original = original;
        this.error = error;
    }

    public ConversationSendState(ModelConversation oldID, ModelConversation newID) {
        this.original = oldID;
        this.updated = newID;
    }
}
