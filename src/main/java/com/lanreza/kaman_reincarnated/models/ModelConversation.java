/*
 * Represents one chat message, filled either by Gson from server JSON (the SerializedName keys) or
 * from a row of the local conversations table, and written back to that table through the
 * DatabaseRecord methods. The String constructor builds an outgoing message, taking the sender
 * from the logged-in account or, when logged out, from the ModelDevice singleton. Message state
 * lives in the Flags bitmask, which the is... checks test one flag at a time. isMyMessage and
 * getPersianDate compute their answer once and cache it in private fields, so changes made after
 * the first call are not seen. The bind methods fill positional parameters whose order must match
 * the column lists in getInsertStatement and getUpdateStatement.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.core.events.ConversationFlag;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;
import com.lanreza.kaman_reincarnated.core.util.PersianCalendar;

public class ModelConversation extends ModelCore<ModelConversation> implements DatabaseRecord<ModelConversation> {

    @SerializedName("sender_id")
    public long SenderID;

    @SerializedName("receiver_id")
    public long ReceiverID;

    @SerializedName("sender_device")
    public ConversationDeviceModel SenderDevice;

    @SerializedName("receiver_device")
    public ConversationDeviceModel ReceiverDevice;

    @SerializedName("message")
    public String Message;

    /**
     * Bitmask of ConversationFlag values; several flags can be set at once and each is tested on
     * its own with a bitwise AND.
     */
    @SerializedName("flags")
    public int Flags;

    @SerializedName("sender")
    public ConversationPersonModel Sender;

    @SerializedName("receiver")
    public ConversationPersonModel Receiver;

    @SerializedName("reply_id")
    public int ReplyID;

    @SerializedName("created_at")
    public String CreatedAt;

    // true while the message is being sent
    public boolean isSending = false;

    // true when sending the message failed
    public boolean isFailed = false;

    // persian text for created at date
    private String mPersianCreatedAt;

    /**
     * Cache for isMyMessage: the first flag records that the answer was computed, so the account
     * and device lookups run at most once per instance.
     */
    private boolean
            isMyMessageCalculated = false,
            isMyMessage = false;

    public ModelConversation() {

    }

    /**
     * Create a conversation, flagged as an image message when isImage is set
     */
    public ModelConversation(boolean isImage) {
        // Only the Image bit is set; every other flag stays clear, since Flags starts at 0.
        if (isImage)
            Flags = ConversationFlag.Image.getValue();
    }

    public ModelConversation(String message) {
        Message = message;

        // The sender identity depends on login state at construction time: a logged-in user
        // supplies SenderID and names, otherwise the offline device supplies its UID and ID and
        // SenderID stays 0. Sender.Fullname is left null so getFullname later builds it from the
        // two names.
        if (AccountManager.getInstance().isLoggedIn()) {
            SenderID = AccountManager.getInstance().getUser().ID;
            Sender = new ConversationPersonModel();
            Sender.Firstname = AccountManager.getInstance().getUser().Firstname;
            Sender.Lastname = AccountManager.getInstance().getUser().Lastname;
        } else {
            SenderDevice = new ConversationDeviceModel();
            SenderDevice.DeviceUID = ModelDevice.getOfflineDevice().DeviceUID;
            SenderDevice.ID = ModelDevice.getOfflineDevice().ID;
        }

        // Marks the message as outgoing and unsent; ID and CreatedAt are not set here.
        isSending = true;
    }

    /**
     * Get created at date based on persian calendar
     *
     * @return persian date text
     */
    public String getPersianDate() {
        // Converted on the first call only; if CreatedAt changes afterwards the earlier text is
        // still returned.
        if (mPersianCreatedAt == null)
            mPersianCreatedAt = PersianCalendar.getInstance().dateTimeToPersianText(CreatedAt);
        return mPersianCreatedAt;
    }

    /**
     * Check if this message has image flag
     */
    public boolean isMediaMessage() {
        // True when any bit of the Image flag is set, whatever the other flags; isSeen and
        // isDeleted test their own flags the same way.
        return (Flags & ConversationFlag.Image.getValue()) != 0;
    }

    /**
     * Check if this message status has seen flag
     */
    public boolean isSeen() {
        return (Flags & ConversationFlag.Seen.getValue()) != 0;
    }

    /**
     * Check if current conversation has been deleted
     */
    public boolean isDeleted() {
        return (Flags & ConversationFlag.Deleted.getValue()) != 0;
    }

    /**
     * Check if current conversation has been sent from the user, or someone else
     */
    public boolean isMyMessage() {
        // The result is fixed by the state at the first call: logging in or out later does not
        // change the answer for this instance.
        if (!isMyMessageCalculated) {
            isMyMessageCalculated = true;

            if (AccountManager.getInstance().isLoggedIn()) {
                // Logged in: the message is mine when its SenderID equals the current user's ID.
                isMyMessage = (AccountManager.getInstance().getUser().ID == SenderID);
            } else if (SenderDevice != null) {
                // Logged out: compare device UIDs instead; a message with no sender device counts
                // as someone else's.
                isMyMessage = ModelDevice.getOfflineDevice().DeviceUID.equals(SenderDevice.DeviceUID);
            } else {
                isMyMessage = false;
            }
        }

        return isMyMessage;
    }

    //#region Database adapter

    @Override
    public ModelConversation newInstance() {
        return new ModelConversation();
    }

    /**
     * Rebuilds the message from a row of the conversations table. Device and person objects are
     * created only when their UID or name column is non-null, otherwise they stay null. Names come
     * back only as Fullname, with Firstname and Lastname left null. isSending and isFailed are not
     * stored and keep their defaults.
     */
    @Override
    public void extractDataFromCursor(Cursor cur) {
        SenderID = cur.getInt(cur.getColumnIndex("sender_id"));
        ReceiverID = cur.getInt(cur.getColumnIndex("receiver_id"));

        String senderDUID = cur.getString(cur.getColumnIndex("sender_device_uid"));
        String recieverDUID = cur.getString(cur.getColumnIndex("receiver_device_uid"));

        if (senderDUID != null) {
            SenderDevice = new ConversationDeviceModel();
            SenderDevice.DeviceUID = senderDUID;
            // The device key is read only when the UID is present, matching the bind methods,
            // which write UID and key as a pair.
            SenderDevice.ID = cur.getInt(cur.getColumnIndex("sender_device_key"));
        }

        if (recieverDUID != null) {
            ReceiverDevice = new ConversationDeviceModel();
            ReceiverDevice.DeviceUID = recieverDUID;
            ReceiverDevice.ID = cur.getInt(cur.getColumnIndex("receiver_device_key"));
        }

        String senderFullname = cur.getString(cur.getColumnIndex("sender_name"));
        String recieverFullname = cur.getString(cur.getColumnIndex("receiver_name"));

        if (senderFullname != null) {
            Sender = new ConversationPersonModel();
            Sender.Fullname = senderFullname;
        }

        if (recieverFullname != null) {
            Receiver = new ConversationPersonModel();
            Receiver.Fullname = recieverFullname;
        }

        Flags = cur.getInt(cur.getColumnIndex("flags"));
        Message = cur.getString(cur.getColumnIndex("message"));
        ID = cur.getInt(cur.getColumnIndex("id"));
        ReplyID = cur.getInt(cur.getColumnIndex("reply_id"));
        CreatedAt = cur.getString(cur.getColumnIndex("created_at"));
    }

    /**
     * Positions follow the column list of getInsertStatement: 1 and 2 the ids, 3 and 4 the device
     * UIDs, 5 and 6 the names, 7 to 11 message, flags, created_at, reply_id and id, 12 and 13 the
     * device keys. bindString rejects null, so Message and CreatedAt must be set before this is
     * called.
     */
    @Override
    public void bindInsertValuesToStatement(SQLiteStatement statement) {
        statement.bindLong(1, SenderID);
        statement.bindLong(2, ReceiverID);

        // Set device info
        if (SenderDevice != null && SenderDevice.DeviceUID != null) {
            // UID (3) and key (12) are bound or nulled together, so a device with a null UID
            // stores no key either.
            statement.bindString(3, SenderDevice.DeviceUID);
            statement.bindLong(12, SenderDevice.ID);
        } else {
            statement.bindNull(3);
            statement.bindNull(12);
        }

        if (ReceiverDevice != null && ReceiverDevice.DeviceUID != null) {
            statement.bindString(4, ReceiverDevice.DeviceUID);
            statement.bindLong(13, ReceiverDevice.ID);
        } else {
            statement.bindNull(4);
            statement.bindNull(13);
        }

        // Set sender and receiver names
        if (Sender != null && Sender.getFullname() != null)
            statement.bindString(5, Sender.getFullname());
        else
            statement.bindNull(5);

        // getFullname never returns null because it formats the two names when Fullname is null,
        // so the null branch is taken only when the person object itself is missing.
        if (Receiver != null && Receiver.getFullname() != null)
            statement.bindString(6, Receiver.getFullname());
        else
            statement.bindNull(6);

        statement.bindString(7, Message);
        statement.bindLong(8, Flags);
        statement.bindString(9, CreatedAt);
        statement.bindLong(10, ReplyID);
        statement.bindLong(11, ID);
    }

    /**
     * Same binding as the insert except that the device keys move to positions 11 and 12 and ID
     * goes last, at 13, matching the order of getUpdateStatement.
     */
    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement statement) {
        statement.bindLong(1, SenderID);
        statement.bindLong(2, ReceiverID);

        if (SenderDevice != null && SenderDevice.DeviceUID != null) {
            statement.bindString(3, SenderDevice.DeviceUID);
            statement.bindLong(11, SenderDevice.ID);
        } else {
            statement.bindNull(3);
            statement.bindNull(11);
        }

        if (ReceiverDevice != null && ReceiverDevice.DeviceUID != null) {
            statement.bindString(4, ReceiverDevice.DeviceUID);
            statement.bindLong(12, ReceiverDevice.ID);
        } else {
            statement.bindNull(4);
            statement.bindNull(12);
        }

        if (Sender != null && Sender.getFullname() != null)
            statement.bindString(5, Sender.getFullname());
        else
            statement.bindNull(5);

        if (Receiver != null && Receiver.getFullname() != null)
            statement.bindString(6, Receiver.getFullname());
        else
            statement.bindNull(6);

        statement.bindString(7, Message);
        statement.bindLong(8, Flags);
        statement.bindString(9, CreatedAt);
        statement.bindLong(10, ReplyID);
        // ID fills the WHERE clause, so it selects the row to overwrite rather than changing the
        // id column.
        statement.bindLong(13, ID);
    }

    @Override
    public String getInsertStatement() {
        return "INSERT INTO conversations(sender_id, receiver_id, sender_device_uid, receiver_device_uid, " +
                "sender_name, receiver_name, message, flags, created_at, reply_id, id, sender_device_key, receiver_device_key) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public String getUpdateStatement() {
        return "UPDATE conversations SET " +
                "sender_id=?, receiver_id=?, sender_device_uid=?, receiver_device_uid=?, " +
                "sender_name=?, receiver_name=?, message=?, flags=?, created_at=?, reply_id=?, sender_device_key=?, receiver_device_key=? where id = ?";
    }

    //#endregion Database adapter

    @Override
    public void ApplyUpdatesFromModel(ModelConversation conversation) {
        // Only the sender and receiver ids are copied; message, flags and every other field keep
        // their current values.
        SenderID = conversation.SenderID;
        ReceiverID = conversation.ReceiverID;
    }

    public class ConversationDeviceModel {

        @SerializedName("id")
        public int ID;

        @SerializedName("duid")
        public String DeviceUID;
    }

    public class ConversationPersonModel {

        @SerializedName("firstname")
        public String Firstname;

        @SerializedName("lastname")
        public String Lastname;

        public String Fullname;

        /**
         * Builds "Firstname Lastname" once and stores it in Fullname, so later edits to the two
         * names do not change the result; rows read from the database already carry Fullname and
         * skip the formatting.
         */
        public String getFullname() {
            if (Fullname == null)
                Fullname = String.format("%s %s", Firstname, Lastname);
            return Fullname;
        }
    }
}
