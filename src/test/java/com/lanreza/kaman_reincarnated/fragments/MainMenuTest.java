/*
 * Robolectric test of the main menu reached without an account: it checks the news badge, where
 * each tile and action-bar button leads, and that home empties the back stack. toMainMenu and
 * topFragment are shared with other tests in this package. The test makes the first seeded news
 * item look new by setting its created and updated times to now, and restores both times in
 * finally so later tests see the seeded values.
 */
package com.lanreza.kaman_reincarnated.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.activity.FullscreenActivity;
import com.lanreza.kaman_reincarnated.fragments.account.GuestSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import stub.console.Device;
import stub.server.DataStore;

/** The main menu: its tiles, their badges, its action bar and the menu icons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainMenuTest {

    /** Opens the app on a first run and takes the path without an account to the main menu. */
    static Device toMainMenu() {
        // A fresh start shows the first-run screens; the scroll and the two taps skip sign-up.
        Device device = Device.start();
        device.scroll(true);
        device.tap("ادامه بدون ثبت نام");
        device.tap("ادامه");
        return device;
    }

    /**
     * The last fragment the device reports is taken as the one on top.
     */
    static Fragment topFragment(Device device) {
        List<Fragment> shown = device.fragments();
        return shown.get(shown.size() - 1);
    }

    @Test
    public void tilesBadgesBarAndMenuIcons() {
        // Starting and closing a device once makes the server's store available before its news is
        // read.
        Device.start().close();
        DataStore.News news = Device.server().store().news.get(0);
        String created = news.createdAt, updated = news.updatedAt;
        try {
            synchronized (Device.server().store()) { news.createdAt = news.updatedAt = DataStore.now(); }
            Device device = toMainMenu();
            // The badge is the second child of the news tile's parent; with one item dated now it
            // must read 1.
            assertEquals("1", ((TextView) ((ViewGroup) device.find("اخبار").getParent()).getChildAt(1)).getText().toString());

            device.tap("اخبار");
            assertTrue(topFragment(device) instanceof NewsFragment);
            device.back();
            // Back on the menu no back chevron shows, so the menu is the root.
            assertFalse(device.screen().contains("{fa-chevron-right}"));
            device.tap("{fa-hdd-o}");
            assertTrue(topFragment(device) instanceof OfflineBooksFragment);
            device.back();

            device.tap("{fa-th-large}");
            assertTrue(device.screen().contains("button \"{fa-bookmark}\""));
            device.tap("{fa-bookmark}");
            assertTrue(topFragment(device) instanceof BookmarksFragment);
            device.back();
            device.tap("{fa-th-large}");
            device.tap("{fa-gear}");
            // Settings open in a separate FullscreenActivity, and a guest gets the guest settings
            // fragment.
            assertTrue(device.top() instanceof FullscreenActivity);
            assertTrue(topFragment(device) instanceof GuestSettingsFragment);
            device.back();
            device.tap("{fa-th-large}");
            device.tap("{fa-home}");
            assertTrue(topFragment(device) instanceof MainMenuFragment);
            // Home returns to the menu with an empty back stack instead of pushing another menu.
            assertEquals(0, ((FragmentActivity) device.top()).getSupportFragmentManager().getBackStackEntryCount());
            device.close();
        } finally {
            news.createdAt = created;
            news.updatedAt = updated;
        }
    }
}
