/*
 * Exercises the wallet end to end. addCredit() signs student 1 in and opens the add-credit screen
 * through the grid and money icons. Tests then type amounts, pick banks and tap pay, and read the
 * resulting charge from the server store through lastCharge(). bankReturns() points the open web
 * page at a URL, so tests can reach the failed, back, redirect and paid outcomes. @Before clears
 * every section's EventBus listeners so earlier tests' screens do not react.
 */
package com.lanreza.kaman_reincarnated.fragments.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.lanreza.kaman_reincarnated.activity.MainActivity;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.fragments.Backend;
import com.lanreza.kaman_reincarnated.fragments.WebFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import stub.console.Device;
import stub.server.DataStore;

/** The wallet: add credit, the bank page (the billing stand-in never pays), charge prompts, web pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AddCreditTest {
    /**
     * The label of the add-credit screen's pay button. The server-sent charge action in one test
     * uses a differently worded button instead.
     */
    static final String PAY = "انتقال به سایت بانک";

    /** Listeners of an earlier test's screens live on in the app's EventBus, which a new process would not have. */
    @Before
    public void freshEventBus() {
        for (SectionType t : SectionType.values()) EventBus.getInstance().clearListeners(t);
    }

    static Device signedIn() {
        Device d = Device.start();
        Backend.signIn(d, "09120000001", "1234");
        return d;
    }

    static Device addCredit() {
        Device d = signedIn();
        d.tap("{fa-th-large}");
        d.tap("{fa-money}");
        return d;
    }

    /**
     * Returns the newest charge, or null when there are none. A test that compares this before and
     * after a tap proves no charge was created when both are equal, including both null.
     */
    static DataStore.Charge lastCharge() {
        DataStore s = Device.server().store();
        synchronized (s) {
            return s.charges.isEmpty() ? null : s.charges.get(s.charges.size() - 1);
        }
    }

    /** The bank's page leads the web page on to URL: only tests do this, as the billing stand-in never pays. */
    static void bankReturns(Device d, String url) {
        // The WebView is reached by its field name "webView" on the top fragment, so renaming that
        // field breaks every test that uses this helper.
        WebView w = ReflectionHelpers.getField(d.fragments().get(d.fragments().size() - 1), "webView");
        w.loadUrl(url);
        // settle gives the page load and the app's reaction to the URL time to finish before the
        // test inspects the screen.
        d.settle(1000);
    }

    static boolean showsWeb(Device d) {
        return d.fragments().get(d.fragments().size() - 1) instanceof WebFragment;
    }

    @Test
    public void addCreditShowsServerViewBanksGiftsAndOpensTheBankPage() {
        Device d = addCredit();
        String s = d.screen();
        assertTrue(s.contains("در این نسخه آزمایشی پرداخت انجام نمی شود") && s.contains("بانک ملت"));
        // 600000 rials is 60000 toman, above the 50000 toman threshold, so the gift line must
        // appear.
        d.type("@nc_add_credit_value", "600000");
        assertTrue(d.screen().contains("۵٪ هدیه برای شارژ ۵۰ هزار تومان یا بیشتر"));

        DataStore.Charge before = lastCharge();
        // 500 rials is below the 1000 rial minimum, so the app shows its error, creates no charge
        // (lastCharge is unchanged), and OK dismisses the error.
        d.type("@nc_add_credit_value", "500");
        d.tap(PAY);
        assertTrue(d.screen().contains("حداقل مبلغ واریزی ۱۰۰۰ ریال است!"));
        assertEquals(before, lastCharge());
        d.tap("خب");

        d.tap("بانک");
        // The picker takes the bank by its shown name; the charge created below must then carry
        // bank id 2.
        d.type("@numberpicker_input", "بانک سامان");
        d.tap("خب");
        d.type("@nc_add_credit_value", "20000");
        d.tap(PAY);
        assertTrue(showsWeb(d));
        // The bank page shows the amount in rials with digit grouping, so 20000 appears as 20,000.
        assertTrue(d.screen().contains("مبلغ: 20,000 ریال"));
        DataStore.Charge c = lastCharge();
        assertEquals(20000, c.amount);
        assertEquals(2, c.bankId);
        // The charge stays pending because nothing on the bank page completes it.
        assertEquals("pending", c.status);
        d.close();
    }

    @Test
    public void bankPageEndsUnpaidCancelsTheChargeAndKeepsTheBalance() throws Exception {
        Device d = addCredit();
        // Read before any charge is made, so the end of the test can prove that canceled and
        // pending charges left the balance unchanged.
        long balance = Device.server().store().balance(1);
        d.type("@nc_add_credit_value", "20000");
        d.tap(PAY);
        d.open("close://failed");
        assertTrue(d.top() instanceof MainActivity);
        assertEquals("canceled", lastCharge().status);

        // Leaving by back cancels too; leaving from the bank's redirect on kaman.web.url keeps the charge.
        d.tap("{fa-th-large}");
        d.tap("{fa-money}");
        d.type("@nc_add_credit_value", "30000");
        d.tap(PAY);
        d.back();
        assertTrue(d.top() instanceof MainActivity);
        assertEquals("canceled", lastCharge().status);
        d.tap("{fa-th-large}");
        d.tap("{fa-money}");
        d.type("@nc_add_credit_value", "40000");
        d.tap(PAY);
        // The redirect path is built on the web base URL taken from the kaman.web.url system
        // property. Leaving after this redirect is the case that keeps the charge pending.
        bankReturns(d, System.getProperty("kaman.web.url") + "/redirect/bank");
        d.back();
        assertEquals("pending", lastCharge().status);

        assertEquals(balance, Device.server().store().balance(1));
        d.tap("{fa-th-large}");
        d.tap("{fa-gear}");
        // The settings screen shows the balance in toman: the stored rial balance divided by 10,
        // comma-grouped under Locale.UK, followed by two spaces. For example, 1234560 rials shows
        // as 123,456 toman.
        assertTrue(d.screen().contains(String.format(Locale.UK, "%,d  تومان", balance / 10)));
        d.close();
    }

    @Test
    public void shortBalancePurchaseAndServerChargeActionReachTheChargeWithTheAmount() {
        Device d = signedIn();
        // The app prefills the add-credit field with 300000 minus the current balance. For
        // example, a balance of 120000 means 180000 is expected in the field.
        long shortfall = 300000 - Device.server().store().balance(1);
        d.tap("کتاب ها");
        d.tap("ریاضی ۱");
        // Holding the chapter starts its purchase; with too little balance, the prompt offers to
        // add credit.
        d.hold("فصل ۲: توابع");
        d.tap("افزایش موجودی حساب");
        assertTrue(d.fragments().get(0) instanceof AddCreditFragment);
        assertTrue(d.screen().contains("edit @nc_add_credit_value hint \"\" = \"" + shortfall + "\""));
        d.back();

        // Two more backs leave the book screens for the home screen, whose server-sent charge
        // action is below the fold.
        d.back();
        d.back();
        d.scroll(true);
        d.tap("شارژ حساب");
        d.type("@nc_add_credit_value", "70000");
        d.tap("بانک");
        d.type("@numberpicker_input", "بانک سامان");
        d.tap("خب");
        d.tap("انتقال به درگاه بانک");
        assertTrue(showsWeb(d));
        DataStore.Charge c = lastCharge();
        assertEquals(70000, c.amount);
        assertEquals(2, c.bankId);
        d.close();
    }

    /** Only this test makes a charge paid, in the server's store, to see the app's paid branch. */
    @Test
    public void paidChargeResumesThePurchase() {
        Device d = signedIn();
        d.tap("کتاب ها");
        d.tap("ریاضی ۱");
        d.hold("فصل ۲: توابع");
        d.tap("افزایش موجودی حساب");
        // Pays the prefilled shortfall, which creates the charge that lastCharge picks up next.
        d.tap(PAY);
        DataStore s = Device.server().store();
        DataStore.Charge c = lastCharge();
        try {
            synchronized (s) {
                // Set to paid under the store lock so the app's paid branch can be reached. The
                // finally block sets it back to canceled so later tests never find a paid charge.
                c.status = "paid";
            }
            bankReturns(d, "close://success");
            String screen = d.screen();
            assertTrue(screen, screen.contains("تایید خرید") && screen.contains("موجودی شما 300000 ریال"));
        } finally {
            synchronized (s) {
                c.status = "canceled";
            }
            d.close();
        }
    }

    @Test
    public void webviewActionOpensPagesWithAndWithoutAddressBar() {
        Device d = signedIn();
        d.tap("معرفی به دوستان");
        d.scroll(true);
        d.tap("قوانین و مقررات");
        String s = d.screen();
        // The terms page opens with the address line and the payment header text shown.
        assertTrue(s.contains("web url " + System.getProperty("kaman.web.url") + "/pages/terms"));
        assertTrue(s.contains("مدرسه نمونه - پرداخت اینترنتی"));
        d.back();

        d.back();
        d.tap("{fa-th-large}");
        d.tap("{fa-money}");
        d.tap("راهنمای پرداخت");
        s = d.screen();
        // The payment guide opens in a WebFragment showing the page's title but not that header,
        // which is the case without the address bar.
        assertTrue(showsWeb(d));
        assertTrue(s.contains("<title>راهنمای پرداخت</title>"));
        assertFalse(s.contains("مدرسه نمونه - پرداخت اینترنتی"));
        d.back();
        // After back, the screen with the chevron-left tappable is on top again instead of the web
        // page.
        assertTrue(d.screen().contains("tappable \"{fa-chevron-left}\""));
        d.close();
    }
}
