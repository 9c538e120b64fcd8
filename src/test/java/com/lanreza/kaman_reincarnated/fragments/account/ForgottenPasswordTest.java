/*
 * Walks the forgotten-password flow from the sign-in screen. requestCode() asks the server for a
 * reset code for student 1, and lastCode() reads that code back from the store, so the test types
 * exactly what the server issued. One test sets a new password, then checks that the old password
 * is refused and the new one signs in. The other types a wrong code and checks that the stored
 * hash is untouched.
 */
package com.lanreza.kaman_reincarnated.fragments.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanreza.kaman_reincarnated.core.util.Hashing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.console.Device;
import stub.server.DataStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ForgottenPasswordTest {

    /**
     * Keeps the last of user 1's reset requests in list order. If there are none, last.code throws
     * and fails the test.
     */
    private static String lastCode() {
        synchronized (Student1.store()) {
            DataStore.ResetRequest last = null;
            for (DataStore.ResetRequest r : Student1.store().resetRequests) if (r.userId == 1) last = r;
            return last.code;
        }
    }

    private static void requestCode(Device d) {
        // The forgot-password link is below the fold, so the screen is scrolled first.
        d.scroll(true);
        d.tap("رمز عبور را فراموش کردم");
        d.type("شماره همراه یا پست الکترونیک که با آن ثبت نام کرده اید", Student1.PHONE);
        d.tap("ارسال کد بازبابی");
    }

    @Test
    public void theCodeFromTheServerLetsANewPasswordInAndTheOldOneFails() throws Exception {
        Device d = Device.start();
        Student1 kept = Student1.keep();
        try {
            requestCode(d);
            d.type("کد ارسال شده را وارد کنید", lastCode());
            d.tap("بررسی کد");
            d.type("رمز عبور", "4321");
            d.type("تکرار رمز عبور", "4321");
            d.tap("تغییر رمز عبور");
            assertTrue(d.screen().contains("رمزعبور تغییر کرد"));
            // The server keeps the SHA-1 of the password, so the new one is checked by hashing
            // 4321 the same way.
            assertTrue(Student1.account().password.equals(Hashing.sha1("4321")));

            d.tap("خب");
            d.type("شماره همراه یا پست الکترونیک", Student1.PHONE);
            d.type("رمز عبور", Student1.PASSWORD);
            d.tap("ورود");
            assertTrue(d.screen().contains("نام کاربری یا رمز عبور اشتباه است"));
            d.tap("خب");
            d.type("رمز عبور", "4321");
            d.tap("ورود");
            assertTrue(d.screen().contains("خوش آمدی علی رضایی"));
        } finally {
            d.close();
            // restore puts the seeded password hash back for later tests.
            kept.restore();
        }
    }

    @Test
    public void aWrongCodeShowsTheServersErrorAndChangesNothing() throws Exception {
        Device d = Device.start();
        requestCode(d);
        String code = lastCode();
        // Picks a code sure to differ from the issued one: 00000, or 11111 when 00000 is the real
        // code.
        d.type("کد ارسال شده را وارد کنید", code.equals("00000") ? "11111" : "00000");
        d.tap("بررسی کد");
        assertTrue(d.screen().contains("کد وارد شده اشتباه است"));
        assertFalse(d.screen().contains("کلمه رمز جدید را وارد کنید"));
        assertTrue(Student1.account().password.equals(Hashing.sha1(Student1.PASSWORD)));
        d.close();
    }
}
