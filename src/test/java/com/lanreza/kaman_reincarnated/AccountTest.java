/*
 * Drives the app on a simulated phone through account flows: registering, logging in from the
 * start screen or from the dialog a paid action opens, staying logged in across a restart, logging
 * out, and guest settings. The helpers fill forms by their visible labels. account() reads the
 * stub server's data store directly to check what a registration stored. Each test starts its own
 * Device and closes it at the end. The store is shared, so each registration uses its own phone
 * number, and the fixed accounts 09120000001 and 09120000002 are used only for log-ins.
 */
package com.lanreza.kaman_reincarnated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.util.Hashing;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.fragments.MainMenuFragment;
import com.lanreza.kaman_reincarnated.fragments.account.GuestSettingsFragment;
import com.lanreza.kaman_reincarnated.fragments.account.ProfileSettingsFragment;
import com.lanreza.kaman_reincarnated.fragments.onboarding.OptionalLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.console.Device;
import stub.server.DataStore;

/** Onboarding and account: first run, register, log in, stay logged in, log out, guest settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountTest {
    /**
     * Labels that find the log-in form's user and password fields; PASSWORD is also the password
     * label on the registration form.
     */
    private static final String USER = "شماره همراه یا پست الکترونیک", PASSWORD = "رمز عبور";

    /**
     * Fills the registration form and submits it with the check icon. Date of birth and province
     * are opened and confirmed with their pickers' defaults, so only the phone and the two
     * passwords vary between callers. A confirm that differs from the password lets a test see the
     * form's own refusal.
     */
    private static void register(Device d, String phone, String password, String confirm) {
        d.type("شماره همراه", phone);
        d.type(PASSWORD, password);
        d.type("تکرار رمز عبور", confirm);
        d.type("نام", "Reza");
        d.type("نام خانوادگی", "Karimi");
        d.tap("تاریخ تولد");
        d.tap("خب");
        d.tap("استان");
        d.tap("خب");
        d.tap("{fa-check}");
    }

    /**
     * Finds fields by label, so it works on the start screen, in the login dialog and on guest
     * settings alike.
     */
    private static void logIn(Device d, String user, String password) {
        d.type(USER, user);
        d.type(PASSWORD, password);
        d.tap("ورود");
    }

    /**
     * Holds the store's monitor while scanning, as the tests do whenever they touch the store;
     * returns null when no account has that phone.
     */
    private static DataStore.Account account(String phone) {
        synchronized (Device.server().store()) {
            for (DataStore.Account a : Device.server().store().accounts) if (phone.equals(a.phone)) return a;
        }
        return null;
    }

    /**
     * With limit -1 split keeps trailing empty pieces, so k occurrences give k + 1 pieces: "a,b,"
     * split on "," gives 3 pieces, hence 2. The part is a regular expression; the phrases passed
     * here contain no special characters.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void registerThenLogInReachesMainMenu() throws Exception {
        Device d = Device.start();
        d.tap("ثبت نام رایگان در کمان");
        register(d, "09125550001", "abcd1234", "abcd1234");
        // Exactly one success message, and the server stored the SHA-1 of the password rather than
        // the plain text.
        assertEquals(1, count(d.screen(), "ثبت نام شما انجام شد"));
        assertEquals(Hashing.sha1("abcd1234"), account("09125550001").password);
        d.tap("خب");
        // Dismissing the message lands on the log-in screen, the last fragment in the list.
        assertTrue(d.fragments().get(d.fragments().size() - 1) instanceof OptionalLoginFragment);
        logIn(d, "09125550001", "abcd1234");
        String screen = d.screen();
        assertEquals(1, count(screen, "خوش آمدی Reza Karimi"));
        // The screen dump names fragment classes, so a count of 1 means a single main menu is
        // showing.
        assertEquals(1, count(screen, "MainMenuFragment"));
        d.close();
    }

    @Test
    public void badPasswordsAreRefusedBeforeAnyRequest() {
        Device d = Device.start();
        d.tap("ثبت نام رایگان در کمان");
        // The confirmation differs from the password by one character, so the form must refuse it.
        register(d, "09125550002", "abcd1234", "abcd1235");
        assertTrue(d.screen().contains("تکرار رمز عبور با خودش یکسان نیست"));
        d.tap("خب");
        // A matching three-character password hits the minimum length of four instead.
        d.type(PASSWORD, "abc");
        d.type("تکرار رمز عبور", "abc");
        d.tap("{fa-check}");
        assertTrue(d.screen().contains("رمزعبور حداقل باید ۴ کاراکتر باشد"));
        // No account with this phone reached the store, so neither refusal sent a registration
        // request.
        assertNull(account("09125550002"));
        d.close();
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        Device d = Device.start();
        // Other tests log this account in with 1234, so 9999 is refused by the server; its message
        // is shown and the log-in screen stays on top.
        logIn(d, "09120000001", "9999");
        assertTrue(d.screen().contains("نام کاربری یا رمز عبور اشتباه است"));
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertTrue(d.fragments().get(d.fragments().size() - 1) instanceof OptionalLoginFragment);
        d.close();
    }

    @Test
    public void continuingWithoutAnAccountSavesTheGuestProfile() {
        Device d = Device.start();
        // The continue-without-registering button sits below the fold, so the screen is scrolled
        // first.
        d.scroll(true);
        d.tap("ادامه بدون ثبت نام");
        d.tap("جنسیت");
        // Typing 1 into the gender picker is expected to store gender 2.
        d.type("@numberpicker_input", "1");
        d.tap("خب");
        d.tap("ادامه");
        assertTrue(d.fragments().get(d.fragments().size() - 1) instanceof MainMenuFragment);
        assertEquals(2, AppSettings.getInstance().getGender());
        d.close();
    }

    @Test
    public void aGatedActionLogsInThroughTheLoginDialog() {
        Device d = Device.start();
        d.scroll(true);
        d.tap("ادامه بدون ثبت نام");
        d.tap("ادامه");
        // As a guest, the money action opens the login dialog. Here button3 is taken to its log-in
        // form, and in the next test button1 to registration.
        d.tap("{fa-th-large}");
        d.tap("{fa-money}");
        d.tap("@button3");
        logIn(d, "09120000001", "1234");
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertEquals("علی", AccountManager.getInstance().getUser().Firstname);
        d.close();
    }

    @Test
    public void registeringFromAGatedActionLeadsToTheLoginDialog() {
        Device d = Device.start();
        d.scroll(true);
        d.tap("ادامه بدون ثبت نام");
        d.tap("ادامه");
        d.tap("{fa-th-large}");
        d.tap("{fa-money}");
        d.tap("@button1");
        register(d, "09125550003", "abcd1234", "abcd1234");
        // After registering from the dialog a log-in form follows, so the new credentials are used
        // right away.
        logIn(d, "09125550003", "abcd1234");
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertEquals("09125550003", AccountManager.getInstance().getUser().PhoneNumber);
        d.close();
    }

    @Test
    public void afterRestartTheUserIsStillLoggedIn() {
        Device d = Device.start();
        logIn(d, "09120000001", "1234");
        assertTrue(d.screen().contains("خوش آمدی علی رضایی"));
        d.restart();
        // After the restart the main menu comes first rather than the log-in screen.
        assertTrue(d.fragments().get(0) instanceof MainMenuFragment);
        // The sign-in from the stored token is a request of its own; a slow machine may still be on it.
        for (int i = 0; i < 40 && !AccountManager.getInstance().isLoggedIn(); i++) d.waitFor(0.25);
        // At most 40 quarter-second waits, 10 s in all, before this check fails.
        assertTrue(AccountManager.getInstance().isLoggedIn());
        d.tap("{fa-th-large}");
        d.tap("{fa-gear}");
        assertTrue(d.fragments().get(0) instanceof ProfileSettingsFragment);
        // A tenth of the 220,000 rials this account holds, as the settings page shows it.
        assertTrue(d.screen().contains("22,000"));
        d.close();
    }

    @Test
    public void logOutClearsTheTokenAndLeavesAGuest() {
        Device d = Device.start();
        logIn(d, "09120000001", "1234");
        // Dismisses the welcome message before opening settings.
        d.tap("خب");
        d.tap("{fa-th-large}");
        d.tap("{fa-gear}");
        d.tap("خروج از این نام کاربری");
        // The saved token must be gone, so the restart below finds no session and settings show
        // the guest page.
        assertNull(AppSettings.getInstance().getAccessToken());
        assertFalse(AccountManager.getInstance().isLoggedIn());
        d.restart();
        d.tap("{fa-th-large}");
        d.tap("{fa-gear}");
        assertTrue(d.fragments().get(0) instanceof GuestSettingsFragment);
        d.close();
    }

    @Test
    public void guestSettingsChangeTheYearAndLogIn() {
        Device d = Device.start();
        d.scroll(true);
        d.tap("ادامه بدون ثبت نام");
        d.tap("ادامه");
        d.tap("{fa-th-large}");
        d.tap("{fa-gear}");
        d.tap("سال");
        // Typing 4 into the year picker is expected to store year 16 and hide the field-of-study
        // row.
        d.type("@numberpicker_input", "4");
        d.tap("خب");
        assertFalse(d.screen().contains("رشته"));
        assertEquals(16, AppSettings.getInstance().getYear());
        logIn(d, "09120000002", "5678");
        assertTrue(d.screen().contains("خوش آمدی سارا محمدی"));
        // Logging in from guest settings replaces the guest page with the profile page as the last
        // fragment.
        assertTrue(d.fragments().get(d.fragments().size() - 1) instanceof ProfileSettingsFragment);
        d.close();
    }
}
