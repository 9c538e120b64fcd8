/*
 * Builds an SD card folder on disk with a package data file and an encrypted index. Then it checks
 * that the app finds the index made for its card, lists the package's book, and opens its paper
 * and video from byte ranges of kaman.dat. The index is JSON encrypted with a key that sha256Hex
 * derives from the card id, plus a fixed IV, so an index made for another card id is skipped. The
 * folder-picker test covers a plain package: the app encrypts it for the card, replaces the plain
 * file, and loads it into studymap_offline.
 */
package com.lanreza.kaman_reincarnated.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanreza.kaman_reincarnated.fragments.Backend;
import com.lanreza.kaman_reincarnated.fragments.PdfFragment;
import com.lanreza.kaman_reincarnated.models.ModelOfflineResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.console.Device;

/** An SD card holding a package for book 2 whose paper 5010 and video 5009 sit inside the card's kaman.dat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OfflinePackagesTest {
    /**
     * CARD is the id the device reports for the card and the source of the key; IV serves both
     * encryption and decryption.
     */
    private static final String CARD = "1A2B-3C4D", IV = "118abedf1c21efb6";
    /**
     * A one-page PDF, so the opened paper shows page 1 of 1.
     */
    private static final byte[] PAPER = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
    private static final byte[] VIDEO = java.util.Arrays.copyOf("\0\0\0\030ftypmp42".getBytes(StandardCharsets.US_ASCII), 65536);   // 2 s at 32 kB/s

    /**
     * The paper entry points at offset 100 of kaman.dat and the video entry directly after it at
     * 100 + PAPER.length, each with its exact size, matching the layout card() writes.
     */
    private static String pack(long bookId, String title) {
        return "{\"books\":[{\"id\":" + bookId + ",\"title\":\"" + title + "\",\"category\":1,\"year\":3,\"field\":3,\"color\":\"43A047\","
                + "\"gender\":3,\"zorder\":2,\"publish_status\":2,\"flags\":0}],"
                + "\"documents\":[{\"studymap_id\":5010,\"offset\":100,\"filesize\":" + PAPER.length + ",\"filename\":\"kaman.dat\"}],"
                + "\"videos\":[{\"studymap_id\":5009,\"offset\":" + (100 + PAPER.length) + ",\"filesize\":" + VIDEO.length + ",\"filename\":\"kaman.dat\"}]}";
    }

    /** A card folder with kaman.dat: 100 bytes, the paper, the video, 50 bytes. */
    private static File card() throws IOException {
        // The 100 leading and 50 trailing zero bytes mean the app must read at the stated offsets
        // rather than from the file's start or to its end.
        File card = RuntimeEnvironment.getTempDirectory().create("card").toFile();
        byte[] dat = new byte[100 + PAPER.length + VIDEO.length + 50];
        System.arraycopy(PAPER, 0, dat, 100, PAPER.length);
        System.arraycopy(VIDEO, 0, dat, 100 + PAPER.length, VIDEO.length);
        Files.write(new File(card, "kaman.dat").toPath(), dat);
        return card;
    }

    private static Device signIn() {
        Device d = Device.start();
        Backend.signIn(d, "09120000001", "1234");
        return d;
    }

    private static void await(Device d, BooleanSupplier done) {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) d.waitFor(0.2);
        assertTrue(done.getAsBoolean());
    }

    private static List<ModelOfflineResource> offlineRows() {
        return DatabaseManager.getInstance().queryRecords("SELECT * FROM studymap_offline", new ModelOfflineResource());
    }

    /** The paper opens and the video plays from the card's bytes, copied out of the package file into the app's storage. */
    private static void openPaperAndVideoFromTheCard(Device d) throws IOException {
        d.tap("فیزیک ۱");
        d.tap("فصل ۱: حرکت");
        await(d, () -> d.screen().contains("جزوه حرکت"));
        d.tap("جزوه حرکت");
        assertTrue(d.fragments().get(0) instanceof PdfFragment);
        // Opening the paper copies its byte range out of kaman.dat into an offline- file under
        // .documents; exactly one copy exists and matches PAPER byte for byte.
        File[] copies = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), ".documents").listFiles((dir, n) -> n.startsWith("offline-"));
        assertEquals(1, copies.length);
        assertArrayEquals(PAPER, Files.readAllBytes(copies[0].toPath()));
        d.back();
        d.tap("حرکت یکنواخت");
        // The video runs 2 s, so 3 s lets it finish; the completion line must name a copy under
        // .videos, so playback used the extracted file.
        d.waitFor(3);
        assertTrue(d.screen().contains("player playback_completed 2.0 s of 2.0 s: " + RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/.videos/offline-"));
    }

    @Test
    public void scanFindsThePackageMadeForTheCardListsItsBookAndOpensItsPaperAndVideo() throws Exception {
        File card = card();
        // The file named 1234567 holds this card's index, encrypted with the key derived from
        // CARD.
        Files.write(new File(card, "1234567").toPath(), new AesCipherHelper().encryptString(pack(2, "فیزیک ۱"), AesCipherHelper.sha256Hex(CARD, 32), IV).getBytes());
        // An index encrypted for a different card id, which must not be listed.
        Files.write(new File(card, "other123456").toPath(), new AesCipherHelper().encryptString(pack(1, "ریاضی ۱"), AesCipherHelper.sha256Hex("9F8E-7D6C", 32), IV).getBytes());
        Device d = signIn();
        // Mounts the folder as the device's SD card under the id CARD.
        d.card(card, CARD);
        d.tap("{fa-hdd-o}");
        String screen = d.screen();
        assertTrue(screen.contains("\"فیزیک ۱\" @nc_book_row_title"));
        assertFalse(screen.contains("ریاضی ۱"));   // that package was made for another card
        openPaperAndVideoFromTheCard(d);
        d.close();
    }

    /** On a tablet the card's paper opens fullscreen from its pane, and again after that fullscreen copy is closed. */
    @Test
    @Config(qualifiers = Device.TABLET)
    public void theCardsPaperOpensFullscreenAgainAfterItsFullscreenCopyIsClosed() throws Exception {
        File card = card();
        Files.write(new File(card, "1234567").toPath(), new AesCipherHelper().encryptString(pack(2, "فیزیک ۱"), AesCipherHelper.sha256Hex(CARD, 32), IV).getBytes());
        Device d = signIn();
        d.card(card, CARD);
        d.tap("{fa-hdd-o}");
        d.tap("فیزیک ۱");
        d.tap("فصل ۱: حرکت");
        await(d, () -> d.screen().contains("جزوه حرکت"));
        d.tap("جزوه حرکت");
        // Opens the paper fullscreen, closes that copy with back, and opens it fullscreen again;
        // the second opening must still render the page without the PDF error message.
        d.tap("{fa-arrows-alt}");
        d.back();
        d.tap("{fa-arrows-alt}");
        String screen = d.screen();
        assertTrue(screen, screen.contains("pdf @fragment_pdf page 1 of 1"));
        assertFalse(screen.contains("خطایی در بازکردن فایل PDF"));
        d.close();
    }

    @Test
    public void folderPickerEncryptsAPlainPackageForTheCardAndLoadsIt() throws Exception {
        File card = card();
        // A plain, unencrypted package under the name package.kamanacademy.
        Files.write(new File(card, "package.kamanacademy").toPath(), pack(2, "فیزیک ۱").getBytes(StandardCharsets.UTF_8));
        Device d = signIn();
        // Returns the tree that the picker answer below hands back.
        String tree = d.card(card, CARD);
        d.tap("{fa-hdd-o}");
        d.tap("انتخاب مسیرِ SDCard");
        // Answers the system folder picker with the card's tree, as a user choosing it would.
        d.answer(true, tree);
        File made = new File(card, "1234567");
        // The first pick writes the encrypted package to 1234567 and deletes the plain file;
        // decrypting with the card's key must give back the same JSON.
        await(d, () -> made.exists() && !new File(card, "package.kamanacademy").exists());
        try (FileInputStream in = new FileInputStream(made)) {
            assertEquals(pack(2, "فیزیک ۱"), new AesCipherHelper().decryptStream(in, AesCipherHelper.sha256Hex(CARD, 32), IV));
        }
        // A second pick loads the encrypted package into two studymap_offline rows, one for the
        // paper and one for the video, with paths in the card's document provider.
        d.tap("انتخاب مسیرِ SDCard");
        d.answer(true, tree);
        await(d, () -> offlineRows().size() == 2);
        assertTrue(offlineRows().get(0).SDStoragePath.startsWith("content://" + stub.console.CardDocuments.AUTHORITY));
        // Back to the main menu to reach the books list, where the package's book now opens from
        // the card.
        d.back();
        d.tap("کتاب ها");
        openPaperAndVideoFromTheCard(d);
        d.close();
    }
}
