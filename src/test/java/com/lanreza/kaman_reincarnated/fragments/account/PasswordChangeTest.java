/*
 * Changes student 1's password on the settings screen through change(), which fills the current,
 * new and confirmation fields and submits. One test checks that the server stores the SHA-1 of the
 * new password, then restores the account. The other tests check a wrong current password, a
 * mismatched confirmation, a too-short password and a missing current password. In each of them
 * the stored hash stays as seeded, so they need no restore.
 */
package com.lanreza.kaman_reincarnated.fragments.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanreza.kaman_reincarnated.core.util.Hashing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.console.Device;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PasswordChangeTest {

    private static void change(Device d, String old, String next, String confirm) {
        d.type("رمز عبور فعلی", old);
        d.type("رمز عبور جدید", next);
        d.type("تکرار رمز جدید", confirm);
        d.tap("تغییر رمز عبور");
    }

    @Test
    public void theNewPasswordIsStoredOnTheServer() throws Exception {
        Device d = Device.start();
        Student1 kept = Student1.keep();
        try {
            Student1.signInAndOpenSettings(d);
            d.tap("تغییر رمز عبور");
            change(d, Student1.PASSWORD, "5555", "5555");
            assertTrue(d.screen().contains("رمزعبور تغییر کرد"));
            assertEquals(Hashing.sha1("5555"), Student1.account().password);
        } finally {
            d.close();
            kept.restore();
        }
    }

    @Test
    public void aWrongOldPasswordShowsTheServersErrorAndTheValidatorsStopTheRest() throws Exception {
        Device d = Device.start();
        Student1.signInAndOpenSettings(d);
        d.tap("تغییر رمز عبور");
        // 9999 is not the current password, so the request reaches the server, which returns its
        // error.
        change(d, "9999", "5555", "5555");
        assertTrue(d.screen().contains("رمز عبور فعلی اشتباه است"));
        d.tap("خب");
        // 5555 against 5556 fails the confirmation check before anything is sent.
        change(d, Student1.PASSWORD, "5555", "5556");
        assertTrue(d.screen().contains("تکرار رمز عبور با خودش یکسان نیست"));
        d.tap("خب");
        // "55" has 2 characters, under the 4-character minimum.
        change(d, Student1.PASSWORD, "55", "55");
        assertTrue(d.screen().contains("رمزعبور حداقل باید ۴ کاراکتر باشد"));
        assertEquals(Hashing.sha1(Student1.PASSWORD), Student1.account().password);
        d.close();
    }

    @Test
    public void aMissingOldPasswordIsAskedForAndNothingIsSent() throws Exception {
        Device d = Device.start();
        Student1.signInAndOpenSettings(d);
        d.tap("تغییر رمز عبور");
        d.type("رمز عبور جدید", "5555");
        d.type("تکرار رمز جدید", "5555");
        d.tap("تغییر رمز عبور");
        assertTrue(d.screen().contains("لطفا رمز عبور فعلی را وارد کنید."));
        assertEquals(Hashing.sha1(Student1.PASSWORD), Student1.account().password);
        d.close();
    }
}
