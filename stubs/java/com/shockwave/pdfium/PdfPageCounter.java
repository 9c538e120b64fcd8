// Part of the stand-in for pdfium-android (its native code cannot load here): finds how many
// pages a PDF file has by reading its objects. Plain objects are scanned directly; compressed
// object streams (/Type /ObjStm, FlateDecode) are inflated and their objects scanned too. A page
// is an object whose dictionary has /Type /Page (not /Pages); objects are counted by number, so
// copies of an object rewritten by incremental updates count once.
package com.shockwave.pdfium;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class PdfPageCounter {
    private static final Pattern OBJECT_HEADER = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    // "/Page" ends where a PDF name ends: at white space, a delimiter or the end of the text.
    private static final Pattern PAGE_TYPE = Pattern.compile("/Type\\s*/Page(?=[\\s()<>\\[\\]{}/%]|$)");
    private static final Pattern OBJECT_STREAM_TYPE = Pattern.compile("/Type\\s*/ObjStm(?=[\\s()<>\\[\\]{}/%]|$)");
    private static final Pattern N_ENTRY = Pattern.compile("/N\\s+(\\d+)");
    private static final Pattern FIRST_ENTRY = Pattern.compile("/First\\s+(\\d+)");
    private static final Pattern INTEGER = Pattern.compile("\\d+");

    private PdfPageCounter() {
    }

    /** Number of page objects found; 0 if none could be found. Throws if the bytes are not a PDF. */
    static int countPages(byte[] data) throws IOException {
        // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) throw new IOException("File is not a PDF (no %PDF- header)");

        Set<Integer> pages = new HashSet<>();
        Matcher m = OBJECT_HEADER.matcher(text);
        int from = header;
        while (from < text.length() && m.find(from)) {
            int objectNumber = parseInt(m.group(1));
            int bodyStart = m.end();
            int end = text.indexOf("endobj", bodyStart);
            if (end < 0) end = text.length();
            int streamKeyword = indexOfStreamKeyword(text, bodyStart, end);
            String dictionary = text.substring(bodyStart, streamKeyword >= 0 ? streamKeyword : end);

            if (PAGE_TYPE.matcher(dictionary).find()) {
                pages.add(objectNumber);
            } else if (streamKeyword >= 0 && OBJECT_STREAM_TYPE.matcher(dictionary).find()) {
                scanObjectStream(data, text, dictionary, streamKeyword, end, pages);
            }
            from = Math.max(end + 6, m.end());
        }
        return pages.size();
    }

    /** Index of the "stream" keyword that starts stream data inside [from, to), or -1. */
    private static int indexOfStreamKeyword(String text, int from, int to) {
        int i = from;
        while (true) {
            i = text.indexOf("stream", i);
            if (i < 0 || i >= to) return -1;
            boolean startsWord = i == 0 || !Character.isLetter(text.charAt(i - 1)); // not "endstream"
            int after = i + 6;
            boolean endsLine = after < text.length() && (text.charAt(after) == '\r' || text.charAt(after) == '\n');
            if (startsWord && endsLine) return i;
            i = after;
        }
    }

    private static void scanObjectStream(byte[] data, String text, String dictionary, int streamKeyword,
                                         int objectEnd, Set<Integer> pages) {
        Matcher n = N_ENTRY.matcher(dictionary);
        Matcher first = FIRST_ENTRY.matcher(dictionary);
        if (!n.find() || !first.find()) return;
        int count = parseInt(n.group(1));
        int firstOffset = parseInt(first.group(1));

        int dataStart = streamKeyword + 6;
        if (dataStart < text.length() && text.charAt(dataStart) == '\r') dataStart++;
        if (dataStart < text.length() && text.charAt(dataStart) == '\n') dataStart++;
        int dataEnd = text.indexOf("endstream", dataStart);
        if (dataEnd < 0 || dataEnd > objectEnd) dataEnd = objectEnd;

        byte[] raw = new byte[Math.max(0, dataEnd - dataStart)];
        System.arraycopy(data, dataStart, raw, 0, raw.length);
        byte[] decoded;
        if (dictionary.contains("/FlateDecode")) {
            decoded = inflate(raw);
            if (decoded == null) return;
        } else if (!dictionary.contains("/Filter")) {
            decoded = raw;
        } else {
            return; // another filter: not handled
        }

        String content = new String(decoded, StandardCharsets.ISO_8859_1);
        if (firstOffset > content.length()) return;
        // The stream starts with "count" pairs: object number, offset (relative to /First).
        Matcher ints = INTEGER.matcher(content.substring(0, firstOffset));
        int[] numbers = new int[count];
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            if (!ints.find()) return;
            numbers[i] = parseInt(ints.group());
            if (!ints.find()) return;
            offsets[i] = parseInt(ints.group());
        }
        for (int i = 0; i < count; i++) {
            int start = firstOffset + offsets[i];
            int end = i + 1 < count ? firstOffset + offsets[i + 1] : content.length();
            if (start < 0 || start > content.length() || end < start) continue;
            end = Math.min(end, content.length());
            if (PAGE_TYPE.matcher(content.substring(start, end)).find()) pages.add(numbers[i]);
        }
    }

    /** zlib-inflates the data; returns what could be inflated, or null if nothing could. */
    private static byte[] inflate(byte[] raw) {
        Inflater inflater = new Inflater();
        inflater.setInput(raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length * 4 + 64);
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            // keep whatever was inflated before the damage
        } finally {
            inflater.end();
        }
        return out.size() == 0 ? null : out.toByteArray();
    }

    private static int parseInt(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
