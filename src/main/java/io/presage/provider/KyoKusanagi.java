/*
 * Thin wrapper around one ContentResolver: each method forwards its arguments unchanged and
 * returns the resolver's result, so the cursor, the row count or any exception comes straight from
 * whichever provider the uri names.
 */
package io.presage.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Hands query, update and delete on to a ContentResolver. A null cursor is what callers retry on.
 */
public class KyoKusanagi {

    /**
     * Fixed at construction, so every call uses this one resolver.
     */
    private final ContentResolver contentResolver;

    public KyoKusanagi(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        return contentResolver.update(uri, values, where, selectionArgs);
    }

    public int delete(Uri uri, String where, String[] selectionArgs) {
        return contentResolver.delete(uri, where, selectionArgs);
    }
}
