/*
 * query matches the uri's last path segment exactly against the numbers put in, giving one row or
 * none; columns other than the display name hold their 1-based position.
 */
package com.prinolix.watch.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's contacts provider: answers phone lookups
 * (ContactsContract.PhoneLookup) from the numbers and names put in it. Set it up with
 * Robolectric.setupContentProvider(StandInContacts.class, ContactsContract.AUTHORITY).
 */
public class StandInContacts extends ContentProvider {
    private final Map<String, String> names = new HashMap<String, String>();

    public StandInContacts put(String number, String name) {
        names.put(number, name);
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String name = names.get(uri.getLastPathSegment());
        if (name != null) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = projection[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? name : (Object) (i + 1);
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
