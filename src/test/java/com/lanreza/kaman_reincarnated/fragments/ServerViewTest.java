/*
 * Robolectric tests of the cells in server-built views on the main menu and the about screen, each
 * checked by where its action leads: a fragment, an intent the device records, a sign-in, or a
 * record on the stub server. laterRun marks the app as past its first run both in its shared
 * preferences and in the AppSettings singleton. endRun signs out and sets the flag back, and
 * callers wrap their body in try/finally around it so the next test still gets a first run.
 * AboutTest reuses laterRun, signIn and endRun.
 */
package com.lanreza.kaman_reincarnated.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanreza.kaman_reincarnated.activity.FullscreenActivity;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.education.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stub.console.Device;
import stub.server.DataStore;

/** Cells of the server-driven views and the action each runs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServerViewTest {

    /**
     * Opens the app as on a later run, on the main menu. The caller's finally calls endRun: the
     * flag lives in AppSettings, which outlasts the test.
     */
    static Device laterRun() {
        // Written with commit, which is synchronous, so the flag is stored before the app starts
        // and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("kaman", 0).edit().putInt("FirstRun", 0).commit();
        // The singleton may already hold a value loaded by an earlier test in the same JVM, so its
        // field is set as well.
        ReflectionHelpers.setField(AppSettings.getInstance(), "firstRun", false);
        return Device.start();
    }

    /** Signs the seeded student in through the main menu's "ورود به حساب" cell (authenticate). */
    static void signIn(Device device) {
        device.tap("ورود به حساب");
        // The dialog's neutral button comes first; then the fields are filled and the positive
        // button submits.
        device.tap("@button3");
        device.type("شماره همراه یا پست الکترونیک", "09120000001");
        device.type("رمز عبور", "1234");
        device.tap("@button1");
    }

    /** Leaves the app's singletons as a first run without an account finds them. */
    static void endRun() {
        // Also signs out, because the signed-in account lives in the AccountManager singleton.
        AccountManager.getInstance().signOut();
        ReflectionHelpers.setField(AppSettings.getInstance(), "firstRun", true);
    }

    @Test
    public void mainMenuCellsNavigateRateBrowseAuthenticatePickAndCharge() {
        try {
            Device device = laterRun();
            device.scroll(true);
            device.tap("درس های رایگان");
            // The free-lessons cell opens an HttpListViewFragment showing its server content.
            assertTrue(MainMenuTest.topFragment(device) instanceof HttpListViewFragment);
            assertTrue(device.screen().contains("محتوای رایگان برای همه"));
            device.back();
            device.tap("امتیاز به کمان");
            // The rating and site cells fire VIEW intents: the market page for this app's package,
            // and the server's about page.
            assertTrue(device.screen().contains("VIEW market://details?id=com.lanreza.kaman_reincarnated"));
            device.tap("سایت کمان");
            assertTrue(device.screen().contains("VIEW " + Device.server().url() + "/pages/about"));

            signIn(device);
            String menu = device.screen();
            // After sign-in the menu shows the charge cell in place of the sign-in cell.
            assertTrue(menu.contains("شارژ حساب"));
            assertFalse(menu.contains("ورود به حساب"));

            device.tap("شارژ حساب");
            // Picks another bank by typing its label into the number picker, then goes to the
            // gateway, which opens a WebFragment in a FullscreenActivity.
            device.tap("بانک ملت");
            device.type("@numberpicker_input", "بانک سامان");
            device.tap("خب");
            device.tap("انتقال به درگاه بانک");
            assertTrue(device.top() instanceof FullscreenActivity);
            assertTrue(MainMenuTest.topFragment(device) instanceof WebFragment);
            List<DataStore.Charge> charges = Device.server().store().charges;
            // The last charge the server recorded must have amount 50000.
            assertEquals(50000, charges.get(charges.size() - 1).amount);
            device.close();
        } finally {
            endRun();
        }
    }

    @Test
    public void aboutCellsPostShareAndOpenAPage() {
        // Runs as a guest through toMainMenu, so nothing needs restoring afterwards.
        Device device = MainMenuTest.toMainMenu();
        device.tap("معرفی به دوستان");
        device.type("پیام خود را بنویسید", "سلام از آزمون");
        device.tap("ارسال پیام");
        List<DataStore.Feedback> feedback = Device.server().store().feedback;
        // The newest feedback record carries the typed text, and its id is the number the
        // confirmation shows.
        DataStore.Feedback sent = feedback.get(feedback.size() - 1);
        assertEquals("سلام از آزمون", sent.message);
        assertTrue(device.screen().contains("پیام شما با شماره " + sent.id + " ثبت شد"));
        device.tap("خب");
        // The share cell fires a plain-text SEND intent; the terms cell opens the server's terms
        // page in a WebFragment.
        device.tap("فرستادن کمان برای دوستان");
        assertTrue(device.screen().contains("android.intent.action.SEND type text/plain"));
        device.tap("قوانین و مقررات");
        assertTrue(MainMenuTest.topFragment(device) instanceof WebFragment);
        assertTrue(device.screen().contains("url " + Device.server().url() + "/pages/terms"));
        device.close();
    }
}
