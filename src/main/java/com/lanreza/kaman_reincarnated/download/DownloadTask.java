/*
 * Transfers one download's file over HTTP on a pool thread, continuing a partial file when one
 * exists. run opens the connection, picks or creates the file on disk, and requests only the bytes
 * not yet held. It then copies the body in chunks of up to 8192 bytes while reporting progress.
 * Each stage reports to the DownloadListener given at construction: onDownloadPaused2 at start,
 * onDownloadComplete with the ETag, onDownloadProgress2 per chunk, then onDownloadResumed or
 * onDownloadError. Cancellation works through thread interruption, checked before connecting and
 * between chunks; an interrupted run ends without a final event and leaves the partial file for a
 * later resume.
 */
package com.lanreza.kaman_reincarnated.download;

import android.util.Log;

import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.OfflineStorage;
import com.lanreza.kaman_reincarnated.models.ModelDownload;
import com.lanreza.kaman_reincarnated.models.ModelError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask implements Runnable {
    public ModelDownload download;
    private DownloadListener eventHandler;

    /**
     * Constructor.
     */
    public DownloadTask(ModelDownload download, DownloadListener eventHandler) {
        this.download = download;
        this.eventHandler = eventHandler;
        // DownloadManager finds this task through the record to submit and cancel it; a newer task
        // replaces this reference.
        this.download.Downloader = DownloadTask.this;
    }

    @Override
    public void run() {
        // Set thread priority as background
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Set Thread Name
        final Thread thread = Thread.currentThread();
        // Pool threads are reused, so the original name is restored in the outer finally.
        final String originalName = thread.getName();
        try {
            thread.setName("Downloading-" + download.StudymapID);
            // Notify that the download has started
            eventHandler.onDownloadPaused2(download);
            String urlPath = ApiClient.getInstance().buildUrl(download.getDownloadMethod());
            URL url = new URL(urlPath);
            HttpURLConnection connection = ApiClient.getInstance().openConnection(url);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            long localFileLen = 0;
            // Create an Empty Copy
            File pFile;
            OutputStream output;
            // A resume file is appended to only if it still exists, and its length becomes the
            // byte offset to request. Otherwise a new file is created and its name saved, so a
            // later run can resume from it.
            if (download.isResumeAvailable()) {
                pFile = OfflineStorage.getInstance().getResumeFile(download);
                if (pFile.exists()) {
                    localFileLen = pFile.length();
                    output = new FileOutputStream(pFile, true);
                } else {
                    // We Just Start the download
                    pFile = OfflineStorage.getInstance().getNewDownloadFile();
                    // Set Resume Path
                    DownloadManager.getInstance().updateResumePath(download, pFile.getName());
                    output = new FileOutputStream(pFile, false);
                }
            } else {
                pFile = OfflineStorage.getInstance().getNewDownloadFile();
                // Set Resume Path
                DownloadManager.getInstance().updateResumePath(download, pFile.getName());
                output = new FileOutputStream(pFile, false);
            }
            if (localFileLen > 0) {
                if (download.ETag != null)
                    connection.setRequestProperty("If-Range", download.ETag);
                // With 1,048,576 bytes on disk this sends Range: bytes=1048576-, asking for the
                // rest. If-Range with the stored ETag makes the server send the whole file instead
                // if it has changed.
                connection.setRequestProperty("Range", String.format("bytes=%d-", localFileLen));
            }
            // An interrupt from cancelTask before connecting closes the file and ends without
            // events; Thread.interrupted also clears the flag.
            if (Thread.interrupted()) {
                output.close();
                return;
            }
            connection.connect();

            // A 200 reply after a range request means the full body is coming, so the partial file
            // is replaced by a fresh one at offset 0. A 206 reply keeps appending, and any other
            // code is reported as an error.
            if (connection.getResponseCode() == 200) {
                if (localFileLen > 0) {
                    // Server returned the whole file
                    localFileLen = 0;
                    output.close();
                    if (pFile.exists())
                        pFile.delete();
                    // Recreate a New File
                    pFile = OfflineStorage.getInstance().getNewDownloadFile();
                    DownloadManager.getInstance().updateResumePath(download, pFile.getName());
                    output = new FileOutputStream(pFile, false);
                }
            } else if (connection.getResponseCode() != 206) {
                eventHandler.onDownloadError(download, new ModelError("Invalid Response Code [" + connection.getResponseCode() + "]", 0, "Internal Error"));
                output.close();
                connection.disconnect();
                return;
            }

            final String eTag = connection.getHeaderField("Etag");
            if (eTag != null) {
                eventHandler.onDownloadComplete(download, eTag);
            }

            String lengthHeader = connection.getHeaderField("Content-Length");
            long contentLength = lengthHeader != null ? Long.parseLong(lengthHeader.trim()) : -1;
            // totalSize is the expected size on disk at the end. For example, 1,000,000 bytes held
            // plus a 206 Content-Length of 3,000,000 gives 4,000,000, so the first progress value
            // is 0.25. Without the header, contentLength is -1, which the completion check treats
            // as complete.
            long totalSize = contentLength + localFileLen;
            long localTotal = 0;
            // Download the file
            InputStream input = null;
            BufferedOutputStream out = new BufferedOutputStream(output);
            try {
                input = new BufferedInputStream(connection.getInputStream());

                eventHandler.onDownloadProgress2(download, (float) localFileLen / totalSize);

                // Returning here or inside the loop skips every final event, while the finally
                // below still flushes and closes, so the bytes written stay on disk for resuming.
                if (Thread.interrupted()) return;

                byte[] buffer = new byte[8192];
                int count = 0;
                while ((count = input.read(buffer)) >= 0) {
                    if (Thread.interrupted()) return;

                    localTotal += count;
                    localFileLen += count;
                    out.write(buffer, 0, count);
                    eventHandler.onDownloadProgress2(download, (float) localFileLen / totalSize);
                }
            } finally {
                // Close the stream
                try {
                    // The buffered stream is closed first so its pending bytes reach the file; the
                    // nested finally closes the input and disconnects even if that close throws.
                    out.close();
                    output.close();
                } finally {
                    if (input != null)
                        input.close();
                    connection.disconnect();
                }
            }
            // When the length is known, the download counts as complete only when bytes on disk
            // equal the expected total. A mismatch reports an error and deletes the resume file.
            if (contentLength < 0 || localFileLen == totalSize) {
                // Download Completed
                eventHandler.onDownloadResumed(download);
            } else {
                eventHandler.onDownloadError(download, new ModelError("Downloaded file size is unexpected!", 0, "Internal Error"));
                removeResumeFile();
            }
        } catch (MalformedURLException ex) {
            // MalformedURLException must be caught before IOException because it is a subclass.
            // Both paths report an error and delete the resume file, so the next attempt starts
            // over.
            Log.e("Nemo", "MalformedURLException: " + ex.getLocalizedMessage());
            eventHandler.onDownloadError(download, new ModelError(ex.getLocalizedMessage(), 0, "Internal Error"));
            removeResumeFile();
        } catch (IOException ex) {
            Log.e("Nemo", "IOException: " + ex.getLocalizedMessage());
            // A message equal to timeout is replaced by a fixed user-facing text and title instead
            // of the raw message.
            if ("timeout".equals(ex.getLocalizedMessage())) {
                eventHandler.onDownloadError(download, new ModelError("\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0648\u0631\u0648 \u0642\u0637\u0639 \u0634\u062f. \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0631\u0627 \u0686\u06a9 \u06a9\u0646\u06cc\u062f", 0, "\u062e\u0637\u0627\u06cc \u062f\u0627\u062e\u0644\u06cc"));
            } else
                eventHandler.onDownloadError(download, new ModelError(ex.getLocalizedMessage(), 0, "Internal Error"));
            removeResumeFile();
        } catch (Exception e) {
            // Other exceptions are only logged: no error event fires and the resume file is kept,
            // so the record keeps the Downloading status set at start.
            Log.e("Nemo", "Exception in extracting zip file.");
            e.printStackTrace();
        } finally {
            thread.setName(originalName);
        }
    }

    /**
     * Builds the path from the downloads directory and the stored name; the name is cleared in
     * memory only, leaving the resume_path column unchanged.
     */
    protected void removeResumeFile() {
        if (download.isResumeAvailable()) {
            File f = new File(OfflineStorage.getInstance().getDownloadsPath(), download.ResumeFilename);
            f.delete();
            download.ResumeFilename = null;
        }
    }
}
