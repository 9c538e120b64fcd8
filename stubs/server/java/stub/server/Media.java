// Stand-in for the app's REST API (the real server cannot be had): the files it serves, made from
// the data at request time. Small PNG pictures, PDFs with real page objects, video bytes of a
// fixed size per quality, and the exam zip (metadata.json plus the PDFs it names, flat, as
// OfflineStorage.importExamArchive unpacks it and ExamRepository.loadMetaData reads it). The
// output depends only on the data, so ETags stay stable and byte ranges can resume.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.server.DataStore.Exam;
import stub.server.DataStore.Question;

/**
 * Builds each byte file by hand with JDK classes only. The PNG is the signature plus IHDR,
 * deflated IDAT and IEND chunks, each with a CRC32 over its type and data. The PDF tracks the byte
 * offset of each object for its xref table. Video fills the quality's size with seeded Random
 * bytes, then overwrites the start with an ftyp box. The exam zip holds examMetadata's JSON and
 * one PDF per question file it names, each entry with a fixed timestamp. etag quotes the hex of
 * the first 8 bytes of an MD5 of the data.
 */
final class Media {

    private Media() {
    }

    /** Video qualities: the key used in paths, the label shown, and the byte size of each file. */
    static final String[][] QUALITIES = {
            {"low", "کیفیت پایین", "262144"},
            {"mid", "کیفیت متوسط", "393216"},
            {"high", "کیفیت بالا", "524288"},
    };

    static long qualitySize(String quality) {
        for (String[] q : QUALITIES) if (q[0].equals(quality)) return Long.parseLong(q[2]);
        return -1;
    }

    static String etag(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder("\"");
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
            return sb.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        return "image/png";
    }

    // ---- PNG ----

    /** A w x h RGB picture: two colours in diagonal stripes. */
    static byte[] png(int w, int h, int rgb1, int rgb2) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);                               // filter: none
                for (int x = 0; x < w; x++) {
                    int c = ((x + y) / 16) % 2 == 0 ? rgb1 : rgb2;
                    raw.write((c >> 16) & 0xff);
                    raw.write((c >> 8) & 0xff);
                    raw.write(c & 0xff);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) {
                d.write(raw.toByteArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, w);
            writeInt(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});        // 8 bits, RGB
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeInt(ByteArrayOutputStream o, int v) {
        o.write(v >>> 24);
        o.write(v >>> 16);
        o.write(v >>> 8);
        o.write(v);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    static int colour(long seed) {
        Random r = new Random(seed * 7919L);
        return 0x404040 | (r.nextInt(0xc0) << 16) | (r.nextInt(0xc0) << 8) | r.nextInt(0xc0);
    }

    static int parseColour(String hex, int fallback) {
        try {
            return Integer.parseInt(hex.replace("#", ""), 16) & 0xffffff;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static byte[] avatarPng(long uid) {
        return png(96, 96, colour(uid), 0xffffff);
    }

    // ---- PDF ----

    /** A valid PDF with one /Type /Page object per page, each showing a line of text. */
    static byte[] pdf(String title, int pages) {
        pages = Math.max(1, pages);
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        String ascii = title.replaceAll("[^\\x20-\\x7e]", "").replace("(", "").replace(")", "").replace("\\", "");
        for (int i = 0; i < pages; i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            String text = "BT /F1 24 Tf 72 760 Td (" + ascii + " - page " + (i + 1) + " of " + pages + ") Tj ET";
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(sb.length());
            sb.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format(Locale.US, "%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- Video ----

    /** Exactly the quality's size in bytes: an MP4 'ftyp' box, then bytes seeded by the map. */
    static byte[] video(long studymapId, String quality, String updatedAt) {
        int size = (int) qualitySize(quality);
        byte[] data = new byte[size];
        new Random((studymapId * 31 + quality.hashCode()) * 31 + (updatedAt == null ? 0 : updatedAt.hashCode())).nextBytes(data);
        byte[] ftyp = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(ftyp, 0, data, 0, ftyp.length);
        return data;
    }

    // ---- Exam zip ----

    static String questionFile(Question q, String kind) {
        return kind + "_" + q.id + ".pdf";
    }

    /** metadata.json in the shape ModelExam / ModelQuestion read (plain Gson, SerializedName keys). */
    static JsonObject examMetadata(Exam e) {
        JsonArray questions = new JsonArray();
        for (Question q : e.questions) {
            JsonObject o = BackendServer.obj("id", q.id, "exam_id", e.id, "tip_movie_id", q.tipMovieId,
                    "tip_movie_time", q.tipMovieTime, "tip_wp_id", q.tipWpId, "tip_wp_page", q.tipWpPage,
                    "answer", q.answer, "category", q.category, "q_filename", questionFile(q, "q"),
                    "pivot", BackendServer.obj("zorder", q.zorder));
            if (q.hasAnswer) o.addProperty("a_filename", questionFile(q, "a"));
            if (q.hasTip) o.addProperty("t_filename", questionFile(q, "t"));
            questions.add(o);
        }
        return BackendServer.obj("id", e.id, "title", e.title, "updated_at", e.updatedAt, "duration", e.duration,
                "type", e.type, "studymap_id", e.studymapId, "options", e.options, "questions", questions);
    }

    static byte[] examZip(Exam e) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                put(zip, "metadata.json", BackendServer.GSON.toJson(examMetadata(e)).getBytes(StandardCharsets.UTF_8));
                int n = 1;
                for (Question q : e.questions) {
                    put(zip, questionFile(q, "q"), pdf("Exam " + e.id + " question " + n, 1));
                    if (q.hasAnswer) put(zip, questionFile(q, "a"), pdf("Exam " + e.id + " answer " + n + ": option " + q.answer, 1));
                    if (q.hasTip) put(zip, questionFile(q, "t"), pdf("Exam " + e.id + " tip " + n, 1));
                    n++;
                }
            }
            return out.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(1_500_000_000_000L);                 // fixed, so the bytes (and ETag) are stable
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }
}
