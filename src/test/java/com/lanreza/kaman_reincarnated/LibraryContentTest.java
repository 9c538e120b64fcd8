/*
 * Walks the content screens as signed-in student 1 and checks three things: what they show, what
 * they write to the app's local database, and what the stub server's store records for purchases.
 * as() starts the device and signs in, and each test then taps through books, chapters and lessons
 * by their titles. tearDown undoes the store changes a test may make: the charge it added, any
 * purchase of bundle 3 by user 1, and that purchase's transaction. The store is shared across
 * tests, so this keeps the purchase tests independent of their order.
 */
package com.lanreza.kaman_reincarnated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanreza.kaman_reincarnated.core.DatabaseManager;
import com.lanreza.kaman_reincarnated.fragments.Backend;
import com.lanreza.kaman_reincarnated.fragments.PdfFragment;
import com.lanreza.kaman_reincarnated.fragments.VideoFragment;
import com.lanreza.kaman_reincarnated.fragments.account.AddCreditFragment;
import com.lanreza.kaman_reincarnated.fragments.exam.HierarchyFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.console.Device;
import stub.server.DataStore;

/** Books, library, hierarchy, study maps with the purchase chain, video, paper and bookmarks, driven as a user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LibraryContentTest {
    /**
     * Set by as() so tearDown can close it even when an assertion fails midway.
     */
    private Device device;
    /**
     * The charge a test added, or null; tearDown removes it either way.
     */
    private DataStore.Charge charge;

    /** Signs in student 1 (owns bundle 4, 220,000 rials) and taps through TAPS. */
    private Device as(String... taps) {
        device = Device.start();
        Backend.signIn(device, "09120000001", "1234");
        for (String t : taps) device.tap(t);
        return device;
    }

    /**
     * Reads the app's local database, not the server store; the query's single result column must
     * be aliased v.
     */
    private static int db(String sql) {
        return DatabaseManager.getInstance().queryIntValue(sql, "v");
    }

    @After
    public void tearDown() {
        DataStore store = Device.server().store();
        synchronized (store) {
            // Taken under the store's lock, as the tests do when they add to it.
            store.charges.remove(charge);
            // Matches the transaction a purchase of bundle 3 writes by its description text.
            store.purchases.removeIf(p -> p.userId == 1 && p.bundleId == 3);
            store.transactions.removeIf(t -> t.userId == 1 && "خرید بسته فصل توابع".equals(t.description));
        }
        if (device != null) device.close();
    }

    @Test
    public void booksOpenTheirHierarchyAndCanBeBookmarked() {
        as("کتاب ها");
        assertTrue(device.screen().contains("فیزیک ۱"));
        // Bookmarks the first book row; the query checks that book 1 now has the lowest flag bit
        // (value 1) set.
        device.tap("@nc_book_row_bookmark");
        assertEquals(1, db("SELECT count(*) AS v FROM books WHERE id = 1 AND (flags & 1) != 0"));
        device.tap("ریاضی ۱");
        assertTrue(device.fragments().get(device.fragments().size() - 1) instanceof HierarchyFragment);
        assertTrue(device.screen().contains("فصل ۲: توابع"));
    }

    @Test
    public void libraryFilterChangesTheList() {
        as("کتابخانه");
        assertTrue(device.screen().contains("فیزیک ۱"));
        device.tap("سال");
        // Year 2 in the filter must drop that book from the list.
        device.type("@numberpicker_input", "2");
        device.tap("خب");
        assertFalse(device.screen().contains("فیزیک ۱"));
    }

    @Test
    public void hierarchyBookmarksANodeAndItsLeafShowsTheServersPriceAndIsVisited() {
        as("کتاب ها", "ریاضی ۱");
        device.tap("@nc_hierarchy_row_bookmark");
        // Node 11 gets the same bookmark bit as the book above.
        assertEquals(1, db("SELECT count(*) AS v FROM hierarchy WHERE id = 11 AND (flags & 1) != 0"));
        device.tap("فصل ۱: مجموعه ها");
        device.tap("درس ۲: اعمال روی مجموعه ها");
        // The offered price is the server's price for the lesson's bundle.
        assertTrue(device.screen().contains("خرید مجموعه با قیمت ۸٬۰۰۰ تومان"));
        // No study-map row under node 112 is left with visit_flags 0, so opening the lesson marked
        // its items.
        assertEquals(0, db("SELECT count(*) AS v FROM studymap WHERE hierarchy_id = 112 AND visit_flags = 0"));
    }

    @Test
    public void ownedBundleOpensItsPaidItems() {
        // Student 1 owns this chapter's bundle, so download-all is offered and the paid paper goes
        // straight to its download prompt.
        as("کتاب ها", "فیزیک ۱", "فصل ۱: حرکت");
        assertTrue(device.screen().contains("دانلود کل مجموعه"));
        device.tap("جزوه حرکت");
        assertTrue(device.screen().contains("فایل دانلود شود؟"));
    }

    @Test
    public void shortBalanceKeepsThePaidItemClosedAndOffersTheCharge() {
        as("کتاب ها", "ریاضی ۱", "فصل ۲: توابع", "درس ۱: تابع و نمودار", "جزوه توابع");
        // Balance 220,000 rials against a 300,000-rial price, so a top-up is offered instead of a
        // purchase.
        assertTrue(device.screen().contains("موجودی شما 220000 ریال و قیمت محصول 300000 ریال است"));
        device.tap("افزایش موجودی حساب");
        assertTrue(device.fragments().get(0) instanceof AddCreditFragment);
        // The top-up form is prefilled with the shortfall: 300,000 - 220,000 = 80,000.
        assertTrue(device.screen().contains("= \"80000\""));
        // No purchase was recorded, so the short balance stopped the flow before a buy reached the
        // server.
        assertEquals(0, Device.server().store().purchases.stream().filter(p -> p.userId == 1 && p.bundleId == 3).count());
    }

    @Test
    public void enoughBalanceBuysTheBundleAndOpensItsItems() {
        as("کتاب ها", "ریاضی ۱", "فصل ۲: توابع", "درس ۱: تابع و نمودار");
        // A paid charge of 100,000 lifts the balance over the price: 220,000 + 100,000 = 320,000
        // against 300,000.
        charge = new DataStore.Charge();
        charge.id = 900; charge.userId = 1; charge.amount = 100000; charge.status = "paid"; charge.createdAt = DataStore.now();
        synchronized (Device.server().store()) { Device.server().store().charges.add(charge); }
        device.tap("جزوه توابع");
        // Confirms the purchase prompt.
        device.tap("خب");
        assertTrue(device.screen().contains("خرید انجام شد!"));
        device.tap("خب");
        // Once bought, the same paper opens its download prompt, and the store holds exactly one
        // purchase of bundle 3.
        device.tap("جزوه توابع");
        assertTrue(device.screen().contains("فایل دانلود شود؟"));
        assertEquals(1, Device.server().store().purchases.stream().filter(p -> p.userId == 1 && p.bundleId == 3).count());
    }

    @Test
    public void alreadyPurchasedIsShownAsSuchAndOpensTheItems() {
        as("کتاب ها", "ریاضی ۱", "فصل ۲: توابع", "درس ۱: تابع و نمودار");
        DataStore.Purchase purchase = new DataStore.Purchase();
        // Put straight into the store, so the app learns of it only from the server, which answers
        // the buy as already bought.
        purchase.userId = 1; purchase.bundleId = 3; purchase.price = 300000; purchase.purchasedAt = DataStore.now();
        synchronized (Device.server().store()) { Device.server().store().purchases.add(purchase); }
        device.tap("جزوه توابع");
        assertTrue(device.screen().contains("این محصول قبلا توسط شما خریداری شده بود"));
        device.tap("خب");
        device.tap("جزوه توابع");
        assertTrue(device.screen().contains("فایل دانلود شود؟"));
    }

    @Test
    public void alreadyPurchasedFromTheHierarchyRowClosesTheWaitDialog() {
        as("کتاب ها", "ریاضی ۱", "فصل ۲: توابع");
        DataStore.Purchase purchase = new DataStore.Purchase();
        purchase.userId = 1; purchase.bundleId = 3; purchase.price = 300000; purchase.purchasedAt = DataStore.now();
        synchronized (Device.server().store()) { Device.server().store().purchases.add(purchase); }
        // A long press on the lesson row starts buying from the hierarchy. The wait dialog it
        // shows must be gone once the already-bought message is dismissed.
        device.hold("درس ۱: تابع و نمودار");
        assertTrue(device.screen().contains("این محصول قبلا توسط شما خریداری شده بود"));
        device.tap("خب");
        assertFalse(device.screen().contains("لطفا صبر کنید..."));
    }

    @Test
    public void freeVideoStreamsChangesQualityAndReportsWatching() {
        as("کتاب ها", "ریاضی ۱", "فصل ۱: مجموعه ها", "درس ۱: مجموعه", "مجموعه چیست");
        assertTrue(device.fragments().get(0) instanceof VideoFragment);
        // Playback starts on the low-quality URL of item 5001 and moves to the mid one after
        // medium quality is chosen.
        assertTrue(device.screen().contains("/video/5001/download/low/"));
        // Tapping the surface brings up the controls that hold the quality menu.
        device.tap("@fragment_video_surface");
        device.tap("کیفیت");
        device.tap("کیفیت متوسط");
        assertTrue(device.screen().contains("/video/5001/download/mid/"));
        // The stream is 12 s long. After waiting that long, up to 20 one-second waits let the
        // completion line appear.
        device.waitFor(12);
        for (int i = 0; i < 20 && !device.screen().contains("player playback_completed"); i++) device.waitFor(1);
        String shown = device.screen();
        // The screen text is the failure message, so a miss shows what the player reported.
        assertTrue(shown, shown.contains("player playback_completed 12.0 s of 12.0 s: http"));
        // Watching to the end sets visit_status 3 on item 5001 and logs one type-2 usage event for
        // it.
        assertEquals(3, db("SELECT visit_status AS v FROM studymap WHERE id = 5001"));
        assertEquals(1, db("SELECT count(*) AS v FROM usage_events WHERE event_type = 2 AND event_value = 5001"));
    }

    @Test
    public void freePaperDownloadsAndItsPagesRaiseTheVisitPercent() {
        // Downloads the free paper; the one-second wait lets the download finish before the title
        // is tapped again to open it.
        as("کتاب ها", "ریاضی ۱", "فصل ۱: مجموعه ها", "درس ۱: مجموعه", "جزوه مجموعه", "دانلود");
        device.waitFor(1);
        device.tap("جزوه مجموعه");
        assertTrue(device.fragments().get(0) instanceof PdfFragment);
        String shown = device.screen();
        assertTrue(shown, shown.contains("page 1 of 3"));
        // The paper has 3 pages, so two scrolls reach the last one and raise the visit percent to
        // 100, with one type-3 event logged.
        device.scroll(true);
        device.scroll(true);
        assertEquals(100, db("SELECT visit_percent AS v FROM studymap WHERE id = 5002"));
        assertEquals(1, db("SELECT count(*) AS v FROM usage_events WHERE event_type = 3 AND event_value = 5002"));
    }

    @Test
    public void bookmarksListTheBookmarkedItemByMediaType() {
        // Bookmarks the item row on the lesson's study map, then backs out of the four screens
        // opened to reach quick access.
        as("کتاب ها", "ریاضی ۱", "فصل ۱: مجموعه ها", "درس ۱: مجموعه", "@nc_studymap_row_bookmark");
        for (int i = 0; i < 4; i++) device.back();
        device.tap("دسترسی سریع");
        device.tap("مطالب");
        // The texts tab must not list the bookmarked video; the video tab does, and opening it
        // starts the video player.
        assertFalse(device.screen().contains("مجموعه چیست"));
        device.tap("ویدیو");
        device.tap("مجموعه چیست");
        assertTrue(device.fragments().get(0) instanceof VideoFragment);
    }
}
