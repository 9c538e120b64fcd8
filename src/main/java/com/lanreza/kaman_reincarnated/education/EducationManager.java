package com.lanreza.kaman_reincarnated.education;

import android.os.Handler;
import android.os.Looper;

import com.lanreza.kaman_reincarnated.activity.Application;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.Category;
import com.lanreza.kaman_reincarnated.core.DatabaseManager;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.BookMarkFlag;
import com.lanreza.kaman_reincarnated.core.events.PublishState;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.events.SyncTarget;
import com.lanreza.kaman_reincarnated.core.request.ResponseTransformer;
import com.lanreza.kaman_reincarnated.core.util.DateDefaults;
import com.lanreza.kaman_reincarnated.results.ContentLists;
import com.lanreza.kaman_reincarnated.results.ContentResults;
import com.lanreza.kaman_reincarnated.models.ModelBook;
import com.lanreza.kaman_reincarnated.models.ModelBookCategory;
import com.lanreza.kaman_reincarnated.models.ModelBundle;
import com.lanreza.kaman_reincarnated.models.ModelEducation;
import com.lanreza.kaman_reincarnated.models.ModelHierarchy;
import com.lanreza.kaman_reincarnated.models.ModelQuestion;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages the education content: syncing it from the server, reading books, categories and
 * hierarchies from the local database, and writing bookmark, ownership and visit flags. Read
 * results are delivered through EventBus under SectionType.Education.
 */
@SuppressWarnings("UnnecessaryLocalVariable")
public class EducationManager {
    /**
     * A single worker thread, so the local load tasks run one at a time, in the order they are
     * submitted.
     */
    private ExecutorService executor        =   Executors.newSingleThreadExecutor();
    /**
     * Lets the load tasks dispatch their results on the main thread.
     */
    private Handler mainHandler             =   new Handler(Looper.getMainLooper());

    /**
     * Read once, when the singleton is built. A retry inside fetchEducation overwrites it in
     * memory only; it is stored again only through setLastSync.
     */
    private String lastSync                 =   AppSettings.getInstance().getTimestamp("education_new");
    /**
     * Blocks overlapping syncs. It is cleared only when a sync completes or schedules its retry.
     */
    private boolean syncing                 =   false;

    private EducationManager() {
    }

    /**
     * The instance is created by SingletonHolder on the first call, not when the class loads.
     */
    public static synchronized EducationManager getInstance() {
        return EducationManager.SingletonHolder.instance;
    }

    static class SingletonHolder {
        static final EducationManager instance = new EducationManager();
    }

    /**
     * Keeps the field and the stored "education_new" timestamp in step, so the next app start
     * resumes from the same point.
     */
    private void setLastSync(String lastSync){
        this.lastSync = lastSync;
        AppSettings.getInstance().setTimestamp("education_new" , this.lastSync);
    }

    /**
     * Incremental sync that fetches everything changed since lastSync. A call made while a sync is
     * running does nothing. If the local row count ends up below the server's total, the sync
     * starts over from the zero date, unless it already started from there.
     */
    public void fetchEducation(){
        if(syncing)
            return;

        syncing = true;
        // Locale.UK keeps the path in ASCII whatever the device locale is.
        final String url = String.format(Locale.UK , "/education/%s" , lastSync);
        ApiClient.getInstance().fetchWithFallback(url, ModelEducation.class, null, new ResponseTransformer<ModelEducation>() {
            // These fields live in the anonymous transformer, so every fetchEducation call starts
            // with fresh lists and needsRetry set to false.
            ContentLists contentLists   =   new ContentLists();
            boolean needsRetry          =   false;

            @Override
            public ModelEducation transform(ModelEducation res) {
                ArrayList<ModelBook> books  = new ArrayList<>();
                ArrayList<ModelBook> dBooks = new ArrayList<>();

                ArrayList<ModelHierarchy> hierarchies   = new ArrayList<>();
                ArrayList<ModelHierarchy> dHierarchies  = new ArrayList<>();

                ArrayList<ModelStudyMap> studyMaps  = new ArrayList<>();
                ArrayList<ModelStudyMap> dStudyMaps = new ArrayList<>();

                // Each sync call fills two output lists. The first set becomes the cached* fields
                // of ContentLists and the second set becomes the plain fields.
                DatabaseManager db  = DatabaseManager.getInstance();
                db.syncRecordsBlocking("books" , null , res.Books , books , dBooks);
                db.syncRecordsBlocking("hierarchy" , null , res.Hierarchies , hierarchies , dHierarchies);
                db.syncRecordsBlocking("studymap" , null, res.Studymaps , studyMaps , dStudyMaps);

                // An empty path array skips the insert.
                if(res.HierarchyPath.length > 0)
                    db.insertRecordsBlocking(res.HierarchyPath);

                // Local rows in the three synced tables, added together. For example, 50 books,
                // 300 hierarchies and 900 study maps give 1250, which is compared with
                // res.TotalContentCount.
                int totalRecords = db.queryIntValue("SELECT (SELECT count(*) FROM books) + (SELECT count(*) FROM hierarchy) + (SELECT count(*) FROM studymap) as total" , "total");
                // A smaller local total means the incremental sync missed rows. For example, 1250
                // local against 1260 on the server forces a full resync from the zero date.
                if(totalRecords < res.TotalContentCount && !lastSync.equals("0000-00-00 00:00:00")) {
                    /* NOTE :
                        the server has more records than the client: reset the sync date and sync again.
                    */
                    lastSync = "0000-00-00 00:00:00";
                    // syncing is cleared here so that the fetchEducation call made from onComplete
                    // is not rejected.
                    syncing = false;
                    needsRetry = true;
                }
                else {

                    /* NOTE:
                        on a sync from the default date, all study maps are marked as visited.
                    */
                    if(lastSync.equals("0000-00-00 00:00:00") || lastSync.equals(DateDefaults.defaultDateTime)){
                        // Badge queries count only study maps with visit_flags = 0. Without this,
                        // every map loaded by a full sync would count as unvisited.
                        DatabaseManager.getInstance().executeSqlBlocking("UPDATE studymap SET visit_flags = 1");
                    }

                    contentLists.cachedBooks = books;
                    contentLists.cachedHierarchies = hierarchies;
                    contentLists.cachedStudyMaps = studyMaps;

                    contentLists.books = dBooks;
                    contentLists.hierarchies = dHierarchies;
                    contentLists.studyMaps = dStudyMaps;

                }

                return res;
            }

            @Override
            public void onComplete() {
                // After a retry, the timestamp is not saved and nothing is dispatched. The new
                // fetchEducation call handles both.
                if(!needsRetry){
                    syncing = false;
                    // Saved only after a complete sync, so a failed retry cycle still restarts
                    // from the zero date on the next launch.
                    setLastSync(ApiClient.getInstance().lastSyncTime);

                    /* NOTE:
                        the user is notified only when some content was updated.
                    */
                    if(contentLists.cachedBooks.size() > 0 || contentLists.cachedStudyMaps.size() > 0 || contentLists.cachedHierarchies.size() > 0){
                        AppSettings.getInstance().showToast("نرم افزار کمان به روز شد!");
                    }
                    EventBus.getInstance().dispatch(SectionType.Education , SyncTarget.Synced.getValue() , contentLists);
                }
                else fetchEducation();

            }
        });
    }

    /**
     * Loads the books for the year and field of the current profile.
     */
    public void loadBooks() {
        final AccountManager accountManager     =   AccountManager.getInstance();
        loadBooksByFilter(accountManager.getProfileYear(), accountManager.getProfileField());
    }

    public void reloadBooks() {
        final AccountManager accountManager     =   AccountManager.getInstance();
        // Signed-in sandbox users see rows whose publish_status is at least Sandbox's value.
        // Everyone else sees rows at least at Published's value. The same rule is used in every
        // load method below.
        final int min_publish_state             =   accountManager.isLoggedIn()?(accountManager.getUser().isSandbox()?PublishState.Sandbox.getValue():PublishState.Published.getValue()):PublishState.Published.getValue();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The IS NOT NULL checks turn the LEFT JOINs into inner joins. A book appears here
                // only if it has at least one unvisited, visible study map under its hierarchy
                // paths, and badge is the number of such joined rows.
                String query =  "SELECT b.*, count(*) as badge FROM books as b " +
                        "LEFT JOIN hierarchy as h on h.book_id = b.id AND h.publish_status >= %s " +
                        "LEFT JOIN hierarchy_path as hp on hp.parent = h.id " +
                        "LEFT JOIN hierarchy as hc on hc.id = hp.child AND hc.publish_status >= %s " +
                        "LEFT JOIN studymap as sm on sm.hierarchy_id = hc.id AND sm.publish_status >= %s AND sm.visit_flags = 0 " +
                        "WHERE h.id IS NOT NULL AND hc.id IS NOT NULL AND sm.id IS NOT NULL AND (b.publish_status >= %s) AND (b.flags & 1) != 0 " +
                        "GROUP BY b.id ORDER BY zorder";

                // Each %s is filled with a number already formatted under Locale.UK, so the SQL
                // always gets ASCII digits.
                query   =   String.format(Locale.US , query ,
                        String.format(Locale.UK , "%d" , min_publish_state) ,
                        String.format(Locale.UK , "%d" , min_publish_state) ,
                        String.format(Locale.UK , "%d" , min_publish_state) ,
                        String.format(Locale.UK , "%d" , min_publish_state));

                final ArrayList<ModelBook> books    =   DatabaseManager.getInstance().queryRecords(query , new ModelBook());

                // Lists every matching book, including those with nothing unvisited, so the badges
                // from the first query can be merged in.
                query   =   "SELECT * FROM books as b WHERE (b.publish_status >= %s) AND (b.flags & 1) != 0 ORDER BY zorder";
                query   =   String.format(Locale.UK , query,
                        String.format(Locale.UK , "%d" , min_publish_state));

                final ArrayList<ModelBook> offlineBooks    =   DatabaseManager.getInstance().queryRecords(query , new ModelBook());

                // Books that are missing from the badge query keep a badge of 0.
                for(ModelBook offline : offlineBooks) {
                    int badge = 0;
                    for (ModelBook book : books) {
                        if(book.ID == offline.ID) {
                            badge = book.Badge;
                            break;
                        }
                    }
                    offline.Badge = badge;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getInstance().dispatch(SectionType.Education , SyncTarget.LocalOfflines.getValue() , offlineBooks);
                    }
                });
            }
        });
    }

    /**
     * year and field are bitmasks. A book matches if it shares a bit with year, and either shares
     * a bit with field or has field 0, which matches every field. Passing year 0 matches no book.
     */
    public void loadBooksByFilter(final int year , final int field) {
        final AccountManager accountManager     =   AccountManager.getInstance();
        final int min_publish_state             =   accountManager.isLoggedIn()?(accountManager.getUser().isSandbox()?PublishState.Sandbox.getValue():PublishState.Published.getValue()):PublishState.Published.getValue();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String query =  "SELECT b.*, count(*) as badge FROM books as b " +
                        "LEFT JOIN hierarchy as h on h.book_id = b.id AND h.publish_status >= %s " +
                        "LEFT JOIN hierarchy_path as hp on hp.parent = h.id " +
                        "LEFT JOIN hierarchy as hc on hc.id = hp.child AND hc.publish_status >= %s " +
                        "LEFT JOIN studymap as sm on sm.hierarchy_id = hc.id AND sm.publish_status >= %s AND sm.visit_flags = 0 " +
                        "WHERE h.id IS NOT NULL AND hc.id IS NOT NULL AND sm.id IS NOT NULL AND ((b.field & %s) != 0 OR b.field = 0) AND (b.year & %s) != 0 AND (b.publish_status >= %s) " +
                        "GROUP BY b.id ORDER BY zorder";

                query   =   String.format(Locale.US , query ,
                        String.format(Locale.UK , "%d" , min_publish_state) ,
                        String.format(Locale.UK , "%d" , min_publish_state) ,
                        String.format(Locale.UK , "%d" , min_publish_state) ,
                        String.format(Locale.UK , "%d" , field) ,
                        String.format(Locale.UK , "%d" , year) ,
                        String.format(Locale.UK , "%d" , min_publish_state));

                final ArrayList<ModelBook> books = DatabaseManager.getInstance().queryRecords(query, new ModelBook());

                // The same filter as the badge query, without the joins, so books with no
                // unvisited maps are still listed.
                query   =   "SELECT * FROM books as b WHERE ((b.field & %s) != 0 OR b.field = 0) AND (b.year & %s) != 0 AND (b.publish_status >= %s) ORDER BY zorder";
                query   =   String.format(Locale.UK , query,
                        String.format(Locale.UK , "%d" , field) ,
                        String.format(Locale.UK , "%d" , year) ,
                        String.format(Locale.UK , "%d" , min_publish_state));

                final ArrayList<ModelBook> offlineBooks    =   DatabaseManager.getInstance().queryRecords(query , new ModelBook());

                for(ModelBook offline : offlineBooks) {
                    int badge = 0;
                    for (ModelBook book : books) {
                        if(book.ID == offline.ID) {
                            badge = book.Badge;
                            break;
                        }
                    }
                    offline.Badge = badge;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getInstance().dispatch(SectionType.Education , SyncTarget.LocalBooks.getValue() , offlineBooks);
                    }
                });
            }
        });
    }

    /**
     * Per-category unvisited counts for the profile's year and field. The counts are merged into
     * the list of every category that has matching books.
     */
    public void loadCategories() {
        final AccountManager accountManager     =   AccountManager.getInstance();

        final int year  = accountManager.getProfileYear();
        final int field = accountManager.getProfileField();

        final int min_publish_state = accountManager.isLoggedIn()?(accountManager.getUser().isSandbox()?PublishState.Sandbox.getValue():PublishState.Published.getValue()):PublishState.Published.getValue();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String query = String.format(Locale.US ,
                        "SELECT b.category as category, count(*) as badge FROM books as b " +
                                "LEFT JOIN hierarchy as h on h.book_id = b.id AND h.publish_status >= %s "+
                                "LEFT JOIN hierarchy_path as hp on hp.parent = h.id " +
                                "LEFT JOIN hierarchy as hc on hc.id = hp.child AND hc.publish_status >= %s " +
                                "LEFT JOIN studymap as sm on sm.hierarchy_id = hc.id AND sm.publish_status >= %s AND sm.visit_flags = 0 "+
                                "WHERE h.id IS NOT NULL AND hc.id IS NOT NULL AND sm.id IS NOT NULL AND ((b.field & %s) != 0 OR b.field = 0) AND (b.year & %s) != 0 AND (b.publish_status >= %s) " +
                                "GROUP BY b.category",
                        String.format(Locale.UK , "%d" , min_publish_state) ,
                        String.format(Locale.UK , "%d" , min_publish_state) ,
                        String.format(Locale.UK , "%d" , min_publish_state) ,
                        String.format(Locale.UK , "%d" , field) ,
                        String.format(Locale.UK , "%d" , year) ,
                        String.format(Locale.UK , "%d" , min_publish_state)
                );

                final ArrayList<ModelBookCategory> categories  = DatabaseManager.getInstance().queryRecords(query , new ModelBookCategory());

                // Lists each matching category once with a badge of 0, so that categories with
                // nothing unvisited still appear.
                String otherCategoryQuery   =   "SELECT 0 as badge, b.category FROM books as b WHERE ((b.field & %s) != 0 OR b.field = 0) AND (b.year & %s) != 0 AND (b.publish_status >= %s) GROUP BY b.category";
                otherCategoryQuery          =   String.format(Locale.UK, otherCategoryQuery,
                        String.format(Locale.UK , "%d" , field) ,
                        String.format(Locale.UK , "%d" , year) ,
                        String.format(Locale.UK , "%d" , min_publish_state)
                );

                final ArrayList<ModelBookCategory> offlineCategories    =   DatabaseManager.getInstance().queryRecords(otherCategoryQuery , new ModelBookCategory());

                for(ModelBookCategory offline : offlineCategories){
                    int badge   =   0;
                    for (ModelBookCategory category : categories) {
                        if(category.Category != null && offline.Category != null){
                            if(category.Category.id == offline.Category.id){
                                badge = category.Badge;
                            }
                        }
                    }
                    offline.Badge   =   badge;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getInstance().dispatch(SectionType.Education, SyncTarget.LocalCategories.getValue() , offlineCategories);
                    }
                });
            }
        });
    }

    /**
     * A single total of unvisited, visible study-map rows across all books matching the profile.
     * The filter is the same as in loadBooksByFilter.
     */
    public void loadBooksBadgeCount(){
        final AccountManager accountManager     =   AccountManager.getInstance();

        int min_publish_state = accountManager.isLoggedIn()?(accountManager.getUser().isSandbox()?PublishState.Sandbox.getValue():PublishState.Published.getValue()):PublishState.Published.getValue();
        int year = accountManager.getProfileYear();
        int field = accountManager.getProfileField();

        String query = "SELECT count(*) as badge FROM books as b " +
                "LEFT JOIN hierarchy as h on h.book_id = b.id AND h.publish_status >= %s " +
                "LEFT JOIN hierarchy_path as hp on hp.parent = h.id " +
                "LEFT JOIN hierarchy as hc on hc.id = hp.child AND hc.publish_status >= %s " +
                "LEFT JOIN studymap as sm on sm.hierarchy_id = hc.id AND sm.publish_status >= %s AND sm.visit_flags = 0 " +
                "WHERE h.id IS NOT NULL AND hc.id IS NOT NULL AND sm.id IS NOT NULL AND ((b.field & %s) != 0 OR b.field = 0) AND (b.year & %s) != 0 AND (b.publish_status >= %s)";

        query   =   String.format(Locale.US , query ,
                        String.format(Locale.UK , "%d" , min_publish_state) ,
                        String.format(Locale.UK , "%d" , min_publish_state) ,
                        String.format(Locale.UK , "%d" , min_publish_state) ,
                        String.format(Locale.UK , "%d" , field) ,
                        String.format(Locale.UK , "%d" , year) ,
                        String.format(Locale.UK , "%d" , min_publish_state));

        DatabaseManager.getInstance().queryIntAsync(query, "badge" , new DatabaseManager.IntCallback() {
            @Override
            public void onResult(int badge_count) {
                EventBus.getInstance().dispatch(SectionType.Education, SyncTarget.LocalBooksBadge.getValue() , badge_count);
            }
        });
    }

    /**
     * Changes the in-memory flags first, then writes the whole flags value back. Other bits in
     * Flags are kept.
     */
    public void setBookMarked(ModelBook book , boolean isMarked){
        if(isMarked)
            book.Flags |= BookMarkFlag.BookMarked.getValue();
        else
            book.Flags &= ~BookMarkFlag.BookMarked.getValue();

        String query =  "UPDATE books SET flags = %d WHERE id = %d";
        query   =   String.format(Locale.US , query ,
                        book.Flags,
                        book.ID);
        DatabaseManager.getInstance().executeSqlAsync(query);
    }

    /**
     * Loads the top-level hierarchies of a book, each with a badge of unvisited study maps beneath
     * it. Any failure is reported and nothing is dispatched.
     */
    public void loadHierarchies(final ModelBook parentBook){
        final AccountManager accountManager     =   AccountManager.getInstance();
        final int min_publish_state             =   accountManager.isLoggedIn()?(accountManager.getUser().isSandbox()?PublishState.Sandbox.getValue():PublishState.Published.getValue()):PublishState.Published.getValue();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String query;
                    query   =   "SELECT h.*, count(*) as badge from hierarchy as h LEFT JOIN hierarchy_path as hp on hp.parent = h.id LEFT JOIN hierarchy as hc on hc.id = hp.child AND hc.publish_status >= %s LEFT JOIN studymap as sm on sm.hierarchy_id = hc.id AND sm.publish_status >= %s AND sm.visit_flags = 0 WHERE h.id IS NOT NULL AND hc.id IS NOT NULL AND sm.id IS NOT NULL AND h.book_id = %s  GROUP BY h.id ORDER BY h.zorder ASC";
                    query   =   String.format(Locale.US , query,
                                    String.format(Locale.UK , "%d" , min_publish_state),
                                    String.format(Locale.UK , "%d" , min_publish_state),
                                    String.format(Locale.UK , "%d" , parentBook.ID));
                    final ArrayList<ModelHierarchy> list    =   DatabaseManager.getInstance().queryRecords(query , new ModelHierarchy());

                    // Every hierarchy of the book, so that entries with no unvisited maps are
                    // still shown, with a badge of 0.
                    query   =   "SELECT h.* FROM hierarchy as h WHERE h.book_id = %s ORDER BY h.zorder ASC";
                    query   =   String.format(Locale.UK , query ,
                                    String.format(Locale.UK , "%d" , parentBook.ID));

                    final ArrayList<ModelHierarchy> list2  =   DatabaseManager.getInstance().queryRecords(query , new ModelHierarchy());

                    for (ModelHierarchy modelHierarchy : list2) {
                        int badge = 0;
                        for (ModelHierarchy h : list) {
                            if (h.ID == modelHierarchy.ID) {
                                badge = h.Badge;
                                break;
                            }
                        }

                        // The book is attached so that the child loads can pass it on.
                        modelHierarchy.ParentBook   =   parentBook;
                        modelHierarchy.Badge        =   badge;
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getInstance().dispatch(SectionType.Education , SyncTarget.LocalHierarchy.getValue(), list2);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    Application.reportException(e);
                }
            }
        });
    }

    /**
     * Loads the direct children of a hierarchy. Each child takes its ParentBook from
     * parentHierarchy, so that field should already be set, as loadHierarchies does.
     */
    public void loadChildHierarchies(final ModelHierarchy parentHierarchy){
        final AccountManager accountManager     =   AccountManager.getInstance();
        final int min_publish_state             =   accountManager.isLoggedIn()?(accountManager.getUser().isSandbox()?PublishState.Sandbox.getValue():PublishState.Published.getValue()):PublishState.Published.getValue();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String query;
                query   =   "SELECT h.*, count(*) as badge from hierarchy as h LEFT JOIN hierarchy_path as hp on hp.parent = h.id LEFT JOIN hierarchy as hc on hc.id = hp.child AND hc.publish_status >= %s LEFT JOIN studymap as sm on sm.hierarchy_id = hc.id AND sm.publish_status >= %s AND sm.visit_flags = 0 WHERE h.id IS NOT NULL AND hc.id IS NOT NULL AND sm.id IS NOT NULL AND h.parent_id = %s  GROUP BY h.id ORDER BY h.zorder ASC";
                query   =   String.format(Locale.US , query ,
                                String.format(Locale.UK , "%d" , min_publish_state) ,
                                String.format(Locale.UK , "%d" , min_publish_state) ,
                                String.format(Locale.UK , "%d" , parentHierarchy.ID));
                final ArrayList<ModelHierarchy> list    =   DatabaseManager.getInstance().queryRecords(query , new ModelHierarchy());

                query   =   "SELECT h.* FROM hierarchy as h WHERE h.parent_id = %d ORDER BY h.zorder ASC";
                query   =   String.format(Locale.UK , query ,
                                parentHierarchy.ID);

                final ArrayList<ModelHierarchy> list2  =   DatabaseManager.getInstance().queryRecords(query , new ModelHierarchy());

                for (ModelHierarchy modelHierarchy : list2) {
                    int badge = 0;
                    for (ModelHierarchy h : list) {
                        if (h.ID == modelHierarchy.ID) {
                            badge = h.Badge;
                            break;
                        }
                    }

                    modelHierarchy.ParentHierarchy  =   parentHierarchy;
                    modelHierarchy.ParentBook       =   parentHierarchy.ParentBook;
                    modelHierarchy.Badge            =   badge;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getInstance().dispatch(SectionType.Education , SyncTarget.LocalHierarchy.getValue(), list2);
                    }
                });
            }
        });
    }

    /**
     * Creates an empty bundle if there is none, so the owned flag can be kept in memory. The
     * column is written as 1 or 0.
     */
    public void setOwned(ModelHierarchy hierarchy , boolean isOwned){
        if(hierarchy.Bundle == null)
            hierarchy.Bundle    =   new ModelBundle();

        hierarchy.Bundle.isOwned    =   isOwned;
        String query                =   "UPDATE hierarchy SET is_owned = %s WHERE id = %s";
        String is_owned_string      =   String.format(Locale.UK , "%d" , isOwned ? 1 : 0);
        String hierarchy_id         =   String.format(Locale.UK , "%d" , hierarchy.ID);
        query                       =   String.format(Locale.US , query , is_owned_string , hierarchy_id);
        DatabaseManager.getInstance().executeSqlAsync(query);
    }

    /**
     * Replaces the bundle in memory and writes the whole hierarchy record back.
     */
    public void setBundle(final ModelHierarchy hierarchy , final ModelBundle bundle){
        hierarchy.Bundle    =   bundle;
        DatabaseManager.getInstance().updateRecordAsync(hierarchy, null);
    }

    public void setBookMarked(ModelHierarchy hierarchy , boolean isMarked){
        if(isMarked)
            hierarchy.Flags |= BookMarkFlag.BookMarked.getValue();
        else
            hierarchy.Flags &= ~BookMarkFlag.BookMarked.getValue();

        String query = "UPDATE hierarchy SET flags = %s WHERE id = %s";
        query = String.format(Locale.US , query , String.format(Locale.UK , "%d" , hierarchy.Flags) , String.format(Locale.UK , "%d" , hierarchy.ID));
        DatabaseManager.getInstance().executeSqlAsync(query);
    }

    /**
     * Marks as visited every study map under the hierarchies reached through hierarchy_path from
     * this one. This clears their badges.
     */
    public void markHierarchyVisited(ModelHierarchy hierarchy){
        String query    =   "UPDATE studymap SET visit_flags = 1 WHERE hierarchy_id IN (SELECT child FROM hierarchy_path WHERE parent = %s)";
        query           =   String.format(Locale.UK , query ,
                                String.format(Locale.UK , "%d" , hierarchy.ID));
        DatabaseManager.getInstance().executeSqlAsync(query);
    }

    /**
     * The same as markHierarchyVisited, applied to every hierarchy of the book.
     */
    public void markBookVisited(ModelBook book){
        String query    =   "UPDATE studymap SET visit_flags = 1 WHERE hierarchy_id IN (SELECT child FROM hierarchy_path WHERE parent IN (SELECT id FROM hierarchy WHERE book_id = %s))";
        query           =   String.format(Locale.UK , query ,
                                String.format(Locale.UK , "%d" , book.ID));
        DatabaseManager.getInstance().executeSqlAsync(query);
    }

    /**
     * The same again, applied to every book in the category.
     */
    public void markCategoryVisited(Category category){
        String query    =   "UPDATE studymap SET visit_flags = 1 WHERE hierarchy_id IN (SELECT child FROM hierarchy_path WHERE parent IN (SELECT id FROM hierarchy WHERE book_id IN (SELECT id FROM books WHERE category = %s)))";
        query           =   String.format(Locale.UK , query ,
                                String.format(Locale.UK , "%d" , category.id));
        DatabaseManager.getInstance().executeSqlAsync(query);
    }

    /**
     * Runs four queries one after another: books, hierarchies, study maps, then questions. A
     * single ContentResults is dispatched only after the last one returns.
     */
    public void loadBookmarks(){
        String query                    =   "SELECT * FROM books WHERE (flags & %s) != 0 ORDER BY zorder";
        String book_marked_string       =   String.format(Locale.UK , "%d" , BookMarkFlag.BookMarked.getValue());
        query                           =   String.format(Locale.US , query , book_marked_string);
        DatabaseManager.getInstance().queryListAsync(query , new ModelBook() , new DatabaseManager.ListCallback<ModelBook>() {
            @Override
            public void onResult(final List<ModelBook> books) {
                String query_hierarchies    =   "SELECT * FROM hierarchy_with_color WHERE (flags & %s) != 0 ORDER BY my_book_id,zorder";
                query_hierarchies           =   String.format(Locale.US , query_hierarchies , String.format(Locale.UK , "%d" , BookMarkFlag.BookMarked.getValue()));
                DatabaseManager.getInstance().queryListAsync(query_hierarchies , new ModelHierarchy() , new DatabaseManager.ListCallback<ModelHierarchy>() {
                    @Override
                    public void onResult(final List<ModelHierarchy> hierarchies) {
                        String query_study_maps =   "SELECT * from studymap_with_color WHERE (flags & %s) != 0 ORDER BY my_book_id,my_topic_id,zorder";
                        query_study_maps        =   String.format(Locale.US , query_study_maps , String.format(Locale.UK , "%d" , BookMarkFlag.BookMarked.getValue()));
                        DatabaseManager.getInstance().queryListAsync(query_study_maps , new ModelStudyMap() , new DatabaseManager.ListCallback<ModelStudyMap>() {
                            @Override
                            public void onResult(final List<ModelStudyMap> studymaps) {
                                // Questions are picked by badge = 1, not by the bookmark bit in
                                // flags.
                                String query_questions  =   "SELECT * FROM exam_questions_with_meta WHERE badge = 1 ORDER BY my_book_id,my_topic_id,exam_id,zorder";
                                DatabaseManager.getInstance().queryListAsync(query_questions, new ModelQuestion(), new DatabaseManager.ListCallback<ModelQuestion>() {
                                    @Override
                                    public void onResult(List<ModelQuestion> questions) {
                                        EventBus.getInstance().dispatch(SectionType.Education , SyncTarget.LocalBookMarks.getValue(), new ContentResults(books, hierarchies , studymaps , questions));
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }
}
