/*
 * Robolectric tests of the About screen, opened on a later run after signing in from the main
 * menu. ServerViewTest's laterRun, signIn and endRun set up and tear down the run; endRun sits in
 * finally because the settings it resets outlive the test. The first test follows each share cell
 * to the intent the device records, then picks a contact and checks the server stored its number
 * normalized. The second checks that a 0098 inside a number is kept.
 */
package com.lanreza.kaman_reincarnated.fragments;

import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.console.Contacts;
import stub.console.Device;
import stub.server.DataStore;

/** About: the server's cells, Instagram and Telegram, and a friend's number from the contacts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AboutTest {

    @Test
    public void sharesAndIntroducesAFriendsNumber() {
        try {
            Device device = ServerViewTest.laterRun();
            // The sign-in cell is further down the menu, so the screen is scrolled before it is
            // tapped.
            device.scroll(true);
            ServerViewTest.signIn(device);
            device.tap("معرفی به دوستان");
            assertTrue(device.screen().contains("شماره همراه 09120000002 ثبت شده"));
            device.tap("صفحه نیلا در Instagram");
            assertTrue(device.screen().contains("http://instagram.com/_u/example_page to com.instagram.android.activity.UrlHandlerActivity"));
            device.tap("معرفی نیلا در صفحه instagram");
            assertTrue(device.screen().contains("SEND type image/* android.intent.extra.TEXT="));
            device.tap("معرفی نیلا در Telegram");
            assertTrue(device.screen().contains("SEND type text/plain android.intent.extra.TEXT="));

            // Adds a contact through the Contacts helper and keeps its URI, which is handed back
            // as the picker's result.
            Uri friend = Contacts.add("دوست آزمون", "0912 555-6677");
            device.tap("معرفی شماره همراه دوستان");
            // Answers the contact picker with the new contact's URI, as the system picker returns
            // one.
            device.answer(true, friend.toString());
            boolean stored = false;
            // Scans every stored partner number for user 1 with the normalized phone: spaces and
            // the dash are removed, so 0912 555-6677 becomes 09125556677.
            for (DataStore.PartnerNumber p : Device.server().store().partnerNumbers)
                stored |= p.userId == 1 && p.phone.equals("09125556677");
            assertTrue(stored);
            device.tap("خب");
            device.scroll(true);
            assertTrue(device.screen().contains("شماره همراه 09125556677 ثبت شده"));
            device.close();
        } finally {
            ServerViewTest.endRun();
        }
    }

    @Test
    public void keepsAFriendsNumberThatHas0098Inside() {
        try {
            Device device = ServerViewTest.laterRun();
            device.scroll(true);
            ServerViewTest.signIn(device);
            device.tap("معرفی به دوستان");
            Uri friend = Contacts.add("دوست دیگر", "0912 009 8765");
            device.tap("معرفی شماره همراه دوستان");
            device.answer(true, friend.toString());
            boolean stored = false;
            for (DataStore.PartnerNumber p : Device.server().store().partnerNumbers)
                stored |= p.userId == 1 && p.phone.equals("09120098765");
            assertTrue(stored);
            device.close();
        } finally {
            ServerViewTest.endRun();
        }
    }
}
