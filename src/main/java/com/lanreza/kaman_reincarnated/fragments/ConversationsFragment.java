/*
 * Shows one chat thread as a list of message rows, with a message composer in the footer, and is
 * driven by asynchronous repository results that arrive over the event bus. When the fragment
 * becomes visible it registers for Conversation events, builds the composer once, registers a
 * channel key with the host activity for realtime messages, and requests the first page. onMessage
 * handles the results: Local loads rebuild or extend the list, Synced results prepend new messages
 * and then patch or drop rows already shown, and send states swap a row's model. rowsById ties
 * rows to conversation IDs, and locally sent messages get negative temporary IDs.
 */
package com.lanreza.kaman_reincarnated.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.SelectionListener;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.MessageService;
import com.lanreza.kaman_reincarnated.core.events.MessageStatus;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.activity.toolbox.MessageEventListener;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.education.ConversationRepository;
import com.lanreza.kaman_reincarnated.results.ConversationLoad;
import com.lanreza.kaman_reincarnated.results.ConversationSendState;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelConversation;
import com.lanreza.kaman_reincarnated.models.ModelDevice;
import com.lanreza.kaman_reincarnated.models.ModelMessageServiceEvent;
import com.lanreza.kaman_reincarnated.models.ModelUserTeacher;
import com.lanreza.kaman_reincarnated.rows.ButtonRowData;
import com.lanreza.kaman_reincarnated.rows.ConversationRowData;
import com.lanreza.kaman_reincarnated.rows.SendMessageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Instant messaging user interface.
 */
public class ConversationsFragment extends BaseToolboxFragment implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener, MessageListener, Labeled, MessageEventListener, SendMessageView.SendMessageListener {
    /**
     * When set, the thread is the global room for this teacher. Every repository call then uses
     * teacher.ID with isGlobal true, and the realtime key becomes "global:<ID>".
     */
    public ModelUserTeacher teacher;
    public long partnerId; // Used only when teacher == null.
    /**
     * A single instance with RowID 1, which onCellClick recognises. It is added after a page of 10
     * or more messages and is always found and removed by identity.
     */
    private ButtonRowData historyButtonRow = new ButtonRowData(1, "پیامهای قبلی");
    /**
     * Maps a conversation ID to its row. It holds server IDs from loads and negative temporary IDs
     * from local sends, and it is used to find rows for edits, deletions and send-state changes.
     */
    protected HashMap<Long, ConversationRowData> rowsById = new HashMap<>();
    protected SendMessageView sendMessageView;
    /**
     * Starts at 0 and is pre-decremented, so local sends get -1, -2, -3 and so on, which keeps
     * them distinct from one another.
     */
    private int tempIdCounter;
    private String title2;
    /**
     * Passed as the second argument of loadInbox and syncConversations. refreshUnreadCount resets
     * it to 0, and each history click increments it first, so successive clicks pass 1, 2, 3.
     */
    private int unreadCount = 0;

    @Override
    public String getLabel() {
        return "Conversations" + (teacher != null ? " Room " + teacher.getFullName() : "");
    }

    public ConversationsFragment() {
        // Sends and Synced results insert at index 0 while history pages are appended, so the
        // items list is kept newest-first under this reversed-layout flag.
        reverseLayout = true;
        decorationEnabled = false;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        scrollEnabled = true;
        EventBus.getInstance().addListener(SectionType.Conversation, this);
        setDescription(MainMenuFragment.iconChevronRight);
        setSubtitle(MainMenuFragment.iconThLarge);
        setBadge(-1);
        // Caches the normal title so onEvent can put it back after showing the connecting text.
        title2 = getTitle();
        // The composer is built once and kept, as NewsFragment keeps its segments header.
        if (sendMessageView == null) {
        // Inflated against the footer for its layout params but not attached, so the addView below
        // attaches it exactly once. The listener is set only after the three setup calls.
        sendMessageView = (SendMessageView) getLayoutInflater(null)
                .inflate(R.layout.view_send_message, getFooter(), false);
        sendMessageView.GrabChildren();
        sendMessageView.PrepareWithParams(null);
        sendMessageView.UpdateRowFromDataSource();
        sendMessageView.setMessageListener(this);
        getFooter().addView(sendMessageView);
        }
        // Builds the realtime channel key. Example: a logged-in user with ID 7 talking to partner
        // 12 gets "user:12.user:7". The larger ID always comes first, so both sides derive the
        // same key.
        String key;
        if (teacher != null) {
            key = String.format(Locale.UK, "global:%d", teacher.ID);
        } else if (AccountManager.getInstance().isLoggedIn()) {
            long me = AccountManager.getInstance().getUser().ID;
            key = String.format(Locale.UK, "user:%d.user:%d", Math.max(me, partnerId), Math.min(me, partnerId));
        } else {
            key = String.format(Locale.UK, "device:%d.user:%d", ModelDevice.getOfflineDevice().ID, partnerId);
        }
        // Realtime payloads for this key come back through onMessage2.
        getHostActivity().setMessageListener(this, key);
        // Requests the first page; the answer arrives in onMessage with count 0.
        refreshUnreadCount();
        getHostActivity().updateActionBar(this, visible);
        getHostActivity().setRefreshListener(this);
    }

    @Override
    public void onPaused() {
        // Pairs with the addListener in onVisibilityChanged, so repository results stop reaching
        // the fragment while it is paused.
        EventBus.getInstance().removeListener(SectionType.Conversation, this);
    }

    @Override
    public void onSaveState(Bundle outState) {

    }

    @Override
    public void onRestoreState(Bundle savedState) {

    }

    @Override
    public void onViewDestroyed() {
        getHostActivity().refresh();
    }

    @Override
    public void onCellClick(Row row, View v, int position, int count) {
        if (row != null) {
            // RowID 1 is the history button. The counter is incremented before the call, so the
            // first click after a refresh passes 1.
            if (row.RowID == 1) {
                if (teacher != null) {
                    ConversationRepository.getInstance().loadInbox(teacher.ID, ++unreadCount);
                } else {
                    com.lanreza.kaman_reincarnated.education.ConversationRepository.getInstance().syncConversations(partnerId, ++unreadCount);
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        refreshUnreadCount();
    }

    /**
     * Both branches reset the counter to 0 and request the first page, which onMessage treats as a
     * full replacement of the list.
     */
    public void refreshUnreadCount() {
        if (teacher != null) {
            unreadCount = 0;
            com.lanreza.kaman_reincarnated.education.ConversationRepository.getInstance().loadInbox(teacher.ID, unreadCount);
        } else {
            unreadCount = 0;
            com.lanreza.kaman_reincarnated.education.ConversationRepository.getInstance().syncConversations(partnerId, unreadCount);
        }
    }

    @Override
    public void onSendMessage(String message) {
        // Whitespace-only text is ignored. The message must be non-null because trim is called on
        // it.
        if (!message.trim().isEmpty()) {

            ModelConversation conversation;
            if (teacher != null) {
                conversation = com.lanreza.kaman_reincarnated.education.ConversationRepository.getInstance().sendMessage(message, teacher.ID, /*isGlobal:*/ true);
            } else {
                conversation = com.lanreza.kaman_reincarnated.education.ConversationRepository.getInstance().sendMessage(message, partnerId, /*isGlobal:*/ false);
            }
            // Overwrites whatever ID the repository set with a negative temporary one. The
            // send-state handler looks rows up by sendState.updated.ID, so a row is only found if
            // that ID matches this value.
            conversation.ID = --tempIdCounter;
            ConversationRowData conversationRowData = ConversationRowData.newMessageRightRow(conversation);

            rowsById.put(conversation.ID, conversationRowData);
            // Index 0 is the newest position, the same place where Synced results insert.
            getItems2().add(0, conversationRowData);
            refreshItems();

        }
    }

    @Override
    public void onSendAttachment() {
        // A null path or a missing file is ignored. Otherwise an image follows the same
        // temporary-ID and insert-at-0 flow as a text message.
        getHostActivity().pickImage(new SelectionListener() {
            @Override
            public void onSelected(String path) {
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        ModelConversation conversation;
                        if (teacher != null) {
                            conversation = com.lanreza.kaman_reincarnated.education.ConversationRepository.getInstance().sendImage(file, teacher.ID, /*isGlobal:*/ true);
                        } else {
                            conversation = com.lanreza.kaman_reincarnated.education.ConversationRepository.getInstance().sendImage(file, partnerId, /*isGlobal:*/ false);
                        }
                        conversation.ID = --tempIdCounter;
                        ConversationRowData conversationRowData = ConversationRowData.newMessageRightRow(conversation);

                        rowsById.put(conversation.ID, conversationRowData);
                        getItems2().add(0, conversationRowData);
                        refreshItems();
                    }
                }
            }
        });
    }

    @Override
    public ArrayList<Row> getInitialItems() {
        // These calls resolve to an onEvent overload that takes a row, not the MessageEvent
        // handler below. They pass two rows with empty conversations and a button row with RowID
        // -1, which is distinct from the history button's 1.
        onEvent(ConversationRowData.newMessageRightRow(new ModelConversation()));
        onEvent(ConversationRowData.newMessageLeftRow(new ModelConversation()));
        onEvent(new ButtonRowData(-1, ""));
        return super.getInitialItems();
    }

    @Override
    public void onMessage(SectionType sectionType, int status, Object object) {
        if (sectionType == SectionType.Conversation) {
            if (status == MessageStatus.Local.getValue()) {
                ConversationLoad conversationLoad = (ConversationLoad) object;
                // Only loads for this thread are handled. The teacher room needs timestamp equal
                // to teacher.ID and hasNewer set, and a partner thread needs isRefresh set and
                // timestamp equal to partnerId.
                if ((teacher != null && teacher.ID == conversationLoad.timestamp && conversationLoad.hasNewer)
                    || (conversationLoad.isRefresh && conversationLoad.timestamp == partnerId)) {
                    ArrayList<Row> items = getItems2();
                    if (conversationLoad.conversations.size() > 0) {
                        // A count of 0 marks a first page and clears every row, locally sent ones
                        // included. A later page only takes the history button out, so the new
                        // rows append after the existing ones and the button can be re-added at
                        // the end.
                        if (conversationLoad.count == 0) {
                            items.clear();
                            rowsById.clear();
                            refreshItems();
                        } else {
                            if (items.contains(historyButtonRow)) {
                                items.remove(historyButtonRow);
                            }
                        }
                        ConversationRowData row;
                        for (ModelConversation conversation : conversationLoad.conversations) {
                            if (conversation.isMyMessage()) {
                                row = ConversationRowData.newMessageRightRow(conversation);
                            } else {
                                row = ConversationRowData.newMessageLeftRow(conversation);
                            }
                            items.add(row);
                            rowsById.put(conversation.ID, row);
                        }

                        // A full page hints that more may exist. Example: 10 messages show the
                        // button, 9 do not.
                        if (conversationLoad.conversations.size() >= 10) {
                            items.add(historyButtonRow);
                        }

                        notifyRangeChanged(0, items.size());

                    } else if (conversationLoad.count == 0) {
                        // An empty first page replaces the list too, sent rows included: the sync
                        // that follows brings them back from the server.
                        items.clear();
                        rowsById.clear();
                        refreshItems();
                    } else {
                        // A later page that comes back empty hides the button. Its index is read
                        // before removal, because indexOf would return -1 afterwards.
                        if (items.contains(historyButtonRow)) {
                            int index = items.indexOf(historyButtonRow);
                            items.remove(historyButtonRow);
                            removeItemAt(index);
                        }
                    }
                }
            } else if (status == MessageStatus.Synced.getValue()) {


                // Both Synced and SyncFailed end the refresh indicator, whether or not the result
                // belongs to this thread.
                getHostActivity().stopRefreshing();
                ConversationLoad conversationLoad = (ConversationLoad) object;
                if ((teacher != null && teacher.ID == conversationLoad.timestamp && conversationLoad.hasNewer)
                        || (conversationLoad.isRefresh && conversationLoad.timestamp == partnerId)) {

                    ArrayList<Row> items = getItems2();
                    ConversationRowData row;
                    for (ModelConversation conversation : conversationLoad.conversations) {
                        // Deleted messages in the new batch never get a row.
                        if (conversation.isDeleted()) continue;

                        if (conversation.isMyMessage()) {
                            row = ConversationRowData.newMessageRightRow(conversation);
                        } else {
                            row = ConversationRowData.newMessageLeftRow(conversation);
                        }
                        // Each row is inserted at 0, so the batch ends up reversed. Example: [A,
                        // B] leaves B at index 0 and A at index 1.
                        items.add(0, row);
                        rowsById.put(conversation.ID, row);
                    }

                    // Deletions are collected during the loop and removed afterwards, in a single
                    // removeAll.
                    ArrayList<Row> toDelete = new ArrayList<>();
                    // Rows already shown are matched by ID. Deleted ones are dropped, and the rest
                    // take the update in place and redraw only if a view is currently bound.
                    for (ModelConversation updated : conversationLoad.previousConversations) {
                        row = rowsById.get(updated.ID);
                        if (row != null) {
                            if (updated.isDeleted()) {
                                toDelete.add(row);
                            } else {
                                row.Conversation.ApplyUpdatesFromModel(updated);
                                if (row.isPresenterViewAvailable()) {
                                    row.getPresenterView().UpdateRowFromDataSource();
                                }
                            }
                        }
                    }

                    items.removeAll(toDelete);
                    // Moves the history button to the end, but only if it was shown and while at
                    // least one other row remains.
                    if (items.remove(historyButtonRow) && items.size() > 0) {
                        items.add(historyButtonRow);
                    }
                    refreshItems();
                }
            } else if (status == MessageStatus.MessageSent.getValue() || status == MessageStatus.MessageSentFailed.getValue()) {
                // The row is found by the updated ID and its model is replaced with
                // sendState.original. The rowsById key itself is left unchanged.
                ConversationSendState sendState = (ConversationSendState) object;
                ConversationRowData row = rowsById.get(sendState.updated.ID);
                if (row != null) {
                    row.Conversation = sendState.original;
                    if (row.isPresenterViewAvailable()) {
                        row.getPresenterView().UpdateRowFromDataSource();
                    }
                }
            } else if (status == MessageStatus.SyncFailed.getValue()) {
                getHostActivity().stopRefreshing();
            }
        }
    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void onEvent(MessageService.MessageEvent event) {
        if (event == MessageService.MessageEvent.Connecting) {
            // Connecting shows shaped status text, Disconnected leaves the title as it is, and any
            // other event restores the cached title.
            setTitle(ArabicShaper.shape("درحال اتصال"), false);
            getHostActivity().updateActionBar(this, false);
        } else if (event == MessageService.MessageEvent.Disconnected) {
        } else {
            setTitle(title2, false);
            getHostActivity().updateActionBar(this, false);
        }
    }

    @Override
    public void onMessage2(String message) {
        Log.d("Nemo", String.format("Message: %s", message));
        // Parsed with the API client's Gson. A null result is ignored.
        com.lanreza.kaman_reincarnated.models.ModelMessageServiceEvent event = ApiClient.getInstance().getGson().fromJson(message, com.lanreza.kaman_reincarnated.models.ModelMessageServiceEvent.class);
        if (event != null) {
            // In a partner thread, the recipient is matched by user ID when logged in and by the
            // offline device ID otherwise. A matching payload reloads the first page.
            if (teacher == null) {
                if (event.To != null) {
                    if (AccountManager.getInstance().isLoggedIn()) {
                        if (event.To.UserID == AccountManager.getInstance().getUser().ID) {
                            refreshUnreadCount();
                        }
                    } else {
                        if (event.To.DeviceID == ModelDevice.getOfflineDevice().ID) {
                            refreshUnreadCount();
                        }
                    }
                }
            } else {
                // In the teacher room, only payloads addressed to the teacher's user ID trigger a
                // reload.
                if (event.To != null && event.To.UserID == teacher.ID) {
                    refreshUnreadCount();
                }
            }
        }
    }
}
