// The device's stand-in: its contacts, as the contacts app's provider (com.android.contacts) serves
// them to a pick. The console's user fills the list (`contact NAME NUMBER`); a pick on the phones
// list is answered with a contact's URI (`answer ok content://com.android.contacts/data/phones/N`).
package stub.console;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

public class Contacts extends ContentProvider {
    private static final List<String[]> people = new ArrayList<>();

    /** Adds a contact and gives the URI a pick of it returns. */
    public static Uri add(String name, String number) {
        synchronized (people) {
            people.add(new String[]{name, number});
            return Uri.withAppendedPath(Phone.CONTENT_URI, String.valueOf(people.size()));
        }
    }

    /** The contacts, one a line with the URI that picks each. */
    public static String list() {
        StringBuilder s = new StringBuilder();
        synchronized (people) {
            for (int i = 0; i < people.size(); i++)
                s.append("  contact ").append(people.get(i)[0]).append(' ').append(people.get(i)[1]).append(": ")
                        .append(Uri.withAppendedPath(Phone.CONTENT_URI, String.valueOf(i + 1))).append('\n');
        }
        return s.toString();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The phones list, or the one contact whose number ends the URI. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER});
        String last = uri.getLastPathSegment();
        synchronized (people) {
            for (int i = 0; i < people.size(); i++)
                if (!last.matches("\\d+") || Integer.parseInt(last) == i + 1)
                    c.addRow(new Object[]{i + 1, people.get(i)[0], people.get(i)[1]});
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_ITEM_TYPE;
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
