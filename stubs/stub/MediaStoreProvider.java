package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's media store (the "media" provider), which Robolectric does not have:
 * the photos, videos and downloads of external storage, one table each, with the columns the app
 * reads and writes. A row is added by insert(), as the camera, the media scanner or the app's
 * export do; its folder (bucket), file name (_display_name) and size come from the file when not
 * given. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[] {"images", "video", "downloads"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " title TEXT, mime_type TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
                    + " isprivate INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER,"
                    + " _display_name TEXT, _size INTEGER)");
        }
        return true;
    }

    /** "images", "video" or "downloads" from .../external/images/media[/id] or .../external/downloads[/id]. */
    private static String table(Uri uri) {
        String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
        if (kind.equals("images") || kind.equals("video") || kind.equals("downloads")) {
            return kind;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** The row id when the URI names one row, else -1. */
    private static long rowId(Uri uri) {
        int base = table(uri).equals("downloads") ? 2 : 3;
        return uri.getPathSegments().size() > base ? ContentUris.parseId(uri) : -1;
    }

    private static String where(Uri uri, String selection) {
        long id = rowId(uri);
        String byId = id < 0 ? null : "_id = " + id;
        boolean noSelection = selection == null || selection.isEmpty();
        if (byId == null) {
            return noSelection ? null : selection;
        }
        return noSelection ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null,
                sortOrder == null || sortOrder.isEmpty() ? null : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String data = row.getAsString(MediaStore.MediaColumns.DATA);
        if (data != null && !row.containsKey("bucket_id")) {
            File folder = new File(data).getParentFile();
            row.put("bucket_id", folder.getAbsolutePath().toLowerCase().hashCode());
            row.put("bucket_display_name", folder.getName());
        }
        if (data != null && !row.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(data).getName());
            row.put(MediaStore.MediaColumns.SIZE, new File(data).length());
        }
        if (!row.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        }
        long id = db.insert(table(uri), null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        String table = table(uri);
        return table.equals("images") ? "image/*" : table.equals("video") ? "video/*" : "application/octet-stream";
    }

    /** A row's file, opened for reading. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
