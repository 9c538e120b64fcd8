// Stand-in for the app's REST API (the real server cannot be had): conversations and usage events.
// Text messages (form PUT) and image messages (multipart POST, with message/flags as headers) to a
// teacher's board or a private thread, for a signed-in user or an anonymous device (and from a user
// to a device); each stored message is announced live through Broker; thread lists from a
// created_at cursor in ascending id order; attachments; and the usage event batches.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import stub.server.BackendServer.ApiError;
import stub.server.BackendServer.Call;
import stub.server.BackendServer.Reply;
import stub.server.DataStore.Account;
import stub.server.DataStore.Conversation;
import stub.server.DataStore.DeviceRef;

import static stub.server.BackendServer.nz;
import static stub.server.BackendServer.obj;
import static stub.server.BackendServer.verb;

final class ConversationApi {

    private ConversationApi() {
    }

    // ConversationFlag bits
    static final int PRIVATE = 1, IMAGE = 2, DELETED = 4, GLOBAL = 8, ROOM = 16;

    static void register(BackendServer s) {
        s.route("GET", "/conversation/anonymous/{duid}/all/timestamp/{ts}", ConversationApi::anonymousThread);
        s.route("GET", "/conversation/anonymous/{duid}/attachment/{mid}", ConversationApi::anonymousAttachment);
        // Text goes out as a form PUT, an image as a multipart POST to the same path.
        s.route("PUT", "/conversation/anonymous/{duid}/to/{pid}", ConversationApi::anonymousSend);
        s.route("POST", "/conversation/anonymous/{duid}/to/{pid}", ConversationApi::anonymousSend);
        s.route("GET", "/conversation/{uid}/global/{tid}/timestamp/{ts}", ConversationApi::board);
        s.route("GET", "/conversation/{uid}/with/{pid}/timestamp/{ts}", ConversationApi::thread);
        s.route("GET", "/conversation/{uid}/room/{rid}/timestamp/{ts}", ConversationApi::room);
        s.route("GET", "/conversation/{uid}/attachment/{mid}", ConversationApi::attachment);
        for (String method : new String[]{"PUT", "POST"}) {
            s.route(method, "/conversation/{uid}/to/{pid}/global", c -> send(c, GLOBAL));
            s.route(method, "/conversation/{uid}/to/{pid}/private", c -> send(c, PRIVATE));
            // A signed-in user (support, a teacher) answering a guest's device.
            s.route(method, "/conversation/{uid}/anonymous/{duid}", ConversationApi::sendToDevice);
        }
        s.route("POST", "/usage/device/{dev}/batch", c -> usage(c, 0));
        s.route("POST", "/usage/user/{uid}/device/{dev}/batch", c -> usage(c, c.requireUser(c.id("uid")).id));
    }

    static JsonObject person(DataStore store, long id) {
        Account a = store.account(id);
        return a == null ? null : obj("firstname", nz(a.firstname), "lastname", nz(a.lastname));
    }

    static JsonObject deviceRef(DeviceRef d) {
        return d == null ? null : obj("id", d.id, "duid", nz(d.duid));
    }

    static JsonObject json(DataStore store, Conversation m) {
        return obj("id", m.id, "sender_id", m.senderId, "receiver_id", m.receiverId,
                "sender_device", deviceRef(m.senderDevice), "receiver_device", deviceRef(m.receiverDevice),
                "message", nz(m.message), "flags", m.flags, "sender", person(store, m.senderId),
                "receiver", person(store, m.receiverId), "reply_id", m.replyId, "created_at", m.createdAt);
    }

    /** Messages matching the filter with created_at at or after the cursor, oldest id first. */
    static Reply list(Call c, Predicate<Conversation> filter) {
        String cur = ContentApi.cursor(c.param("ts"));
        List<Conversation> out = new ArrayList<>();
        for (Conversation m : c.store.conversations)
            if (filter.test(m) && m.createdAt.compareTo(cur) >= 0) out.add(m);
        out.sort(Comparator.comparingLong(m -> m.id));
        JsonArray arr = new JsonArray();
        for (Conversation m : out) arr.add(json(c.store, m));
        return Reply.json(arr);
    }

    /** A teacher's board: the global messages addressed to the teacher, from anyone. */
    static Reply board(Call c) {
        c.requireUser(c.id("uid"));
        long teacher = c.id("tid");
        return list(c, m -> (m.flags & GLOBAL) != 0 && m.receiverId == teacher);
    }

    static Reply thread(Call c) {
        long me = c.requireUser(c.id("uid")).id;
        long partner = c.id("pid");
        List<Conversation> seen = new ArrayList<>();
        Reply r = list(c, m -> {
            boolean match = (m.flags & PRIVATE) != 0 && ((m.senderId == me && m.receiverId == partner) || (m.senderId == partner && m.receiverId == me));
            if (match && m.receiverId == me) seen.add(m);
            return match;
        });
        // What the user has now fetched counts as read (the Seen bit, 32), so teacher badges drop.
        for (Conversation m : seen) m.flags |= 32;
        return r;
    }

    static Reply room(Call c) {
        c.requireUser(c.id("uid"));
        long room = c.id("rid");
        return list(c, m -> (m.flags & ROOM) != 0 && m.roomId == room);
    }

    static boolean involves(DeviceRef d, String duid) {
        return d != null && duid.equals(d.duid);
    }

    static Reply anonymousThread(Call c) {
        String duid = c.param("duid");
        return list(c, m -> (m.flags & PRIVATE) != 0 && (involves(m.senderDevice, duid) || involves(m.receiverDevice, duid)));
    }

    static Conversation newMessage(Call c, int kindFlags, long receiver) {
        Account to = c.store.account(receiver);
        if (to == null && receiver != 0)
            throw new ApiError(1090, "ReceiverNotFoundException", "گیرنده پیام پیدا نشد");
        if ((kindFlags & GLOBAL) != 0 && !"teacher".equals(to.role))
            throw new ApiError(1091, "NotATeacherException", "فقط برای صفحه معلم می توان پیام عمومی فرستاد");
        boolean image = "POST".equals(c.method) && c.files.containsKey("file");
        String flagsHeader = image ? c.header("flags") : c.form("flags");
        int flags = kindFlags;
        try {
            flags |= flagsHeader == null ? 0 : (Integer.parseInt(flagsHeader.trim()) & IMAGE);
        } catch (NumberFormatException ignored) {
        }
        String text = image ? nz(c.header("message")) : c.form("message");
        if (image) flags |= IMAGE;
        else if (text == null || text.trim().isEmpty())
            throw new ApiError(1092, "EmptyMessageException", "متن پیام خالی است");
        Conversation m = new Conversation();
        m.id = DataStore.nextId(c.store.conversations);
        m.receiverId = receiver;
        m.message = text;
        m.flags = flags;
        m.createdAt = DataStore.now();
        if (image) m.attachment = c.files.get("file");
        c.store.conversations.add(m);
        return m;
    }

    static Reply send(Call c, int kind) {
        Account me = c.requireUser(c.id("uid"));
        Conversation m = newMessage(c, kind, c.id("pid"));
        m.senderId = me.id;
        announce(c, m);
        return Reply.json(json(c.store, m));
    }

    static DeviceRef deviceRef(Call c, String duid) {
        DataStore.Device d = c.store.deviceByDuid(duid);
        DeviceRef r = new DeviceRef();
        r.duid = duid;
        r.id = d != null ? d.id : 0;
        return r;
    }

    static Reply anonymousSend(Call c) {
        Conversation m = newMessage(c, PRIVATE, c.id("pid"));
        m.senderDevice = deviceRef(c, c.param("duid"));
        // Where a signed-in user (support) finds the device to answer (sendToDevice).
        c.server.log("message " + m.id + " from device " + m.senderDevice.duid + " to user " + m.receiverId);
        announce(c, m);
        return Reply.json(json(c.store, m));
    }

    static Reply sendToDevice(Call c) {
        Account me = c.requireUser(c.id("uid"));
        if (c.store.deviceByDuid(c.param("duid")) == null)
            throw new ApiError(1100, "DeviceNotFoundException", "دستگاه " + c.param("duid") + " ثبت نشده است");
        Conversation m = newMessage(c, PRIVATE, 0);
        m.senderId = me.id;
        m.receiverDevice = deviceRef(c, c.param("duid"));
        announce(c, m);
        return Reply.json(json(c.store, m));
    }

    /** Publishes the live event of a stored message under the key its conversation screen listens on (Broker). */
    static void announce(Call c, Conversation m) {
        String topic = (m.flags & GLOBAL) != 0 ? "global:" + m.receiverId
                : m.senderDevice != null ? "device:" + m.senderDevice.id + ".user:" + m.receiverId
                : m.receiverDevice != null ? "device:" + m.receiverDevice.id + ".user:" + m.senderId
                : "user:" + Math.max(m.senderId, m.receiverId) + ".user:" + Math.min(m.senderId, m.receiverId);
        Broker.publish(c.server, topic, obj("c", 1,
                "t", party(c.store, m.receiverDevice, m.receiverId), "f", party(c.store, m.senderDevice, m.senderId)));
    }

    static JsonObject party(DataStore store, DeviceRef device, long userId) {
        Account a = store.account(userId);
        return obj("d", device != null ? device.id : 0, "i", userId, "name", a == null ? "" : (nz(a.firstname) + " " + nz(a.lastname)).trim());
    }

    static Reply attachmentOf(Conversation m) {
        if (m == null || m.attachment == null)
            return Reply.bytes(404, "text/plain; charset=UTF-8", "no attachment".getBytes());
        return Reply.bytes(200, Media.imageType(m.attachment), m.attachment);
    }

    static Conversation message(Call c) {
        long id = c.id("mid");
        for (Conversation m : c.store.conversations) if (m.id == id) return m;
        return null;
    }

    static Reply attachment(Call c) {
        long me = c.requireUser(c.id("uid")).id;
        Conversation m = message(c);
        if (m != null && (m.flags & GLOBAL) == 0 && m.senderId != me && m.receiverId != me)
            return Reply.bytes(403, "text/plain; charset=UTF-8", "not your message".getBytes());
        return attachmentOf(m);
    }

    static Reply anonymousAttachment(Call c) {
        String duid = c.param("duid");
        Conversation m = message(c);
        if (m != null && (m.flags & GLOBAL) == 0 && !involves(m.senderDevice, duid) && !involves(m.receiverDevice, duid))
            return Reply.bytes(403, "text/plain; charset=UTF-8", "not your message".getBytes());
        return attachmentOf(m);
    }

    // ---- Usage events ----

    /** Stores event-1..event-N (the app's ModelUsageEvent JSON); a batch sent twice is stored once. */
    static Reply usage(Call c, long userId) {
        String dev = c.param("dev");
        if (dev.matches("\\d+") && c.store.device(Long.parseLong(dev)) == null)
            throw new ApiError(1100, "DeviceNotFoundException", "دستگاه " + dev + " ثبت نشده است");
        int stored = 0, seen = 0;
        for (int i = 1; c.form("event-" + i) != null; i++) {
            seen++;
            JsonElement parsed;
            try {
                parsed = new JsonParser().parse(c.form("event-" + i));
            } catch (RuntimeException e) {
                throw new ApiError(1101, "InvalidEventException", "رویداد " + i + " خوانا نیست");
            }
            if (!parsed.isJsonObject()) throw new ApiError(1101, "InvalidEventException", "رویداد " + i + " خوانا نیست");
            JsonObject o = parsed.getAsJsonObject();
            DataStore.UsageEvent e = new DataStore.UsageEvent();
            e.userId = userId;
            e.deviceKey = dev;
            e.eventId = o.has("id") ? o.get("id").getAsLong() : 0;
            e.eventType = o.has("event_type") ? o.get("event_type").getAsInt() : 0;
            e.eventValue = o.has("event_value") ? o.get("event_value").getAsLong() : 0;
            e.eventFlags = o.has("event_flags") ? o.get("event_flags").getAsInt() : 0;
            e.eventString = o.has("event_string") ? o.get("event_string").getAsString() : null;
            e.description = o.has("description") ? o.get("description").getAsString() : null;
            e.createdAt = o.has("created_at") ? o.get("created_at").getAsString() : null;
            e.agent = c.form("agent");
            e.receivedAt = DataStore.now();
            boolean duplicate = false;
            for (DataStore.UsageEvent x : c.store.usageEvents)
                if (x.deviceKey.equals(e.deviceKey) && x.eventId == e.eventId && String.valueOf(x.createdAt).equals(String.valueOf(e.createdAt)))
                    duplicate = true;
            if (duplicate) continue;
            e.id = DataStore.nextId(c.store.usageEvents);
            c.store.usageEvents.add(e);
            stored++;
        }
        if (seen == 0) throw new ApiError(1102, "EmptyBatchException", "رویدادی فرستاده نشده است");
        c.server.log("usage batch from device " + dev + (userId != 0 ? " user " + userId : "") + ": " + seen + " events, " + stored + " stored");
        return Reply.json(verb("usage", stored + " رویداد ثبت شد"));
    }
}
