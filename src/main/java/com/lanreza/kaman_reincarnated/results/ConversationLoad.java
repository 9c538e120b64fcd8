/*
 * Describes one load of conversations in a direction: older, newer or a refresh. The factories
 * come in two forms, one taking a count and one taking the earlier list, and each sets the list,
 * the timestamp and one direction flag.
 */
package com.lanreza.kaman_reincarnated.results;

import com.lanreza.kaman_reincarnated.models.ModelConversation;

import java.util.List;

public class ConversationLoad {
    public List<ModelConversation> conversations;
    public List<ModelConversation> previousConversations;
    public long timestamp;
    public int count;
    /**
     * All three flags start false; each factory sets exactly one of them to true.
     */
    public boolean hasNewer = false;
    public boolean hasOlder = false;
    public boolean isRefresh = false;

    /**
     * Count-based factories leave previousConversations null and keep the caller's count.
     */
    public static ConversationLoad createOlder(List<ModelConversation> conversations, int count, long timeStamp) {
        final ConversationLoad r = new ConversationLoad();
        r.conversations = conversations;
        r.timestamp = timeStamp;
        r.count = count;
        r.hasOlder = true;
        return r;
    }

    public static ConversationLoad createRefresh(List<ModelConversation> conversations, int count, long timeStamp) {
        final ConversationLoad r = new ConversationLoad();
        r.conversations = conversations;
        r.timestamp = timeStamp;
        r.count = count;
        r.isRefresh = true;
        return r;
    }

    public static ConversationLoad createNewer(List<ModelConversation> conversations, int count, long timeStamp) {
        final ConversationLoad r = new ConversationLoad();
        r.conversations = conversations;
        r.timestamp = timeStamp;
        r.count = count;
        r.hasNewer = true;
        return r;
    }

    /**
     * List-based factories store the earlier list and set count to 0, so a load made this way
     * always reports count 0.
     */
    public static ConversationLoad createNewer(List<ModelConversation> conversations, List<ModelConversation> previousConversations, long timeStamp) {
        final ConversationLoad r = new ConversationLoad();
        r.conversations = conversations;
        r.previousConversations = previousConversations;
        r.timestamp = timeStamp;
        r.count = 0;
        r.hasNewer = true;
        return r;
    }

    public static ConversationLoad createOlder(List<ModelConversation> conversations, List<ModelConversation> previousConversations, long timeStamp) {
        final ConversationLoad r = new ConversationLoad();
        r.conversations = conversations;
        r.previousConversations = previousConversations;
        r.timestamp = timeStamp;
        r.count = 0;
        r.hasOlder = true;
        return r;
    }

    public static ConversationLoad createRefresh(List<ModelConversation> conversations, List<ModelConversation> previousConversations, long timeStamp) {
        final ConversationLoad r = new ConversationLoad();
        r.conversations = conversations;
        r.previousConversations = previousConversations;
        r.timestamp = timeStamp;
        r.count = 0;
        r.isRefresh = true;
        return r;
    }
}
