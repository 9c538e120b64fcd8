/*
 * Robolectric tests that a message another account posts on the stub server reaches the open board
 * without any action on the device. Backend.session signs that account in over HTTP and
 * Backend.send posts the message. The test then polls the screen up to 30 times, 0.5 s apart,
 * about fifteen seconds. The first test opens one board and then another to check that the live
 * feed follows the board now open; the second covers a guest writing to support.
 */
package com.lanreza.kaman_reincarnated.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.console.Device;
import stub.server.DataStore;

/** Needs RabbitMQ on this machine (build/broker.sh; .ci/run starts it). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LiveMessagesTest {

    @Test
    public void aTeachersPostReachesTheOpenBoardOverTheBroker() throws Exception {
        Device device = Device.start();
        Backend.signIn(device, "09120000001", "1234");
        device.tap("{fa-comments}");
        // A first board, then another: the service follows the topic of the one open.
        device.tap("مریم احمدی");
        device.back();
        device.tap("رضا کریمی");
        String teacher = Backend.session("09130000012", "teach1234");
        // The path names board 12, the one opened second (ConversationsTest shows the first is
        // 11), so a feed still bound to the first board would miss this post.
        Backend.send("PUT", "/conversation/12/to/12/global", teacher, Backend.form("message", "جلسه رفع اشکال فردا ساعت ۱۰"));
        for (int i = 0; i < 30 && !device.screen().contains("جلسه رفع اشکال فردا ساعت ۱۰"); i++) device.waitFor(0.5);
        assertTrue(device.screen().contains("جلسه رفع اشکال فردا ساعت ۱۰"));
        device.close();
    }

    @Test
    public void aGuestSendsToSupportAndTheAnswerArrivesLive() throws Exception {
        Device device = Device.start();
        device.scroll(true);
        // Skips sign-up, as MainMenuTest.toMainMenu does, so the question goes out as a guest.
        device.tap("ادامه بدون ثبت نام");
        device.tap("ادامه");
        device.tap("{fa-comments}");
        device.tap("آکادمی آویسا");
        device.type("@nc_send_message_view_text", "برنامه روی گوشی من باز نمی شود");
        device.tap("ارسال");
        assertTrue(device.screen().contains("برنامه روی گوشی من باز نمی شود"));
        // Finds the question as the server stored it for receiver 986; its senderDevice.duid is
        // what the reply is addressed to, since a guest has no account.
        DataStore.Conversation asked = null;
        synchronized (Device.server().store()) {
            for (DataStore.Conversation m : Device.server().store().conversations)
                if ("برنامه روی گوشی من باز نمی شود".equals(m.message) && m.receiverId == 986) asked = m;
        }
        assertNotNull(asked.senderDevice.duid);
        String support = Backend.session("09140000986", "support1234");
        Backend.send("PUT", "/conversation/986/anonymous/" + asked.senderDevice.duid, support, Backend.form("message", "لطفا برنامه را به روز کنید"));
        for (int i = 0; i < 30 && !device.screen().contains("لطفا برنامه را به روز کنید"); i++) device.waitFor(0.5);
        assertTrue(device.screen().contains("لطفا برنامه را به روز کنید"));
        // After the reply arrives the question must still show only once, so the live update must
        // not add it again.
        assertEquals(1, ConversationsTest.messages(device).stream().filter("برنامه روی گوشی من باز نمی شود"::equals).count());
        device.close();
    }
}
