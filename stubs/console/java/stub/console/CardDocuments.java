// The device's stand-in for Android's external storage documents provider: the folder picker
// (ACTION_OPEN_DOCUMENT_TREE) hands out its tree URIs, and DocumentFile lists, reads, writes,
// creates and deletes through it in the DocumentsContract protocol (queries on document and
// children URIs, calls for create and delete, files opened by document URI). As on a device, a
// document id is "VOLUME:relative/path" on a card that Device.card inserted, e.g. the root of card
// 1A2B-3C4D is content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A
package stub.console;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CardDocuments extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    /** Volume id (the card's UUID) to the folder the card shows. */
    final Map<String, File> volumes = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(String documentId) throws FileNotFoundException {
        int colon = documentId.indexOf(':');
        File root = colon < 0 ? null : volumes.get(documentId.substring(0, colon));
        if (root == null) throw new FileNotFoundException("no volume for " + documentId);
        File f = documentId.length() == colon + 1 ? root : new File(root, documentId.substring(colon + 1));
        if (!f.exists()) throw new FileNotFoundException(documentId);
        return f;
    }

    private static String child(String parentId, String name) {
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }

    private static void addRow(MatrixCursor c, String id, File f) {
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_DISPLAY_NAME, id.endsWith(":") ? id.substring(0, id.length() - 1) : f.getName())
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
                .add(Document.COLUMN_FLAGS, f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE
                        : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE)
                .add(Document.COLUMN_SIZE, f.isDirectory() ? null : f.length());
    }

    /** A document URI names one document; its ".../children" URI lists the folder. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        try {
            String id = DocumentsContract.getDocumentId(uri);
            if ("children".equals(uri.getLastPathSegment())) {
                File[] children = file(id).listFiles();
                if (children != null) for (File f : children) addRow(c, child(id, f.getName()), f);
            } else addRow(c, id, file(id));
        } catch (FileNotFoundException e) {
            return null;
        }
        return c;
    }

    /** DocumentsContract.createDocument and deleteDocument. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        try {
            Uri uri = extras.getParcelable("uri");
            String id = DocumentsContract.getDocumentId(uri);
            if (method.equals("android:createDocument")) {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                File f = new File(file(id), name);
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? f.mkdir() : f.createNewFile();
                if (!made) return null;
                Bundle out = new Bundle();
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, child(id, name)));
                return out;
            }
            if (method.equals("android:deleteDocument") && file(id).delete()) return new Bundle();
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        try {
            return file(DocumentsContract.getDocumentId(uri)).isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
