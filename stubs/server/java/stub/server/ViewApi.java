// Stand-in for the app's REST API (the real server cannot be had): the server-driven views
// (/view/android/*, read by ModelHttpView) and what their cells lead to: routes for
// HttpListViewFragment built from the content, the pages opened in the WebView, the pictures
// Glide loads, the form the "post" action sends, and the bank page of the charge stand-in.
// Views come from data.json; per request "${base}" becomes this server's address, "$banks",
// "$bank_titles", "$first_bank" and "$gifts" become the wallet data, and cells marked
// "audience": "guest" or "user" are kept only for a guest or a signed-in user.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import stub.server.BackendServer.ApiError;
import stub.server.BackendServer.Call;
import stub.server.BackendServer.Reply;
import stub.server.DataStore.Account;
import stub.server.DataStore.Book;
import stub.server.DataStore.Bundle;
import stub.server.DataStore.Hierarchy;
import stub.server.DataStore.StudyMap;

import static stub.server.BackendServer.nz;
import static stub.server.BackendServer.obj;
import static stub.server.BackendServer.verb;

final class ViewApi {

    private ViewApi() {
    }

    static final String LIST_FRAGMENT = "HttpListViewFragment";

    static void register(BackendServer s) {
        s.route("GET", "/view/android/featured/{year}/{field}", ViewApi::featured);
        s.route("GET", "/view/android/slide/{key}", ViewApi::slide);
        s.route("GET", "/view/android/free", ViewApi::free);
        s.route("GET", "/view/android/{name}", ViewApi::stored);
        s.route("GET", "/images/slide/{file}", ViewApi::slideImage);
        s.route("GET", "/pages/{name}", ViewApi::page);
        s.route("POST", "/pages/{name}", ViewApi::page);
        s.route("POST", "/feedback", ViewApi::feedback);
    }

    static JsonObject giftJson(DataStore.Gift g) {
        return obj("id", g.id, "extra_value", g.extraValue, "isPercentage", g.isPercentage, "label", nz(g.label),
                "min_amount", g.minAmount);
    }

    // ---- Views from data.json ----

    static Reply stored(Call c) {
        JsonObject view = c.store.views.get(c.param("name"));
        if (view == null) throw new ApiError(1110, "ViewNotFoundException", "صفحه " + c.param("name") + " پیدا نشد");
        return Reply.json(prepare(c, view));
    }

    /** A copy of the view with this request's substitutions made and audience-marked cells kept or dropped. */
    static JsonObject prepare(Call c, JsonObject view) {
        JsonObject copy = substitute(c, view.deepCopy()).getAsJsonObject();
        JsonObject adapter = copy.getAsJsonObject("adapter");
        if (adapter != null && adapter.has("cells")) {
            boolean signedIn = c.user() != null;
            JsonArray kept = new JsonArray();
            for (JsonElement e : adapter.getAsJsonArray("cells")) {
                JsonObject cell = e.getAsJsonObject();
                JsonElement audience = cell.remove("audience");
                if (audience != null && ("guest".equals(audience.getAsString()) == signedIn)) continue;
                kept.add(cell);
            }
            adapter.add("cells", kept);
        }
        return copy;
    }

    static JsonElement substitute(Call c, JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : o.entrySet()) entry.setValue(substitute(c, entry.getValue()));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, substitute(c, a.get(i)));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            switch (s) {
                case "$banks": {
                    JsonArray banks = new JsonArray();
                    for (DataStore.Bank b : c.store.banks) banks.add(obj("id", (int) b.id, "title", b.title));
                    return banks;
                }
                case "$bank_titles": {
                    JsonArray titles = new JsonArray();
                    for (DataStore.Bank b : c.store.banks) titles.add(b.title);
                    return titles;
                }
                case "$first_bank":
                    return new JsonPrimitive(c.store.banks.isEmpty() ? "" : c.store.banks.get(0).title);
                case "$gifts": {
                    JsonArray gifts = new JsonArray();
                    for (DataStore.Gift g : c.store.gifts) gifts.add(giftJson(g));
                    return gifts;
                }
                default:
                    return s.contains("${base}") ? new JsonPrimitive(s.replace("${base}", c.base())) : e;
            }
        }
        return e;
    }

    static JsonObject view(String fragment, JsonArray cells) {
        return obj("fragment", fragment, "adapter", obj("paginate", false, "cells", cells));
    }

    static JsonObject cell(long id, String classname, JsonObject params) {
        return obj("id", id, "classname", classname, "params", params);
    }

    // ---- Views built from the content ----

    static int minPublish(Call c) {
        Account u = c.user();
        return u != null && u.isSandbox == 1 ? 1 : 2;
    }

    /** Books for a study year and field (bitmasks, as ActionNavigate fills {year} and {field}). */
    static Reply featured(Call c) {
        int year = (int) c.id("year"), field = (int) c.id("field");
        JsonArray cells = new JsonArray();
        cells.add(cell(1, "KamanDefaultHeaderData", obj("title", "کتاب های پایه و رشته شما", "color", "1E88E5",
                "font_color", "FFFFFF", "shadow", "true", "zorder", 1)));
        int order = 10;
        for (Book b : c.store.books) {
            if ((b.year & year) == 0 || (b.field != 0 && (b.field & field) == 0)) continue;
            if (b.publishStatus < minPublish(c) || (b.flags & 256) != 0) continue;
            JsonObject book = obj("id", (int) b.id, "title", nz(b.title), "year", b.year, "field", b.field,
                    "gender", b.gender, "category", b.category, "color", nz(b.color), "zorder", b.zorder,
                    "publish_status", b.publishStatus, "flags", b.flags);
            Bundle bundle = b.bundleId != 0 ? c.store.bundle(b.bundleId) : null;
            if (bundle != null) book.add("bundle", rowBundle(c, bundle));
            cells.add(cell(100 + b.id, "BookRowData", obj("book", book, "zorder", order++)));
        }
        if (cells.size() == 1)
            cells.add(cell(2, "LabelRowData", obj("label", "برای این پایه و رشته هنوز کتابی نداریم", "zorder", 2)));
        return Reply.json(view(LIST_FRAGMENT, cells));
    }

    static JsonObject rowBundle(Call c, Bundle b) {
        JsonObject o = obj("id", (int) b.id, "title", nz(b.title), "owned", c.store.owns(c.user(), b));
        if (b.owner != null) o.add("owner", obj("firstname", nz(b.owner.firstname), "lastname", nz(b.owner.lastname)));
        if (b.tire != null) o.add("tire", obj("label", nz(b.tire.label)));
        return o;
    }

    /** Lessons sold by free bundles, then every map that is free to view. */
    static Reply free(Call c) {
        JsonArray cells = new JsonArray();
        cells.add(cell(1, "KamanDefaultHeaderData", obj("title", "درس های رایگان", "color", "43A047", "zorder", 1)));
        int order = 10;
        for (Hierarchy h : c.store.hierarchies) {
            Bundle b = c.store.effectiveBundle(h);
            if (h.isLeaf != 1 || h.publishStatus < minPublish(c) || !DataStore.isFree(b)) continue;
            Book book = c.store.book(c.store.bookIdOf(h));
            JsonObject node = obj("id", (int) h.id, "title", nz(h.title), "is_leaf", h.isLeaf,
                    "publish_status", h.publishStatus, "zorder", h.zorder);
            if (h.bookId != 0) node.addProperty("book_id", (int) h.bookId);
            if (h.parentId != 0) node.addProperty("parent_id", (int) h.parentId);
            if (b != null) node.add("bundle", rowBundle(c, b));
            cells.add(cell(1000 + h.id, "HierarchyRowData", obj("hierarchy", node,
                    "color", book != null ? nz(book.color) : "607D8B", "zorder", order++)));
        }
        cells.add(cell(2, "KamanDefaultHeaderData", obj("title", "محتوای رایگان برای همه", "color", "FB8C00", "zorder", order++)));
        java.util.List<StudyMap> open = new java.util.ArrayList<>();
        for (StudyMap s : c.store.studymaps) if (s.freeView == 1 && s.publishStatus >= minPublish(c)) open.add(s);
        for (int i = 0; i < open.size(); i++) {
            StudyMap s = open.get(i);
            Book book = c.store.book(s.bookId);
            cells.add(cell(100000 + s.id, "StudyMapRowData", obj("studymap", obj("id", (int) s.id, "type", s.type,
                            "title", nz(s.title), "abstract", nz(s.summary), "free_view", s.freeView, "zorder", s.zorder,
                            "publish_status", s.publishStatus, "hierarchy_id", (int) s.hierarchyId, "book_id", (int) s.bookId),
                    "isFirstRow", i == 0, "isLastRow", i == open.size() - 1, "owned", true,
                    "color", book != null ? nz(book.color) : "607D8B", "zorder", order++)));
        }
        return Reply.json(view(LIST_FRAGMENT, cells));
    }

    static DataStore.Slide slideByKey(Call c, String key) {
        for (DataStore.Slide s : c.store.slides) if (s.key.equals(key)) return s;
        return null;
    }

    /** What a main-menu slide leads to (the slider's hook passes its image_url_key). */
    static Reply slide(Call c) {
        DataStore.Slide s = slideByKey(c, c.param("key"));
        if (s == null) throw new ApiError(1111, "SlideNotFoundException", "این اسلاید پیدا نشد");
        JsonArray cells = new JsonArray();
        cells.add(cell(1, "KamanDefaultHeaderData", obj("title", nz(s.title), "color", nz(s.color), "zorder", 1)));
        cells.add(cell(2, "SimpleImageRowData", obj("url", c.base() + "/images/slide/" + s.key + ".png",
                "background_color", "FFFFFF", "zorder", 2)));
        cells.add(cell(3, "SimpleTextRowData", obj("label", nz(s.text), "gravity", 17, "color", "FFFFFF",
                "font_color", "333333", "zorder", 3)));
        JsonObject more = cell(4, "ButtonRowData", obj("title", "اطلاعات بیشتر", "zorder", 4));
        more.add("hooks", obj("touch", obj("action", "webview", "params",
                obj("url", c.base() + "/pages/" + s.key, "addressbar", true))));
        cells.add(more);
        return Reply.json(view(LIST_FRAGMENT, cells));
    }

    static Reply slideImage(Call c) {
        String key = c.param("file").replaceAll("\\.png$", "");
        DataStore.Slide s = slideByKey(c, key);
        if (s == null) return Reply.bytes(404, "text/plain; charset=UTF-8", "no such slide".getBytes());
        return Reply.bytes(200, "image/png", Media.png(480, 200, Media.parseColour(s.color, 0x1e88e5), 0xffffff));
    }

    // ---- Pages, the post action, the bank page ----

    static String esc(String s) {
        return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String htmlPage(String title, String body) {
        return "<!DOCTYPE html><html lang=\"fa\" dir=\"rtl\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
                + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    /** Pages the webview action opens: GET from a direct load, POST when the view asks for post:true. */
    static Reply page(Call c) {
        DataStore.Page p = c.store.pages.get(c.param("name"));
        if (p == null) {
            Reply r = Reply.html(htmlPage("پیدا نشد", "<p>این صفحه وجود ندارد.</p>"));
            r.status = 404;
            return r;
        }
        return Reply.html(htmlPage(p.title, nz(p.body)));
    }

    /** The about view's "post" action: a message and a yes/no switch, from guests or users. */
    static Reply feedback(Call c) {
        String message = c.form("message");
        if (message == null || message.trim().isEmpty())
            throw new ApiError(1112, "EmptyMessageException", "لطفا متن پیام را بنویسید");
        DataStore.Feedback f = new DataStore.Feedback();
        f.id = DataStore.nextId(c.store.feedback);
        f.userId = c.user() != null ? c.user().id : 0;
        f.message = message.trim();
        f.notify = nz(c.form("notify"));
        f.createdAt = DataStore.now();
        c.store.feedback.add(f);
        return Reply.json(verb("feedback", "پیام شما با شماره " + f.id + " ثبت شد. ممنون از همراهی شما"));
    }

    /** The bank page of the charge stand-in: it can only end at close://failed (not paid). */
    static String bankPage(DataStore.Bank bank, DataStore.Charge ch) {
        return htmlPage("درگاه پرداخت " + bank.title,
                "<p>مبلغ: " + String.format(java.util.Locale.US, "%,d", ch.amount) + " ریال</p>"
                        + "<p>شماره پیگیری: " + ch.id + "</p>"
                        + "<p>این درگاه نسخه آزمایشی است: پرداخت از آن انجام نمی شود و موجودی حساب شما افزایش نمی یابد.</p>"
                        + "<p><a id=\"return\" href=\"close://failed\">بازگشت به برنامه</a></p>");
    }
}
