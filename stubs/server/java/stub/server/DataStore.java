// Stand-in for the app's REST API (the real server cannot be had): the data the stand-in holds.
// It is loaded from a plain JSON file at start and kept in memory only; the file is never written.
// Tests may read and change these public fields directly (under synchronized (store)), which is
// the only way a bank charge can become paid.
package stub.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds every record as public lists and maps that Gson fills from the file in load, turning
 * lower_case_with_underscores keys into camelCase fields. The two transient maps, sessions and
 * avatars, are not read from the file; load gives each a new empty HashMap. Each lookup scans its
 * list in order, returns the first match, and returns null when there is none. Access runs
 * canView, then effectiveBundle, then owns. effectiveBundle climbs parent links at most 100 times
 * and falls back to the book's bundle. balance sums ledger, which adds each paid charge as a
 * type-1 credit whose id is 1,000,000 plus the charge id. nextId reads each element's public id
 * field and returns the largest plus one, or 1 for an empty list.
 */
public class DataStore {

    // ---- Records (field names map to data.json keys in lower_case_with_underscores) ----

    public static class Owner { public String firstname, lastname; }

    public static class Tire { public long id; public String label; public long price; }

    public static class Bundle {
        public long id;
        public String title;
        public Owner owner;
        public Tire tire;           // null or price 0: free for every signed-in user
    }

    public static class Book {
        public long id;
        public String title;
        public int category, year, field, gender, zorder, publishStatus, flags;
        public String color;
        public long bundleId;
        public String updatedAt;
    }

    public static class Hierarchy {
        public long id, bookId, parentId, bundleId;
        public int zorder, isLeaf, publishStatus;
        public String title, updatedAt;
    }

    public static class StudyMap {
        public long id, hierarchyId, bookId;
        public int type, freeView, zorder, publishStatus;
        public String title;
        @SerializedName("abstract") public String summary;
        public int pages;           // page count of a paper's PDF
        public String updatedAt;
    }

    public static class Question {
        public long id;
        public int zorder, answer, category, tipMovieId, tipMovieTime, tipWpId, tipWpPage;
        public boolean hasAnswer, hasTip;
    }

    public static class Exam {
        public long id, studymapId;
        public String title, updatedAt;
        public int type, duration, options;
        public List<Question> questions = new ArrayList<>();
    }

    public static class News {
        public long id;
        public String title, body, createdAt, updatedAt;
        public int viewField, viewYear, viewGender, viewExam;
    }

    public static class Partner { public String phone, firstname, lastname; }

    public static class Account {
        public long id;
        public String role;         // student, teacher or staff
        public String phone, email, password;   // password: the hex digest the app sends
        public String firstname, lastname, birthday, state, city;
        public int gender, isSandbox;
        public int studyYear, studyField, studyExams;
        public String briefDesc, globalMsg;
        public int viewYear, viewField, zorder, followers;
        public Partner parentPartner;
        public long referrerId;
        public String createdAt, updatedAt;
    }

    public static class Device {
        public long id, userId;
        public String duid, devtype, osv, ostype, appv, pnToken;
        public int profileField, profileYear, profileGender;
        public String updatedAt;
    }

    public static class Token { public long id, userId, deviceId; public String token, createdAt; }

    public static class Transaction {
        public long id, userId;
        public int type;            // ConsumableType: 1 increase, 2 decrease, 3 none, 4 registration, 5 gift
        public String quantity, description, createdAt;
        public long amount;
    }

    public static class Purchase { public long userId, bundleId, price; public String purchasedAt; }

    /** A bank charge. The server only ever writes "pending" or "canceled"; "paid" comes from tests. */
    public static class Charge {
        public long id, userId, bankId, amount;
        public String os, osv, status, createdAt;
    }

    public static class Bank { public long id; public String title; }

    public static class Gift { public long id; public int extraValue, isPercentage, minAmount; public String label; }

    public static class Like { public long userId, teacherId; }

    public static class PartnerNumber { public long id, userId, benefit; public String phone, createdAt; }

    public static class DeviceRef { public long id; public String duid; }

    public static class Conversation {
        public long id, senderId, receiverId, roomId;
        public DeviceRef senderDevice, receiverDevice;
        public String message, createdAt;
        public int flags, replyId;
        public transient byte[] attachment;
    }

    public static class UsageEvent {
        public long id, userId, eventId, eventValue;
        public String deviceKey, eventString, description, createdAt, agent, receivedAt;
        public int eventType, eventFlags;
    }

    public static class Feedback { public long id, userId; public String message, notify, createdAt; }

    public static class ResetRequest {
        public long id, userId;
        public String phone, type, code, expiresAt;
        public boolean verified, used;
    }

    public static class AppVersion {
        public int osType, build, minRunnableBuild;
        public boolean autoupdate;
        public String version, downloadUrl, updateUrl, updateMessage, failMessage;
    }

    public static class Slide { public String key, title, text, color; }

    public static class Page { public String title, body; }

    /** A live X-Auth session; userId 0 means none is signed in on it. */
    public static class Session { public String id; public long userId, tokenId; public String boundAt; }

    // ---- The data ----

    public List<AppVersion> appVersions = new ArrayList<>();
    public List<Bundle> bundles = new ArrayList<>();
    public List<Book> books = new ArrayList<>();
    public List<Hierarchy> hierarchies = new ArrayList<>();
    public List<StudyMap> studymaps = new ArrayList<>();
    public List<Exam> exams = new ArrayList<>();
    public List<News> news = new ArrayList<>();
    public List<Account> accounts = new ArrayList<>();
    public List<Device> devices = new ArrayList<>();
    public List<Token> tokens = new ArrayList<>();
    public List<Transaction> transactions = new ArrayList<>();
    public List<Purchase> purchases = new ArrayList<>();
    public List<Charge> charges = new ArrayList<>();
    public List<Bank> banks = new ArrayList<>();
    public List<Gift> gifts = new ArrayList<>();
    public List<Like> likes = new ArrayList<>();
    public List<PartnerNumber> partnerNumbers = new ArrayList<>();
    public List<Conversation> conversations = new ArrayList<>();
    public List<UsageEvent> usageEvents = new ArrayList<>();
    public List<Feedback> feedback = new ArrayList<>();
    public List<ResetRequest> resetRequests = new ArrayList<>();
    /** Sent with the balance as hide_charge_button: the app then hides its add-credit row. */
    public boolean hideChargeButton;
    public List<Slide> slides = new ArrayList<>();
    public Map<String, Page> pages = new LinkedHashMap<>();
    /** Server-driven views by name, as the JSON the app reads (before per-request substitution). */
    public Map<String, JsonObject> views = new LinkedHashMap<>();

    public transient Map<String, Session> sessions = new HashMap<>();
    public transient Map<Long, byte[]> avatars = new HashMap<>();

    static final Gson FILE_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public static DataStore load(File file) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            DataStore s = FILE_GSON.fromJson(r, DataStore.class);
            s.sessions = new HashMap<>();
            s.avatars = new HashMap<>();
            return s;
        }
    }

    // ---- Helpers ----

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Server time as "yyyy-MM-dd HH:mm:ss" in this machine's zone, the form the app sends back. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static int randomDigits(int n) {
        int min = (int) Math.pow(10, n - 1);
        return min + RANDOM.nextInt(9 * min);
    }

    public static long nextId(List<?> list) {
        long max = 0;
        for (Object o : list) {
            try {
                max = Math.max(max, o.getClass().getField("id").getLong(o));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return max + 1;
    }

    public Account account(long id) {
        for (Account a : accounts) if (a.id == id) return a;
        return null;
    }

    public Account accountByLogin(String login) {
        if (login == null) return null;
        String l = login.trim();
        for (Account a : accounts)
            if (l.equals(a.phone) || (a.email != null && !a.email.isEmpty() && l.equalsIgnoreCase(a.email))) return a;
        return null;
    }

    public Bundle bundle(long id) {
        for (Bundle b : bundles) if (b.id == id) return b;
        return null;
    }

    public Book book(long id) {
        for (Book b : books) if (b.id == id) return b;
        return null;
    }

    public Hierarchy hierarchy(long id) {
        for (Hierarchy h : hierarchies) if (h.id == id) return h;
        return null;
    }

    public StudyMap studymap(long id) {
        for (StudyMap s : studymaps) if (s.id == id) return s;
        return null;
    }

    public Exam examForStudymap(long studymapId) {
        for (Exam e : exams) if (e.studymapId == studymapId) return e;
        return null;
    }

    public Device deviceByDuid(String duid) {
        for (Device d : devices) if (d.duid != null && d.duid.equals(duid)) return d;
        return null;
    }

    public Device device(long id) {
        for (Device d : devices) if (d.id == id) return d;
        return null;
    }

    public Bank bank(long id) {
        for (Bank b : banks) if (b.id == id) return b;
        return null;
    }

    /** The hierarchy's own root (book-level) node. */
    public Hierarchy root(Hierarchy h) {
        Hierarchy cur = h;
        for (int guard = 0; cur != null && cur.parentId != 0 && guard < 100; guard++) {
            Hierarchy p = hierarchy(cur.parentId);
            if (p == null) break;
            cur = p;
        }
        return cur;
    }

    public long bookIdOf(Hierarchy h) {
        Hierarchy r = root(h);
        return r == null ? 0 : r.bookId;
    }

    /** The bundle that sells a node: its own, else the nearest ancestor's, else its book's. */
    public Bundle effectiveBundle(Hierarchy h) {
        Hierarchy cur = h;
        for (int guard = 0; cur != null && guard < 100; guard++) {
            if (cur.bundleId != 0) return bundle(cur.bundleId);
            if (cur.parentId == 0) break;
            cur = hierarchy(cur.parentId);
        }
        Book b = book(bookIdOf(h));
        return b != null && b.bundleId != 0 ? bundle(b.bundleId) : null;
    }

    public static boolean isFree(Bundle b) {
        return b == null || b.tire == null || b.tire.price <= 0;
    }

    public Purchase purchase(long userId, long bundleId) {
        for (Purchase p : purchases) if (p.userId == userId && p.bundleId == bundleId) return p;
        return null;
    }

    /** A signed-in user owns a free bundle and every bundle bought; a guest owns none. */
    public boolean owns(Account user, Bundle b) {
        return user != null && (isFree(b) || purchase(user.id, b.id) != null);
    }

    /** Free-to-view maps are open to all; any other map needs the owned bundle that sells it. */
    public boolean canView(Account user, StudyMap sm) {
        if (sm.freeView == 1) return true;
        Hierarchy h = hierarchy(sm.hierarchyId);
        Bundle b = h != null ? effectiveBundle(h) : (book(sm.bookId) != null ? bundle(book(sm.bookId).bundleId) : null);
        return owns(user, b);
    }

    /** Stored transactions plus paid charges, the ledger that makes up the balance. */
    public List<Transaction> ledger(long userId) {
        List<Transaction> out = new ArrayList<>();
        for (Transaction t : transactions) if (t.userId == userId) out.add(t);
        for (Charge c : charges) {
            if (c.userId == userId && "paid".equals(c.status)) {
                Transaction t = new Transaction();
                t.id = 1_000_000 + c.id;
                t.userId = userId;
                t.type = 1;
                t.quantity = "1";
                t.amount = c.amount;
                Bank bank = bank(c.bankId);
                t.description = "افزایش موجودی از درگاه " + (bank != null ? bank.title : "بانک");
                t.createdAt = c.createdAt;
                out.add(t);
            }
        }
        return out;
    }

    /** The app's ConsumableType: 1 (charge) and 5 (gift) add; 2, 3 (a bundle) and 4 (a registration) subtract. */
    public static long signedAmount(Transaction t) {
        return t.type == 1 || t.type == 5 ? t.amount : -t.amount;
    }

    public long balance(long userId) {
        long sum = 0;
        for (Transaction t : ledger(userId)) {
            sum += signedAmount(t);
        }
        return sum;
    }

    public Session session(String id) {
        return id == null || id.isEmpty() ? null : sessions.get(id);
    }

    public boolean liked(long userId, long teacherId) {
        for (Like l : likes) if (l.userId == userId && l.teacherId == teacherId) return true;
        return false;
    }

    public int likeCount(long teacherId) {
        int n = 0;
        for (Like l : likes) if (l.teacherId == teacherId) n++;
        return n;
    }
}
