/*
 * Robolectric tests of the conversations screen that check both what the app lists and what the
 * stub server stored. shown reads the rows of the top ConversationsFragment into small value
 * objects, messages reduces them to their text, and stored looks up a message in the server's
 * store under its lock. The first test seeds twelve messages from account 2 to 12, checks paging
 * from the server and from the local database, then sends a text. The second picks a generated
 * PNG, crops it, and checks that an attachment was uploaded and shown.
 */
package com.lanreza.kaman_reincarnated.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.rows.ConversationRowData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import stub.console.Device;
import stub.server.DataStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConversationsTest {

    /** The messages the open conversation lists, newest first. */
    static List<ModelConversationText> shown(Device device) {
        // Takes the last fragment in the device's list as the open board and keeps only its
        // ConversationRowData rows.
        List<ModelConversationText> out = new ArrayList<>();
        for (Row row : ((ConversationsFragment) device.fragments().get(device.fragments().size() - 1)).getItems())
            if (row instanceof ConversationRowData) out.add(new ModelConversationText((ConversationRowData) row));
        return out;
    }

    /**
     * Copies the text and flags out of a row so assertions don't hold the app's row objects;
     * toString returns the text so failure messages are readable.
     */
    static final class ModelConversationText {
        final String message;
        final int flags;
        ModelConversationText(ConversationRowData row) { message = row.Conversation.Message; flags = row.Conversation.Flags; }
        @Override public String toString() { return message; }
    }

    static List<String> messages(Device device) {
        List<String> out = new ArrayList<>();
        for (ModelConversationText m : shown(device)) out.add(m.message);
        return out;
    }

    /**
     * Returns the first stored message with exactly this text, or null, scanning under the same
     * store lock the tests take for edits.
     */
    static DataStore.Conversation stored(String text) {
        synchronized (Device.server().store()) {
            for (DataStore.Conversation m : Device.server().store().conversations) if (text.equals(m.message)) return m;
        }
        return null;
    }

    @Test
    public void theBoardShowsOlderPagesAndSendsAText() {
        Device device = Device.start();
        synchronized (Device.server().store()) {
            // Twelve messages from 2 to 12, one per day, so 101 is the oldest and 112 the newest;
            // each has bit 8 set, the bit the sent message is also checked for below.
            for (int i = 1; i <= 12; i++) {
                DataStore.Conversation m = new DataStore.Conversation();
                // nextId reads the current list, so each message is added before the next id is
                // taken.
                m.id = DataStore.nextId(Device.server().store().conversations);
                m.senderId = 2;
                m.receiverId = 12;
                m.message = "پرسش " + (100 + i);
                m.flags = 8;
                m.createdAt = String.format("2018-02-%02d 10:00:00", i);
                Device.server().store().conversations.add(m);
            }
        }
        Backend.signIn(device, "09120000001", "1234");
        device.tap("{fa-comments}");
        device.tap("رضا کریمی");
        // The first opening fetches from the server and must include the oldest seeded message,
        // list no message twice, and show a single send button.
        assertTrue(messages(device).contains("پرسش 101"));
        assertEquals(messages(device).size(), new HashSet<>(messages(device)).size());
        // Splitting the screen dump on the button's id with limit -1 keeps trailing empty pieces,
        // so pieces minus one counts every occurrence, even one at the very end.
        assertEquals(1, device.screen().split("@nc_send_message_view_send_button", -1).length - 1);
        // Opened again, the board shows its newest page from the local database, then older pages on request.
        device.back();
        device.tap("رضا کریمی");
        assertTrue(messages(device).contains("پرسش 112"));
        assertFalse(messages(device).contains("پرسش 101"));
        // The newest message is at the bottom; older pages are above, at the end of a scroll up.
        for (int i = 0; i < 5 && !device.screen().contains("پیامهای قبلی"); i++) device.scroll(false);
        device.tap("پیامهای قبلی");
        assertTrue(messages(device).contains("پرسش 101"));

        device.type("@nc_send_message_view_text", "سوال تازه درباره حرکت");
        device.tap("ارسال");
        // The sent text must reach the server from 1 to 12 with bit 8 set, and the list must show
        // it exactly once, so a local echo plus the server's copy would fail.
        DataStore.Conversation sent = stored("سوال تازه درباره حرکت");
        assertNotNull(sent);
        assertEquals(1, sent.senderId);
        assertEquals(12, sent.receiverId);
        assertEquals(8, sent.flags & 8);
        assertEquals(1, messages(device).stream().filter("سوال تازه درباره حرکت"::equals).count());
        device.close();
    }

    @Test
    public void aPickedAndCroppedImageIsUploadedAndShownAsAnAttachment() throws Exception {
        // A blank 64 by 48 RGB PNG is written to a temp file whose URI answers the image picker.
        File picture = File.createTempFile("picture", ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        Device device = Device.start();
        Backend.signIn(device, "09120000001", "1234");
        device.tap("{fa-comments}");
        device.tap("مریم احمدی");
        device.tap("تصویر");
        device.answer(true, picture.toURI().toString());
        // Confirms the crop screen.
        device.tap("DONE");
        DataStore.Conversation sent = null;
        synchronized (Device.server().store()) {
            // Keeps the last message from user 1 that has bit 2 set, the bit the shown row is
            // checked for; it must go to 11 with a non-empty attachment.
            for (DataStore.Conversation m : Device.server().store().conversations) if (m.senderId == 1 && (m.flags & 2) != 0) sent = m;
        }
        assertNotNull(sent);
        assertEquals(11, sent.receiverId);
        assertTrue(sent.attachment.length > 0);
        assertTrue(shown(device).stream().anyMatch(m -> (m.flags & 2) != 0));
        device.close();
    }
}
