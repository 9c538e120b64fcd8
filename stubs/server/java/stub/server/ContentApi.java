// Stand-in for the app's REST API (the real server cannot be had): content. Education sync by
// timestamp (books, hierarchy nodes with their bundles, the closure paths, study maps, total),
// one hierarchy's study maps and bundle, news and its page, teachers and likes, download sizes and
// the files themselves (video, document, exam zip) with Content-Length, ETag and Range/If-Range.
// Files of paid maps are only served to a user who owns the bundle that sells them.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.server.BackendServer.ApiError;
import stub.server.BackendServer.Call;
import stub.server.BackendServer.Reply;
import stub.server.DataStore.Account;
import stub.server.DataStore.Book;
import stub.server.DataStore.Bundle;
import stub.server.DataStore.Exam;
import stub.server.DataStore.Hierarchy;
import stub.server.DataStore.News;
import stub.server.DataStore.StudyMap;

import static stub.server.BackendServer.nz;
import static stub.server.BackendServer.obj;
import static stub.server.BackendServer.verb;

final class ContentApi {

    private ContentApi() {
    }

    static final int PAPER = 0, EXAM = 1, VIDEO = 2;    // ContentType

    static void register(BackendServer s) {
        s.route("GET", "/education/{ts}", ContentApi::education);
        s.route("GET", "/hierarchy/{hid}/download/all/size", ContentApi::hierarchyDownload);
        s.route("GET", "/hierarchy/{hid}/timestamp/{ts}", ContentApi::hierarchy);
        s.route("GET", "/news/{nid}/view", ContentApi::newsPage);
        s.route("GET", "/news/{ts}", ContentApi::news);
        s.route("GET", "/teacher/filter/{ts}", ContentApi::teachers);
        s.route("PUT", "/student/{uid}/like/{tid}", c -> like(c, true));
        s.route("PUT", "/student/{uid}/unlike/{tid}", c -> like(c, false));
        s.route("GET", "/video/{sid}/download/all/size", ContentApi::videoQualities);
        s.route("GET", "/video/{sid}/download/{q}/size", c -> size(c, VIDEO));
        s.route("GET", "/document/{sid}/download/size", c -> size(c, PAPER));
        s.route("GET", "/exam/{sid}/download/size", c -> size(c, EXAM));
        s.route("GET", "/video/{sid}/download/{q}/{tid}/{token}", ContentApi::videoWithToken);
        s.route("GET", "/video/{sid}/download/{q}", c -> download(c, VIDEO, c.user()));
        s.route("GET", "/document/{sid}/download", c -> download(c, PAPER, c.user()));
        s.route("GET", "/exam/{sid}/download", c -> download(c, EXAM, c.user()));
        s.route("GET", "/instagram/android_image", c -> Reply.bytes(200, "image/png", Media.png(256, 256, 0x8e24aa, 0xfb8c00)));
    }

    // ---- Timestamps ----

    /**
     * The app sends its cursor as "yyyy-MM-dd HH:mm:ss" (this machine's zone, from our Date
     * header) or "0000-00-00 00:00:00" / "0" for everything. Times compare as text.
     */
    static String cursor(String ts) {
        return ts != null && ts.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? ts : "";
    }

    static boolean since(String updatedAt, String cursor) {
        return updatedAt == null || updatedAt.compareTo(cursor) >= 0;
    }

    static boolean changedSince(String time, String cursor) {
        return time != null && time.compareTo(cursor) >= 0;
    }

    /**
     * When this user's hold on a bundle last changed: the purchase, or the sign-in that made the
     * session see owned flags a guest's sync did not. Rows sold by the bundle are resent after it.
     */
    static String ownershipChangedAt(Call c, Bundle b) {
        Account u = c.user();
        if (u == null || b == null) return null;
        String t = c.session.boundAt;
        DataStore.Purchase p = c.store.purchase(u.id, b.id);
        if (p != null && (t == null || p.purchasedAt.compareTo(t) > 0)) t = p.purchasedAt;
        return t;
    }

    // ---- JSON ----

    static JsonObject bundleJson(Call c, Bundle b) {
        if (b == null) return null;
        JsonObject o = obj("id", b.id, "title", nz(b.title), "owned", c.store.owns(c.user(), b));
        if (b.owner != null) o.add("owner", obj("firstname", nz(b.owner.firstname), "lastname", nz(b.owner.lastname)));
        if (b.tire != null) o.add("tire", obj("id", b.tire.id, "label", nz(b.tire.label), "price", b.tire.price));
        return o;
    }

    static JsonObject bookJson(Call c, Book b) {
        JsonObject o = obj("id", b.id, "title", nz(b.title), "category", b.category, "year", b.year, "field", b.field,
                "gender", b.gender, "color", nz(b.color), "zorder", b.zorder, "publish_status", b.publishStatus,
                "flags", b.flags);
        if (b.bundleId != 0 && c.store.bundle(b.bundleId) != null) o.add("bundle", bundleJson(c, c.store.bundle(b.bundleId)));
        return o;
    }

    static JsonObject hierarchyJson(Call c, Hierarchy h) {
        JsonObject o = obj("id", h.id, "book_id", h.bookId, "parent_id", h.parentId, "zorder", h.zorder,
                "title", nz(h.title), "is_leaf", h.isLeaf, "publish_status", h.publishStatus);
        Bundle b = c.store.effectiveBundle(h);
        if (b != null) o.add("bundle", bundleJson(c, b));
        return o;
    }

    static JsonObject studymapJson(StudyMap s) {
        return obj("id", s.id, "hierarchy_id", s.hierarchyId, "book_id", s.bookId, "type", s.type,
                "title", nz(s.title), "abstract", nz(s.summary), "free_view", s.freeView, "zorder", s.zorder,
                "publish_status", s.publishStatus);
    }

    // ---- Education ----

    static Reply education(Call c) {
        DataStore store = c.store;
        String cur = cursor(c.param("ts"));
        JsonArray books = new JsonArray(), hierarchies = new JsonArray(), studymaps = new JsonArray(), paths = new JsonArray();
        for (Book b : store.books) {
            Bundle bundle = b.bundleId != 0 ? store.bundle(b.bundleId) : null;
            if (since(b.updatedAt, cur) || changedSince(ownershipChangedAt(c, bundle), cur)) books.add(bookJson(c, b));
        }
        for (Hierarchy h : store.hierarchies) {
            Bundle bundle = store.effectiveBundle(h);
            if (!since(h.updatedAt, cur) && !changedSince(ownershipChangedAt(c, bundle), cur)) continue;
            hierarchies.add(hierarchyJson(c, h));
            // Closure rows: every ancestor (and the node itself, depth 0) over this node.
            Hierarchy up = h;
            for (int depth = 0; up != null && depth < 100; depth++) {
                paths.add(obj("parent", up.id, "child", h.id, "depth", depth));
                up = up.parentId == 0 ? null : store.hierarchy(up.parentId);
            }
        }
        for (StudyMap s : store.studymaps)
            if (since(s.updatedAt, cur)) studymaps.add(studymapJson(s));
        int total = store.books.size() + store.hierarchies.size() + store.studymaps.size();
        return Reply.json(obj("total", total, "books", books, "hierarchies", hierarchies, "hierarchy_path", paths,
                "studymaps", studymaps));
    }

    static Reply hierarchy(Call c) {
        Hierarchy h = c.store.hierarchy(c.id("hid"));
        if (h == null) throw new ApiError(1070, "HierarchyNotFoundException", "بخش مورد نظر پیدا نشد");
        String ts = c.param("ts");
        String cur = "0".equals(ts) ? "" : cursor(ts);
        JsonArray children = new JsonArray(), maps = new JsonArray();
        for (Hierarchy child : c.store.hierarchies) if (child.parentId == h.id) children.add(hierarchyJson(c, child));
        for (StudyMap s : c.store.studymaps)
            if (s.hierarchyId == h.id && since(s.updatedAt, cur)) maps.add(studymapJson(s));
        return Reply.json(obj("bundle", bundleJson(c, c.store.effectiveBundle(h)), "updated_at", nz(h.updatedAt),
                "hierarchy", children, "studymap", maps));
    }

    // ---- News ----

    static Reply news(Call c) {
        String cur = cursor(c.param("ts"));
        List<News> list = new ArrayList<>(c.store.news);
        list.sort(Comparator.comparingLong(n -> n.id));
        JsonArray arr = new JsonArray();
        for (News n : list) {
            if (!since(n.updatedAt != null ? n.updatedAt : n.createdAt, cur)) continue;
            arr.add(obj("id", n.id, "title", nz(n.title), "view_field", n.viewField, "view_year", n.viewYear,
                    "view_gender", n.viewGender, "view_exam", n.viewExam, "created_at", nz(n.createdAt)));
        }
        return Reply.json(arr);
    }

    static Reply newsPage(Call c) {
        long id = c.id("nid");
        for (News n : c.store.news) {
            if (n.id != id) continue;
            return Reply.html("<!DOCTYPE html><html lang=\"fa\" dir=\"rtl\"><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + ViewApi.esc(n.title)
                    + "</title></head><body><h2>" + ViewApi.esc(n.title) + "</h2><p><small>" + ViewApi.esc(n.createdAt)
                    + "</small></p>" + nz(n.body) + "</body></html>");
        }
        Reply r = Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><p>خبر پیدا نشد</p></body></html>");
        r.status = 404;
        return r;
    }

    // ---- Teachers ----

    static Reply teachers(Call c) {
        String cur = cursor(c.param("ts"));
        Account me = c.user();
        String signedInAt = me != null ? c.session.boundAt : null;
        JsonArray arr = new JsonArray();
        for (Account t : c.store.accounts) {
            if (!"teacher".equals(t.role)) continue;
            // After a sign-in the liked flags are this user's, so the teachers come again.
            if (!since(t.updatedAt, cur) && !changedSince(signedInAt, cur)) continue;
            boolean liked = me != null && c.store.liked(me.id, t.id);
            int unread = 0;
            if (me != null)
                for (DataStore.Conversation m : c.store.conversations)
                    if (m.senderId == t.id && m.receiverId == me.id && (m.flags & 1) != 0 && (m.flags & 32) == 0 && (m.flags & 4) == 0)
                        unread++;
            arr.add(obj("id", t.id, "teacher", AccountApi.teacherData(t), "badge", unread,
                    "relations", obj("liked", liked ? 1 : 0, "following", 0, "flags", 0),
                    "likes", c.store.likeCount(t.id), "followers", t.followers, "liked", liked, "followed", false));
        }
        return Reply.json(arr);
    }

    static Reply like(Call c, boolean like) {
        Account me = c.requireUser(c.id("uid"));
        Account t = c.store.account(c.id("tid"));
        if (t == null || !"teacher".equals(t.role))
            throw new ApiError(1080, "TeacherNotFoundException", "معلم مورد نظر پیدا نشد");
        boolean had = c.store.liked(me.id, t.id);
        if (like && !had) {
            DataStore.Like l = new DataStore.Like();
            l.userId = me.id;
            l.teacherId = t.id;
            c.store.likes.add(l);
        } else if (!like && had) {
            c.store.likes.removeIf(l -> l.userId == me.id && l.teacherId == t.id);
        }
        if (like != had) t.updatedAt = DataStore.now();
        return Reply.json(verb(like ? "like" : "unlike", like ? "پسندیده شد" : "از پسندیده ها برداشته شد"));
    }

    // ---- Sizes and files ----

    static StudyMap mapOfType(Call c, int type) {
        StudyMap s = c.store.studymap(c.id("sid"));
        if (s == null || s.type != type)
            throw new ApiError(1071, "StudymapNotFoundException", "محتوای مورد نظر پیدا نشد");
        return s;
    }

    static JsonArray qualitiesJson(long multiplier, long extra) {
        JsonArray arr = new JsonArray();
        for (String[] q : Media.QUALITIES)
            arr.add(obj("quality", q[0], "label", q[1], "size", Long.parseLong(q[2]) * multiplier + extra));
        return arr;
    }

    static Reply videoQualities(Call c) {
        mapOfType(c, VIDEO);
        return Reply.json(qualitiesJson(1, 0));
    }

    /** Every map under the node (itself and its descendants), and the bytes each quality would take. */
    static Reply hierarchyDownload(Call c) {
        Hierarchy h = c.store.hierarchy(c.id("hid"));
        if (h == null) throw new ApiError(1070, "HierarchyNotFoundException", "بخش مورد نظر پیدا نشد");
        List<Long> under = new ArrayList<>();
        under.add(h.id);
        for (int i = 0; i < under.size(); i++)
            for (Hierarchy child : c.store.hierarchies) if (child.parentId == under.get(i)) under.add(child.id);
        JsonArray maps = new JsonArray();
        long videos = 0, others = 0;
        for (StudyMap s : c.store.studymaps) {
            if (!under.contains(s.hierarchyId)) continue;
            maps.add(studymapJson(s));
            if (s.type == VIDEO) videos++;
            else others += fileBytes(c.store, s, null).length;
        }
        return Reply.json(obj("qualities", qualitiesJson(videos, others), "studymaps", maps));
    }

    private static final Map<String, byte[]> FILES = new HashMap<>();

    /** The file of a map, made once per content version and kept. */
    static byte[] fileBytes(DataStore store, StudyMap s, String quality) {
        String key = s.id + "/" + s.type + "/" + quality + "/" + s.updatedAt + "/" + s.title + "/" + s.pages;
        if (s.type == EXAM) {
            Exam e = store.examForStudymap(s.id);
            if (e == null) throw new ApiError(1072, "ExamNotFoundException", "آزمون این محتوا پیدا نشد");
            key += "/" + BackendServer.GSON.toJson(Media.examMetadata(e)).hashCode();
        }
        synchronized (FILES) {
            byte[] data = FILES.get(key);
            if (data == null) {
                if (s.type == VIDEO) data = Media.video(s.id, quality, s.updatedAt);
                else if (s.type == PAPER) data = Media.pdf("Kaman paper " + s.id, s.pages > 0 ? s.pages : 3);
                else data = Media.examZip(store.examForStudymap(s.id));
                FILES.put(key, data);
            }
            return data;
        }
    }

    static String quality(Call c) {
        String q = c.param("q");
        if (Media.qualitySize(q) < 0) throw new ApiError(1073, "QualityNotFoundException", "کیفیت " + q + " وجود ندارد");
        return q;
    }

    static Reply size(Call c, int type) {
        StudyMap s = mapOfType(c, type);
        if (!c.store.canView(c.user(), s))
            throw new ApiError(1040, "NotPurchasedException", "برای دریافت این محتوا ابتدا بسته آن را خریداری کنید");
        return Reply.json(obj("size", fileBytes(c.store, s, type == VIDEO ? quality(c) : null).length));
    }

    /**
     * The file itself (DownloadTask with X-Auth, or MediaPlayer with the token in the path). Not
     * Volley, so a refusal is a plain 403/404 rather than an error body the app would save.
     */
    static Reply download(Call c, int type, Account user) {
        StudyMap s;
        byte[] data;
        try {
            s = mapOfType(c, type);
            String q = type == VIDEO ? quality(c) : null;
            if (!c.store.canView(user, s)) {
                Reply r = Reply.error(new ApiError(1040, "NotPurchasedException", "برای دریافت این محتوا ابتدا بسته آن را خریداری کنید"));
                r.status = 403;
                return r;
            }
            data = fileBytes(c.store, s, q);
        } catch (ApiError e) {
            Reply r = Reply.error(e);
            r.status = 404;
            return r;
        }
        String mime = type == VIDEO ? "video/mp4" : type == PAPER ? "application/pdf" : "application/zip";
        return Reply.file(c, data, mime, Media.etag(data));
    }

    static Reply videoWithToken(Call c) {
        Account user = null;
        long tokenId = c.id("tid");
        for (DataStore.Token t : c.store.tokens)
            if (t.id == tokenId && t.token.equals(c.param("token"))) user = c.store.account(t.userId);
        return download(c, VIDEO, user);
    }
}
