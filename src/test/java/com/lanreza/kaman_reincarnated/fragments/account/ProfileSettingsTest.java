package com.lanreza.kaman_reincarnated.fragments.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;
import java.util.Locale;

import stub.console.Device;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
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
        assertTrue(screen.contains(String.format(Locale.UK, "%,d  تومان", balance / 10)));

        Object[][] rows = {{"افزایش موجودی حساب", AddCreditFragment.class}, {"تغییر مشخصات", EditProfileFragment.class},
                {"تغییر رمز عبور", PasswordResetFragment.class}, {"تاریخچه خریدها و پرداخت ها", TransactionsFragment.class},
                {"مدیریت دانلود ها", DownloadsFragment.class}};
        for (Object[] row : rows) {
            d.tap((String) row[0]);
            assertTrue(row[0] + " opens " + top(d), ((Class<?>) row[1]).isInstance(top(d)));
            d.back();
            assertTrue(top(d) instanceof ProfileSettingsFragment);
        }
        d.close();
    }

    @Test
    public void theServersHideChargeButtonHidesTheAddCreditRow() {
        Device d = Device.start();
        synchronized (Student1.store()) { Student1.store().hideChargeButton = true; }
        try {
            Student1.signInAndOpenSettings(d);
            assertTrue(d.screen().contains("تومان\" @nc_profile_row_balance"));
            assertFalse(d.screen().contains("tappable \"افزایش موجودی حساب\""));
        } finally {
            synchronized (Student1.store()) { Student1.store().hideChargeButton = false; }
            d.close();
        }
    }
}
