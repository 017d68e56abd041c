package com.garsaza.SecondPhoneText;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * A device content provider for tests (the phone's contacts or call log): one in-memory table
 * whose columns, and their types, are those of the first row put in.
 */
public class TableProvider extends ContentProvider {

    private final SQLiteDatabase db = SQLiteDatabase.create(null);
    private boolean created = false;

    public static TableProvider register(String authority) {
        return Robolectric.setupContentProvider(TableProvider.class, authority);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!created) {
            StringBuilder cols = new StringBuilder("_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (String key : values.keySet()) {
                if (key.equals("_id")) continue;
                Object v = values.get(key);
                cols.append(", ").append(key).append(v instanceof Number ? " INTEGER" : " TEXT");
            }
            db.execSQL("CREATE TABLE t (" + cols + ")");
            created = true;
        }
        return Uri.withAppendedPath(uri, Long.toString(db.insert("t", null, values)));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (!created) return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        return db.query("t", projection, selection, args, null, null, sort);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("t", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("t", values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
