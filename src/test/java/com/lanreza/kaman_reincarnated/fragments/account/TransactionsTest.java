/*
 * Opens student 1's purchase and payment history and checks the full list, then the purchases tab.
 * The full list must show the balance line, a top-up row with its amount and Persian date, and a
 * package purchase. Once filtered to purchases, the screen must show their total and drop the
 * top-up and signup gift rows.
 */
package com.lanreza.kaman_reincarnated.fragments.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lanreza.kaman_reincarnated.fragments.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Locale;

import stub.console.Device;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TransactionsTest {

    @Test
    public void listsTheTransactionsWithAmountsAndPersianDatesAndSumsTheFiltered() {
        Device d = Device.start();
        Student1.signInAndOpenSettings(d);
        d.tap("تاریخچه خریدها و پرداخت ها");
        String all = d.screen();
        long balance;
        synchronized (Student1.store()) { balance = Student1.store().balance(1); }
        // The balance is shown in toman: the stored rials divided by 10, comma-grouped under
        // Locale.US.
        assertTrue(all, all.contains(String.format(Locale.US, "موجودی حساب کاربری شما %,d تومان است", balance / 10)));
        // The top-up's title, date and amount must appear as consecutive text lines in this order,
        // with 30000 toman as the amount.
        assertTrue(all.contains("افزایش موجودی از درگاه ملت\" @nc_transaction_row_title\ntext \"20 دی 1396\" @nc_transaction_row_date\ntext \"30000 تومان\""));
        assertTrue(all.contains("خرید بسته فیزیک ۱ کامل"));
        TextView back = (TextView) d.find("{fa-chevron-left}");
        // The back icon must not share the bar's colour, or it would not show against it.
        assertNotEquals(Backend.barColor(back), back.getCurrentTextColor());

        d.tap("خریدها");
        String purchases = d.screen();
        // The purchases tab sums only purchases, here 15,000 toman, and lists the package while
        // leaving out top-ups and the gift.
        assertTrue(purchases, purchases.contains("شما مجموعا 15,000 تومان از کمان خرید کرده اید"));
        assertTrue(purchases.contains("خرید بسته فیزیک ۱ کامل"));
        assertFalse(purchases.contains("افزایش موجودی از درگاه ملت"));
        assertFalse(purchases.contains("هدیه ثبت نام"));
        d.close();
    }
}
