/*
 * Drives the teacher list on a phone-sized device against the server's data store. The first test
 * seeds an unread message from teacher 12 to user 1 and signs in. It then checks that teacher 12's
 * badge counter in the app database rose by one, that the heart toggles a like in the store on and
 * off, and that tapping a teacher opens that teacher's board. The second test checks that a guest
 * is asked to sign in for a teacher but opens support straight away. Every read or write of the
 * shared store locks on the store, and the @After step undoes what the first test leaves.
 */
package com.lanreza.kaman_reincarnated.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lanreza.kaman_reincarnated.core.DatabaseManager;

import org.junit.After;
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
public class TeachersTest {

    /**
     * Reads the like under the store's lock, as every access to the shared store in these tests
     * does.
     */
    static boolean liked(long user, long teacher) {
        synchronized (Device.server().store()) { return Device.server().store().liked(user, teacher); }
    }

    @After
    public void dropTestData() {
        synchronized (Device.server().store()) {
            // Read now, so no later badge counts it (message ids are never reused, so it stays).
            for (DataStore.Conversation m : Device.server().store().conversations) if ("پیام خوانده نشده".equals(m.message)) m.flags |= 32;
            // Drops every like by user 1, so a like left on by a failed test does not start the
            // next test already set.
            Device.server().store().likes.removeIf(l -> l.userId == 1);
        }
    }

    @Test
    public void teachersCarryTheirBadgeAreLikedAndUnlikedAndOpenTheirBoard() {
        Device device = Device.start();
        // Taken before the message is seeded, so the check below is relative. For example, a badge
        // of 3 here means 4 is expected after sign-in, whatever other messages exist.
        int badge = DatabaseManager.getInstance().queryIntValue("SELECT badge AS counter FROM teachers WHERE id = 12", "counter");
        synchronized (Device.server().store()) {
            DataStore.Conversation m = new DataStore.Conversation();
            // nextId gives an id not yet in the list. Since ids are never reused, this message
            // stays in the store after the test and is only marked read by the cleanup.
            m.id = DataStore.nextId(Device.server().store().conversations);
            m.senderId = 12;
            m.receiverId = 1;
            m.message = "پیام خوانده نشده";
            m.flags = 1;
            m.createdAt = DataStore.now();
            Device.server().store().conversations.add(m);
        }
        // The message must already be in the store at sign-in, because the badge check below
        // expects the app to have counted it by then.
        Backend.signIn(device, "09120000001", "1234");
        device.tap("{fa-comments}");
        assertTrue(device.screen().contains("رضا کریمی"));
        TextView title = (TextView) device.find("دبیران"), back = (TextView) device.find("{fa-chevron-right}");
        // The title and back icon must not share the bar's colour, or they would not show against
        // it.
        assertNotEquals(Backend.barColor(title), title.getCurrentTextColor());
        assertNotEquals(Backend.barColor(back), back.getCurrentTextColor());
        assertEquals(badge + 1, DatabaseManager.getInstance().queryIntValue("SELECT badge AS counter FROM teachers WHERE id = 12", "counter"));

        // The outline heart marks a teacher not yet liked. Tapping it likes teacher 11, and the
        // filled heart it turns into unlikes on the next tap.
        device.tap("{fa-heart-o}");
        assertTrue(liked(1, 11));
        device.tap("{fa-heart}");
        assertFalse(liked(1, 11));

        device.tap("مریم احمدی");
        // The last fragment in the list is the one on top, so it is taken as the board just
        // opened.
        ConversationsFragment board = (ConversationsFragment) device.fragments().get(device.fragments().size() - 1);
        assertEquals(11, board.teacher.ID);
        assertTrue(device.screen().contains("به صفحه من خوش آمدید"));
        device.close();
    }

    @Test
    public void aGuestIsAskedToSignInForATeacherButNotForSupport() {
        Device device = Device.start();
        // The guest option sits below the first screen's fold, so the screen is scrolled before
        // tapping it.
        device.scroll(true);
        device.tap("ادامه بدون ثبت نام");
        device.tap("ادامه");
        device.tap("{fa-comments}");
        device.tap("مریم احمدی");
        // For a guest, tapping a teacher leaves the teacher list on top and shows the sign-in
        // prompt instead of a board.
        assertTrue(device.fragments().get(device.fragments().size() - 1) instanceof TeacherContactsFragment);
        assertTrue(device.screen().contains("برای ادامه وارد آکادمی شوید!"));
        // Dismissing the prompt leaves the guest on the list, where support opens a conversation
        // without sign-in; its partner id is 986.
        device.tap("بگذریم");
        device.tap("آکادمی آویسا");
        ConversationsFragment support = (ConversationsFragment) device.fragments().get(device.fragments().size() - 1);
        assertEquals(986, support.partnerId);
        device.close();
    }
}
