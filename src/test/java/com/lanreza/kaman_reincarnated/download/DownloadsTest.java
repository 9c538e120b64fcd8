/*
 * Robolectric tests that drive the app on a simulated phone against the stub server to check
 * study-map downloads: choosing a quality, pausing and resuming, deleting, downloading a whole
 * leaf, and the downloads list. Each test opens the same leaf through openLeaf and acts through
 * the Device. It then polls the app's downloads table through awaitStatus until the map's row
 * reaches the expected state. The stored file is compared byte for byte with what the server sends
 * to the same session, fetched by served, so the check holds whatever content the server holds.
 */
package com.lanreza.kaman_reincarnated.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.DatabaseManager;
import com.lanreza.kaman_reincarnated.core.events.DownloadState;
import com.lanreza.kaman_reincarnated.fragments.Backend;
import com.lanreza.kaman_reincarnated.models.ModelDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import stub.console.Device;
import stub.server.DataStore;

/** Study-map files of book 2 (owned through bundle 4): video 5009 and paper 5010 under leaf 21. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadsTest {

    /**
     * Signs in as the seeded account and taps down to the leaf whose two maps the tests use; the
     * device is returned showing that leaf's list.
     */
    private static Device openLeaf() {
        Device d = Device.start();
        Backend.signIn(d, "09120000001", "1234");
        d.tap("کتاب ها");
        d.tap("فیزیک ۱");
        d.tap("فصل ۱: حرکت");
        // Polls at most 50 times, 0.2 apart, about ten seconds; it returns without failing if the
        // label never shows, so a slow load fails at the caller's next step instead.
        for (int i = 0; i < 50 && !d.screen().contains("جزوه حرکت"); i++) d.waitFor(0.2);   // the list loads off the main thread
        return d;
    }

    /**
     * Reads the downloads row for one study map straight from the app's database; null when no row
     * exists yet, and the first row if several match.
     */
    private static ModelDownload record(long studymapId) {
        List<ModelDownload> rows = DatabaseManager.getInstance().queryRecords("SELECT * FROM downloads WHERE studymap_id = " + studymapId, new ModelDownload());
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Tries record up to 100 times, 0.2 apart, about twenty seconds, and returns the row once its
     * Status equals the state's numeric value; a missing row counts as not there yet. On timeout
     * it throws AssertionError naming the map and the state.
     */
    private static ModelDownload awaitStatus(Device d, long studymapId, DownloadState state) {
        for (int i = 0; i < 100; i++) {
            ModelDownload r = record(studymapId);
            if (r != null && r.Status == state.getValue()) return r;
            d.waitFor(0.2);
        }
        throw new AssertionError("download " + studymapId + " never reached " + state);
    }

    /**
     * Resolves folder/name under the app's external files dir (a null type gives its root); the
     * tests use .videos and .documents for finished files and .downloads for partial ones.
     */
    private static File stored(String folder, String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), folder + "/" + name);
    }

    /** The file as the server sends it to this session. */
    private static byte[] served(String path) throws IOException {
        // Sends the app's current session id in X-Auth so the server answers as it would answer
        // the app; it must run after sign-in, because sessionId is read from the ApiClient
        // singleton.
        HttpURLConnection c = (HttpURLConnection) new URL(Device.server().url() + path).openConnection();
        c.setRequestProperty("X-Auth", ApiClient.getInstance().sessionId);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void videoAsksForAQualityAndKeepsTheServedFile() throws IOException {
        Device d = openLeaf();
        d.hold("حرکت یکنواخت");
        assertTrue(d.screen().contains("کیفیت بالا"));
        d.tap("کیفیت متوسط");
        // The chosen quality is stored on the row, and the finished file must equal what the
        // server serves for that quality.
        ModelDownload r = awaitStatus(d, 5009, DownloadState.Finished);
        assertEquals("mid", r.Quality);
        assertArrayEquals(served("/video/5009/download/mid"), Files.readAllBytes(stored(".videos", r.LocalPath).toPath()));
        d.close();
    }

    @Test
    public void pausedDownloadResumesFromTheByteItStoppedAt() throws IOException {
        Device d = openLeaf();
        // Throttles the transfer so that the file is still partial when the pause is tapped 1.5 s
        // later.
        d.downloadSpeed(16);
        d.hold("حرکت یکنواخت");
        d.tap("کیفیت پایین");
        d.waitFor(1.5);
        // The same control pauses here and resumes below.
        d.tap("@nc_studymap_details");
        ModelDownload paused = awaitStatus(d, 5009, DownloadState.Paused);
        // The partial file under .downloads must be non-empty and shorter than the full file,
        // which shows the pause landed mid-transfer.
        long kept = stored(".downloads", paused.ResumeFilename).length();
        assertTrue(kept > 0 && kept < served("/video/5009/download/low").length);
        // The throttle is set to 0 before resuming, and the test then expects the download to
        // finish.
        d.downloadSpeed(0);
        d.tap("@nc_studymap_details");
        ModelDownload done = awaitStatus(d, 5009, DownloadState.Finished);
        assertEquals(paused.ResumeFilename, done.ResumeFilename);   // appended to, not started again
        assertArrayEquals(served("/video/5009/download/low"), Files.readAllBytes(stored(".videos", done.LocalPath).toPath()));
        d.close();
    }

    @Test
    public void deletingADownloadedPaperRemovesItsFile() {
        Device d = openLeaf();
        d.hold("جزوه حرکت");
        // Holding the paper starts its download with no quality prompt; the row's LocalPath names
        // the stored file.
        File file = stored(".documents", awaitStatus(d, 5010, DownloadState.Finished).LocalPath);
        assertTrue(file.exists());
        // Holding it again once downloaded asks to delete it, and confirming must reset the row to
        // None and clear its LocalPath.
        d.hold("جزوه حرکت");
        assertTrue(d.screen().contains("فایل دانلود شده پاک شود؟"));
        d.tap("خب");
        ModelDownload r = awaitStatus(d, 5010, DownloadState.None);
        assertFalse(file.exists());
        assertNull(r.LocalPath);
        d.close();
    }

    @Test
    public void longPressOnAnOwnedLeafDownloadsAllItsMapsInOneQuality() throws IOException {
        Device d = openLeaf();
        // Back leaves the leaf's list for its parent, so the leaf itself can be held.
        d.back();
        d.hold("فصل ۱: حرکت");
        d.tap("کیفیت بالا");
        // One quality choice covers both maps; the paper's URL carries no quality.
        ModelDownload video = awaitStatus(d, 5009, DownloadState.Finished), paper = awaitStatus(d, 5010, DownloadState.Finished);
        assertArrayEquals(served("/video/5009/download/high"), Files.readAllBytes(stored(".videos", video.LocalPath).toPath()));
        assertArrayEquals(served("/document/5010/download"), Files.readAllBytes(stored(".documents", paper.LocalPath).toPath()));
        d.close();
    }

    /**
     * From profile settings: a download started on the study map is paused and resumed in the list;
     * content changed meanwhile (a new ETag) is fetched whole; with the storage gone a restart meets the
     * insufficient-space dialog and leaves the list.
     */
    @Test
    public void downloadsListPausesResumesAndReportsMissingSpace() throws IOException {
        Device d = openLeaf();
        // Throttled so that the download is still running after the navigation to the list.
        d.downloadSpeed(8);
        d.hold("حرکت یکنواخت");
        d.tap("کیفیت پایین");
        // Three backs walk from the leaf up to the screen whose bar has the grid button, which
        // leads to settings.
        d.back();
        d.back();
        d.back();
        d.tap("{fa-th-large}");
        d.tap("{fa-gear}");
        d.tap("مدیریت دانلود ها");
        assertTrue(d.screen().contains("در حال دانلود"));
        d.tap("@nc_download_row_pause_resume");
        assertTrue(d.screen().contains("متوقف شده"));
        awaitStatus(d, 5009, DownloadState.Paused);
        // Setting the server's updatedAt while the download is paused changes the content's
        // version, so the resume must fetch the file whole, and the byte comparison below must
        // still match the server.
        DataStore.StudyMap map = Device.server().store().studymap(5009);
        String version = map.updatedAt;
        // Store edits are made while holding the store's own monitor, the lock these tests take
        // around every change to it.
        synchronized (Device.server().store()) { map.updatedAt = DataStore.now(); }
        try {
            d.downloadSpeed(0);
            d.tap("@nc_download_row_pause_resume");
            ModelDownload done = awaitStatus(d, 5009, DownloadState.Finished);
            assertTrue(d.screen().contains("اتمام دانلود"));
            assertArrayEquals(served("/video/5009/download/low"), Files.readAllBytes(stored(".videos", done.LocalPath).toPath()));
        } finally {
            // Puts back the original version even when an assertion fails, so later tests see the
            // seeded value.
            synchronized (Device.server().store()) { map.updatedAt = version; }
        }
        // With storage made unavailable, a restart confirmed in its dialog must show the space
        // message and drop the row from the list.
        d.storage(false);
        d.tap("@nc_download_row_restart");
        d.tap("خب");
        String screen = d.screen();
        assertTrue(screen.contains("فضای مورد نیاز کافی نیست"));
        assertFalse(screen.contains("ویدیو حرکت یکنواخت"));
        // Storage is turned back on before closing so later tests have it.
        d.storage(true);
        d.close();
    }
}
