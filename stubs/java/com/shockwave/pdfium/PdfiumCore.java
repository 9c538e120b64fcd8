// Stand-in for pdfium-android's com.shockwave.pdfium.PdfiumCore, the PDF viewer's renderer (its
// aar holds Android-only native code that cannot load here). It opens real files far enough to
// know their page count (see PdfPageCounter), gives every page a fixed A4 size (595 x 842 points)
// and "renders" a page by painting the bitmap white: PDFView shows the right number of blank pages.
// There are no links, bookmarks or metadata.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.shockwave.pdfium.util.Size;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class PdfiumCore {
    private static final String TAG = "PdfiumCore";
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;

    public PdfiumCore(Context context) {
    }

    /** Reads the whole file behind fd; the descriptor stays open until closeDocument. */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        return new PdfDocument(pageCountOf(readAll(fd)), fd);
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        return new PdfDocument(pageCountOf(data), null);
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageCount;
    }

    /** Returns a handle for the page (here simply its index). */
    public long openPage(PdfDocument doc, int pageIndex) {
        checkPage(doc, pageIndex);
        return pageIndex;
    }

    public Size getPageSize(PdfDocument doc, int pageIndex) {
        return new Size(PAGE_WIDTH, PAGE_HEIGHT);
    }

    /** Page content is not drawn: the bitmap is left blank (white). */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnotations) {
        checkPage(doc, pageIndex);
        bitmap.eraseColor(Color.WHITE);
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return new ArrayList<>();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return new ArrayList<>();
    }

    /**
     * Maps a rectangle in page coordinates (points, origin at the bottom left, y up) to the device
     * area where the page is drawn at (startX, startY) with size sizeX x sizeY (y down).
     * Only rotation 0 is handled; other values are treated as 0.
     */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX,
                                 int sizeY, int rotate, RectF coords) {
        float sx = sizeX / (float) PAGE_WIDTH;
        float sy = sizeY / (float) PAGE_HEIGHT;
        float left = startX + coords.left * sx;
        float right = startX + coords.right * sx;
        float top = startY + (PAGE_HEIGHT - coords.top) * sy;
        float bottom = startY + (PAGE_HEIGHT - coords.bottom) * sy;
        return new RectF(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
    }

    public void closeDocument(PdfDocument doc) {
        if (doc.fileDescriptor != null) {
            try {
                doc.fileDescriptor.close();
            } catch (IOException e) {
                Log.w(TAG, "closing the document's file failed", e);
            }
            doc.fileDescriptor = null;
        }
    }

    private static int pageCountOf(byte[] data) throws IOException {
        int pages = PdfPageCounter.countPages(data);
        if (pages == 0) {
            Log.w(TAG, "no page objects found in the PDF; showing one page");
            pages = 1;
        }
        return pages;
    }

    private static void checkPage(PdfDocument doc, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= doc.pageCount)
            throw new IndexOutOfBoundsException("page " + pageIndex + " of " + doc.pageCount);
    }

    private static byte[] readAll(ParcelFileDescriptor fd) throws IOException {
        // The stream is not closed: that would close the descriptor, which the document keeps.
        // Positional reads leave the descriptor's own offset alone.
        FileChannel channel = new FileInputStream(fd.getFileDescriptor()).getChannel();
        long size = channel.size();
        if (size > Integer.MAX_VALUE) throw new IOException("PDF too large: " + size + " bytes");
        ByteBuffer buffer = ByteBuffer.allocate((int) size);
        long position = 0;
        while (buffer.hasRemaining()) {
            int n = channel.read(buffer, position);
            if (n < 0) break;
            position += n;
        }
        return buffer.array();
    }
}
