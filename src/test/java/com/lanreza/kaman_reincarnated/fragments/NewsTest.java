/*
 * Robolectric tests of the news list: paging, the archive, opening an item and marking it read,
 * and pull to refresh. addNews puts items straight into the stub server's store with ids from 1000
 * up. dropTestNews removes every id of 1000 or more after each test, so only the seeded news stay.
 * openNews signs in, which syncs the news, and waits for those syncs before it opens the list.
 */
package com.lanreza.kaman_reincarnated.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.rows.NewsRowData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import stub.console.Device;
import stub.server.DataStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewsTest {

    /**
     * Each item is stamped updated now so the next sync sends it; its createdAt decides whether it
     * shows in the main list or in the archive.
     */
    static void addNews(long id, String title, String createdAt) {
        DataStore.News n = new DataStore.News();
        n.id = id;
        n.title = title;
        n.body = "<p>" + title + "</p>";
        n.viewField = n.viewYear = n.viewGender = -1;
        n.createdAt = createdAt;
        n.updatedAt = DataStore.now();
        synchronized (Device.server().store()) { Device.server().store().news.add(n); }
    }

    @After
    public void dropTestNews() {
        synchronized (Device.server().store()) { Device.server().store().news.removeIf(n -> n.id >= 1000); }
    }

    /** Signs in, which syncs the news the server has now, and opens the news. */
    private static void openNews(Device device) {
        Backend.signIn(device, "09120000001", "1234");
        device.waitFor(1);   // the syncs the sign-in starts end before the news open
        device.tap("اخبار");
    }

    @Test
    public void newsComeInPagesBySegmentAndLaterPagesOpen() {
        Device device = Device.start();
        // Sixty new items and one with an old createdAt, which must stay out of the main list and
        // show only in the archive.
        for (int i = 1; i <= 60; i++) addNews(1000 + i, "خبر آزمایشی " + (1000 + i), DataStore.now());
        addNews(1100, "خبر قدیمی 1100", "2018-02-01 09:00:00");
        openNews(device);
        String shown = device.screen();
        // The newest test item is on the first page; shown is passed as the message so a failure
        // prints the screen.
        assertTrue(shown, shown.contains("خبر آزمایشی 1060"));
        assertFalse(device.screen().contains("خبر قدیمی"));
        // 49 new news fill the first page of 50 (the old one is filtered out); the rest come on scrolling.
        for (int i = 0; i < 20 && !device.screen().contains("خبر آزمایشی 1001"); i++) device.scroll(true);
        // 1001, the oldest new item, is reached only after scrolling loads later pages, up to 20
        // scrolls.
        device.tap("خبر آزمایشی 1001");
        assertTrue(device.fragments().get(0) instanceof FeedFragment);
        assertTrue(device.screen().contains("/news/1001/view"));
        device.back();
        // The archive tab lists the old item and none of the new ones.
        device.tap("بایگانی");
        assertTrue(device.screen().contains("خبر قدیمی 1100"));
        assertFalse(device.screen().contains("خبر آزمایشی"));
        device.close();
    }

    @Test
    public void openingNewsShowsItsPageAndMarksItRead() {
        Device device = Device.start();
        addNews(1201, "خبر خواندنی 1201", DataStore.now());
        // The sync cursor counts in seconds: a sync in the second of a change sends the news again, unread.
        device.waitFor(1.1);
        openNews(device);
        device.tap("خبر خواندنی 1201");
        assertTrue(device.screen().contains("web @fragment_feed_web url " + Device.server().url() + "/news/1201/view"));
        device.back();
        // Once opened, the item leaves the unread list and shows under the read tab.
        assertFalse(device.screen().contains("خبر خواندنی 1201"));
        device.tap("خوانده شده");
        assertTrue(device.screen().contains("خبر خواندنی 1201"));
        device.close();
    }

    @Test
    public void pullToRefreshSyncsAndKeepsTheNewsShown() {
        Device device = Device.start();
        addNews(1301, "خبر اول 1301", DataStore.now());
        openNews(device);
        assertTrue(device.screen().contains("خبر اول 1301"));
        // Added after the list is open, so only a refresh can bring it.
        addNews(1302, "خبر دوم 1302", DataStore.now());
        device.scroll(false);
        List<Long> shown = new ArrayList<>();
        // Reads the feed id of every row in the top fragment, each cast to NewsRowData; both items
        // must be present, so the refresh keeps what was already shown.
        for (Row row : ((NewsFragment) device.fragments().get(device.fragments().size() - 1)).getItems())
            shown.add(((NewsRowData) row).TargetFeed.ID);
        assertTrue(shown.contains(1302L));
        assertTrue(shown.contains(1301L));
        device.close();
    }
}
