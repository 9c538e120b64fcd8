// Stand-in for pdfium-android's com.shockwave.pdfium.PdfDocument (its aar holds native code that
// cannot load here): an opened document as PdfiumCore sees it, i.e. its page count and the file
// descriptor to close, plus the nested Bookmark, Meta and Link types the PDF viewer names.
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

public class PdfDocument {
    final int pageCount;
    ParcelFileDescriptor fileDescriptor;

    PdfDocument(int pageCount, ParcelFileDescriptor fileDescriptor) {
        this.pageCount = pageCount;
        this.fileDescriptor = fileDescriptor;
    }

    /** A table-of-contents entry; this stand-in never produces any. */
    public static class Bookmark {
    }

    /** Document information; this stand-in leaves it empty. */
    public static class Meta {
    }

    /** A link area on a page: either to a page of this document or to a URI. */
    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
