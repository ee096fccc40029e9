/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which the host
 * device has and Robolectric does not: contacts and their phone numbers in an in-memory SQLite
 * database, under the column names ContactsContract uses. Tests and the start register it with
 * Robolectric.setupContentProvider and add their own contacts.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class ContactsProviderStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, photo BLOB)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
        return true;
    }

    /** Adds a contact with its numbers and, if not null, its photo; returns its id. */
    public long addContact(String name, byte[] photo, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("has_phone_number", numbers.length > 0 ? 1 : 0);
        contact.put("photo", photo);
        long id = db.insert("contacts", null, contact);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put("data1", number);
            db.insert("phones", null, phone);
        }
        return id;
    }

    /**
     * contacts, contacts/ID/photo, data/phones and phone_lookup/NUMBER (matching the number's
     * digits).
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        switch (path.get(0)) {
            case "contacts":
                if (path.size() == 3)
                    return db.rawQuery("SELECT photo AS data15 FROM contacts WHERE _id = ? AND photo IS NOT NULL",
                            new String[] { path.get(1) });
                return db.query("contacts", projection, selection, args, null, null, sortOrder);
            case "data":
                return db.query("phones", projection, selection, args, null, null, sortOrder);
            case "phone_lookup":
                MatrixCursor found = new MatrixCursor(new String[] { "_id", "number", "display_name" });
                String digits = path.get(1).replaceAll("[^0-9]", "");
                Cursor c = db.rawQuery("SELECT c._id, p.data1, c.display_name FROM phones p JOIN contacts c ON c._id = p.contact_id", null);
                while (c.moveToNext())
                    if (!digits.isEmpty() && c.getString(1).replaceAll("[^0-9]", "").equals(digits))
                        found.addRow(new Object[] { c.getLong(0), c.getString(1), c.getString(2) });
                c.close();
                return found;
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the Android contacts provider returns MIME types for its URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores nothing and returns null, unlike the Android contacts provider, which inserts the
        // row and returns its URI; addContact is the only way to add data here.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // This delete and the update below change nothing and always return 0, unlike the Android
        // contacts provider.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
