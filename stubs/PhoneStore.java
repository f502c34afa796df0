/*
 * Serves SMS and phone-lookup rows from in-memory SQLite, picking the table by URI path.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the phone's SMS store (authority "sms": content://sms, inbox and sent) and the
 * contacts' phone lookup (authority "com.android.contacts": phone_lookup/<number>), which
 * Robolectric lacks. SQLite in memory.
 */
public class PhoneStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER)");
        db.execSQL("CREATE TABLE phone_lookup (number TEXT, display_name TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.getPathSegments().contains("phone_lookup")) {
            return db.query("phone_lookup", projection, "number = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
        }
        return db.query("sms", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.getPathSegments().contains("phone_lookup")) {
            db.insert("phone_lookup", null, values);
            return uri;
        }
        if ("inbox".equals(uri.getLastPathSegment())) {
            values.put("type", 1);
        } else if ("sent".equals(uri.getLastPathSegment())) {
            values.put("type", 2);
        }
        return ContentUris.withAppendedId(uri, db.insert("sms", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and returns zero, unlike the platform SMS store, which updates matching
        // rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
