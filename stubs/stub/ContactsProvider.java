/*
 * Rows live in an in-memory SQLite database made on each onCreate(), so nothing survives a new
 * provider, unlike the device provider, which persists them.
 */
package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.List;

/**
 * Stand-in for the device's contacts provider (authority "com.android.contacts"), which
 * Robolectric does not have: contacts (the aggregates), raw contacts, their data rows (name,
 * phone, e-mail, photo, group membership, by mimetype) and groups, with the columns the app reads.
 * A raw contact inserted without a contact_id gets a new contact with its own lookup key; a
 * StructuredName row names its contact, a Phone row sets has_phone_number. Deleting a contact
 * deletes its raw contacts and data. Every change is announced on Contacts.CONTENT_URI, as the
 * provider does. Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                + " display_name TEXT, has_phone_number INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " deleted INTEGER DEFAULT 0)");
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i <= 14; i++) columns.append(", data").append(i).append(" TEXT");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, is_primary INTEGER DEFAULT 0" + columns + ", data15 BLOB,"
                + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id"
                + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
        return true;
    }

    /** The table (or view) and the selection a URI stands for. */
    private static String[] target(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String table = path.isEmpty() ? "" : path.get(0);
        String where = null;
        String last = path.size() > 1 ? path.get(path.size() - 1) : null;
        if (table.equals("data") && "phones".equals(last)) {
            where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
        } else if (table.equals("data") && "emails".equals(last)) {
            where = "mimetype = '" + Email.CONTENT_ITEM_TYPE + "'";
        } else if (last != null) {
            where = "_id = " + ContentUris.parseId(uri);
        }
        if (!table.equals("contacts") && !table.equals("raw_contacts") && !table.equals("data") && !table.equals("groups")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selection != null && !selection.isEmpty()) {
            where = where == null ? selection : where + " AND (" + selection + ")";
        }
        return new String[] {table, where};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri, selection);
        // Data rows gain only contact_id here; the device provider's Phone and Email URIs also
        // join contact columns such as display_name.
        String table = t[0].equals("data") ? "view_data" : t[0];
        Cursor c = db.query(table, projection, t[1], selectionArgs, null, null,
                sortOrder == null || sortOrder.isEmpty() ? null : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = target(uri, null)[0];
        ContentValues row = new ContentValues(values);
        if (table.equals("raw_contacts") && row.getAsLong(ContactsContract.RawContacts.CONTACT_ID) == null) {
            ContentValues contact = new ContentValues();
            long contactId = db.insert("contacts", "lookup", contact);
            contact.put(ContactsContract.Contacts.LOOKUP_KEY, "lookup" + contactId);
            db.update("contacts", contact, "_id = " + contactId, null);
            row.put(ContactsContract.RawContacts.CONTACT_ID, contactId);
        }
        long id = db.insert(table, "_id", row);
        if (table.equals("data")) refreshContact(row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        changed();
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri, selection);
        int n = db.update(t[0], values, t[1], selectionArgs);
        if (t[0].equals("data")) {
            try (Cursor c = db.rawQuery("SELECT _id FROM raw_contacts", null)) {
                while (c.moveToNext()) refreshContact(c.getLong(0));
            }
        }
        changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri, selection);
        // Rows are removed outright here, whereas the device provider, unless called as a sync
        // adapter, only marks a raw contact deleted = 1.
        int n = db.delete(t[0], t[1], selectionArgs);
        // What nothing belongs to any more goes with it.
        db.execSQL("DELETE FROM raw_contacts WHERE contact_id NOT IN (SELECT _id FROM contacts)");
        db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
        db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
        changed();
        return n;
    }

    /** The contact's name and has_phone_number follow the data rows of its raw contacts. */
    private void refreshContact(Long rawContactId) {
        if (rawContactId == null) return;
        String[] args = {String.valueOf(rawContactId)};
        // Display name is just the first StructuredName data1, else null; the device provider
        // falls back to nickname, e-mail or phone.
        db.execSQL("UPDATE contacts SET display_name = (SELECT d.data1 FROM data d JOIN raw_contacts r"
                + " ON d.raw_contact_id = r._id WHERE r.contact_id = contacts._id AND d.mimetype = '"
                + StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1), has_phone_number = EXISTS (SELECT 1 FROM data d"
                + " JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = contacts._id AND d.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "') WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)", args);
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        String table = target(uri, null)[0];
        // An item URI such as contacts/5 gets a directory type here, where the device provider
        // answers vnd.android.cursor.item/contact.
        return table.equals("contacts") ? ContactsContract.Contacts.CONTENT_TYPE : "vnd.android.cursor.dir/" + table;
    }
}
