/*
 * Checks the profile settings screen after student 1 signs in: the greeting and balance, the
 * screen each row opens, the avatar drawn from the server's image, and the add-credit row hidden
 * when the store's hideChargeButton flag is set. top() treats the last of the device's fragments
 * as the one on screen.
 */
package com.lanreza.kaman_reincarnated.fragments.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import stub.console.Device;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileSettingsTest {

    private static Fragment top(Device d) {
        List<Fragment> fs = d.fragments();
        return fs.get(fs.size() - 1);
    }

    @Test
    public void showsTheUserAndBalanceAndItsRowsOpenTheirScreens() {
        Device d = Device.start();
        Student1.signInAndOpenSettings(d);
        String screen = d.screen();
        assertTrue(screen.contains("خوش آمدی علی رضایی"));
        long balance;
        synchronized (Student1.store()) { balance = Student1.store().balance(1); }
        // The balance is stored in rials and shown in toman, so it is divided by 10 and
        // comma-grouped under Locale.UK.
        assertTrue(screen.contains(String.format(Locale.UK, "%,d  تومان", balance / 10)));

        Object[][] rows = {{"افزایش موجودی حساب", AddCreditFragment.class}, {"تغییر مشخصات", EditProfileFragment.class},
                {"تغییر رمز عبور", PasswordResetFragment.class}, {"تاریخچه خریدها و پرداخت ها", TransactionsFragment.class},
                {"مدیریت دانلود ها", DownloadsFragment.class}};
        // Each row must open its fragment, and back must return to settings before the next row is
        // tapped; otherwise the next tap would search the wrong screen.
        for (Object[] row : rows) {
            d.tap((String) row[0]);
            assertTrue(row[0] + " opens " + top(d), ((Class<?>) row[1]).isInstance(top(d)));
            d.back();
            assertTrue(top(d) instanceof ProfileSettingsFragment);
        }
        d.close();
    }

    @Test
    public void showsTheAvatarTheServerServes() throws Exception {
        Device d = Device.start();
        Student1.signInAndOpenSettings(d);
        Bitmap served;
        // Fetches user 1's image straight from the server's avatar URL to compare against what the
        // view draws.
        try (InputStream in = new URL(Device.server().url() + "/avatar/user/1").openStream()) { served = BitmapFactory.decodeStream(in); }
        View avatar = d.find("@nc_profile_row_avatar");
        Bitmap shown = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
        avatar.draw(new Canvas(shown));
        // Samples the served image at its corner and the drawn view at one sixteenth of its width
        // and height, then compares each of the three colour bytes within 16.
        int want = served.getPixel(0, 0), got = shown.getPixel(avatar.getWidth() / 16, avatar.getHeight() / 16);
        for (int shift = 0; shift < 24; shift += 8)   // Glide decodes to RGB 565, near the served colour
            assertEquals(want >> shift & 0xff, got >> shift & 0xff, 16);
        d.close();
    }

    @Test
    public void theServersHideChargeButtonHidesTheAddCreditRow() {
        Device d = Device.start();
        // The flag is set before sign-in so the settings screen loads with it. finally clears it
        // so later tests see the row.
        synchronized (Student1.store()) { Student1.store().hideChargeButton = true; }
        try {
            Student1.signInAndOpenSettings(d);
            // The balance row must still show even with the charge row hidden.
            assertTrue(d.screen().contains("تومان\" @nc_profile_row_balance"));
            assertFalse(d.screen().contains("tappable \"افزایش موجودی حساب\""));
        } finally {
            synchronized (Student1.store()) { Student1.store().hideChargeButton = false; }
            d.close();
        }
    }
}
