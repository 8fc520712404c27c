/*
 * Stores peripherals in a single SQLite table keyed by address, one row per device holding its
 * name, bond-state id and a 0/1 flag. PeripheralAccess reads every row once through getAllEntries.
 * It then calls createEntry and deleteEntry from background tasks to mirror its list, so an update
 * is a delete followed by an insert. Rows become Peripheral objects again through the int
 * constructor, which maps the stored id back to a BondState. onUpgrade carries older schemas
 * forward to version 4.
 */
package com.prinolix.watch.api.peripheral;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class PeripheralDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "PeripheralDBHelper";

    // Database Info
    private static final String DATABASE_NAME = "com.prinolix.watch.api.PeripheralDBHelper";

    // Database Version
    private static final int DATABASE_VERSION = 4;

    // Table Names
    private static final String TABLE_PERIPHERAL_ENTRIES = "table_peripheral_entries";

    // Column Names
    private static final String KEY_ADDRESS = "key_address";
    private static final String KEY_NAME = "key_name";
    private static final String KEY_BOND_STATE = "key_bond_state";
    private static final String KEY_NORDIC = "key_nordic_device";

    /**
     * Same column layout as the table rebuilt in onUpgrade; changing it needs a matching upgrade
     * step and a higher DATABASE_VERSION.
     */
    private static final String CREATE_TABLE_TODO = "CREATE TABLE " + TABLE_PERIPHERAL_ENTRIES +
            "(" +
            KEY_ADDRESS + " TEXT PRIMARY KEY," +
            KEY_NAME + " TEXT," +
            KEY_BOND_STATE + " INTEGER," +
            KEY_NORDIC + " INTEGER" +
            ")";

    private static PeripheralDBHelper peripheralDBHelper = null;
    private Context mContext;

    private PeripheralDBHelper(Context context) {
        // The null cursor factory selects the default cursor; a device holding a file with a lower
        // version gets onUpgrade on first open.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Keeps the first context passed; later ones are ignored.
     */
    public static PeripheralDBHelper getInstance(Context context) {
        if (peripheralDBHelper == null) {
            synchronized (PeripheralDBHelper.class) {
                if (peripheralDBHelper == null) {
                    peripheralDBHelper = new PeripheralDBHelper(context);
                }
            }
        }

        return peripheralDBHelper;
    }

    //insert
    public void createEntry(Peripheral entry) {
        // Create and/or open the database for writing
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ADDRESS, entry.getAddress());
        values.put(KEY_NAME, entry.getName());
        // Stores the BondState's dbId (1, 2 or 3), not its ordinal, so the int constructor of
        // Peripheral can map it back.
        values.put(KEY_BOND_STATE, entry.getBondState().getDbId());
        values.put(KEY_NORDIC, getMBDeviceStateInt(entry.isNordic()));

        // insert returns -1 instead of throwing when the address already exists, leaving the old
        // row in place; callers delete first to replace one.
        db.insert(TABLE_PERIPHERAL_ENTRIES, null, values);
        Log.d(TAG, String.format("Entry added, address: %s", entry.getAddress()));
    }

    private int getMBDeviceStateInt(boolean isMB) {
        return isMB ? 1 : 0;
    }

    /**
     * Any stored value other than 1 reads as false.
     */
    private boolean getMBDeviceStateBoolean(int isMb) {
        return isMb == 1;
    }

    public Peripheral getEntryForAddress(String address) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_PERIPHERAL_ENTRIES + " WHERE " +
                KEY_ADDRESS + " = ?";
        Peripheral entry = null;
        Cursor c = null;
        try {
            // The address is bound as an argument rather than joined into the SQL text.
            c = db.rawQuery(selectQuery, new String[]{address});
            // Returns null when no row matches or the query throws; the exception is printed, not
            // rethrown.
            if (c != null && c.moveToFirst()) {
                entry = new Peripheral(mContext, c.getString(c.getColumnIndex(KEY_ADDRESS)), c.getString(c.getColumnIndex(KEY_NAME)),
                        c.getInt(c.getColumnIndex(KEY_BOND_STATE)));
                entry.setIsNordic(getMBDeviceStateBoolean(c.getInt(c.getColumnIndex(KEY_NORDIC))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return entry;
    }

    public ArrayList<Peripheral> getAllEntries() {
        ArrayList<Peripheral> peripheralEntries = new ArrayList<Peripheral>();
        String selectQuery = "SELECT * FROM " + TABLE_PERIPHERAL_ENTRIES;

        Log.e(TAG, selectQuery);

        Cursor c = null;
        try {
            // query to get all the peripheral entries
            c = getReadableDatabase().rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    // A stored bond-state id that matches no BondState leaves the entry's state
                    // null.
                    Peripheral entry = new Peripheral(mContext, c.getString(c.getColumnIndex(KEY_ADDRESS)), c.getString(c.getColumnIndex(KEY_NAME)),
                            c.getInt(c.getColumnIndex(KEY_BOND_STATE)));
                    entry.setIsNordic(getMBDeviceStateBoolean(c.getInt(c.getColumnIndex(KEY_NORDIC))));

                    peripheralEntries.add(entry);
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            // On failure the rows read so far are still returned, so the result is never null but
            // may be partial.
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        int cnt = 0;
        if (peripheralEntries != null) {
            cnt = peripheralEntries.size();
        }
        Log.d(TAG, "size was " + cnt);

        return peripheralEntries;
    }


    //remove
    public void deleteEntry(Peripheral entry) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Deletes by primary key, so at most one row goes; an address with no row deletes
            // nothing and does not throw.
            db.delete(TABLE_PERIPHERAL_ENTRIES, KEY_ADDRESS + " = ?",
                    new String[]{entry.getAddress()});
            Log.d(TAG, String.format("Entry removed, address: %s", entry.getAddress()));
        } catch (Exception e) {
            Log.e(TAG, "Error in deleting one entry", e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets the version 4 layout here directly, and onUpgrade is not called.
        db.execSQL(CREATE_TABLE_TODO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rebuilds the table through a temporary copy: rename the old table, create the new
        // layout, copy the three shared columns, drop the copy. The flag column stays NULL in
        // copied rows.
        if (oldVersion == 2 && newVersion == 3) {
            String temp_table_name = "temp_table";
            String sql = "ALTER TABLE " + TABLE_PERIPHERAL_ENTRIES + " RENAME TO " + temp_table_name;
            db.execSQL(sql);

            sql = "CREATE TABLE " + TABLE_PERIPHERAL_ENTRIES +
                    "(" +
                    KEY_ADDRESS + " TEXT PRIMARY KEY," +
                    KEY_NAME + " TEXT," +
                    KEY_BOND_STATE + " INTEGER," +
                    KEY_NORDIC + " INTEGER" +
                    ")";
            db.execSQL(sql);

            sql = "INSERT INTO " + TABLE_PERIPHERAL_ENTRIES + "(" + KEY_ADDRESS + ", " + KEY_NAME + ", " + KEY_BOND_STATE +
                    ") SELECT " + KEY_ADDRESS + ", " + KEY_NAME + ", " + KEY_BOND_STATE + " FROM " + temp_table_name;
            db.execSQL(sql);

            sql = "DROP TABLE " + temp_table_name;
            db.execSQL(sql);
        }
        // Runs for any upgrade that ends at version 4; a version 3 table already has the column.
        if (newVersion == 4) {
            // Example: an upgrade from 2 to 4 skips the first block because newVersion is 4, not
            // 3, so the column is added here. An upgrade from 3 to 4 skips this ALTER.
            if (oldVersion < 3) {
                String sql = "ALTER TABLE " + TABLE_PERIPHERAL_ENTRIES + " ADD COLUMN " + KEY_NORDIC + " INTEGER";
                db.execSQL(sql);
            }

            ContentValues mBValue = new ContentValues();
            mBValue.put(KEY_NORDIC, getMBDeviceStateInt(false));

            // A null where clause updates every row, setting the flag to 0 for all stored
            // peripherals, including rows left NULL by the rebuild.
            db.update(TABLE_PERIPHERAL_ENTRIES, mBValue, null, null);
        }
    }

    public void closeDB() {
        // getReadableDatabase opens the database if it is closed, so this call may open it only to
        // close it; a later getWritableDatabase opens it again.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }
}
