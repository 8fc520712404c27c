/*
 * Keeps the registration work queue in one SQLite table through a single shared helper.
 * createEntry inserts a RegDBEntry as unprocessed. getNextEntry returns the unprocessed row with
 * the lowest priority number. updateProcessStatus sets the processed flag, and
 * updateAllProcessStatus resets it to 0 on every row. deleteEntry removes one row, and
 * deleteAllAssociatedEntries removes every row that links to a given id, directly or through a
 * chain. Schema version 3 added the associated-id and processed columns, and onUpgrade adds them
 * to older databases.
 */
package com.prinolix.watch.api.registration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class RegDBHelper extends SQLiteOpenHelper {
	private static final String TAG = "RegDBHelper";
	
	/**
	 * Shared instance; every caller works on the same open database.
	 */
	private static RegDBHelper regDBHelper = null;

	// Database Version
	private static final int DATABASE_VERSION = 3;
	// Database Name
	public static final String DATABASE_NAME = "com.prinolix.watch.api.RegDBHelper";
	
	// Table Names Start
	private static final String TABLE_REG_ENTRIES = "table_reg_entries";
	// Table Names End
	
	// Table Columns names
	private static final String KEY_ID = "key_id";
	private static final String KEY_TYPE = "key_type";
	private static final String KEY_PRIO = "key_prio";
	private static final String KEY_JSON = "key_json";
	private static final String KEY_JSON_EXT = "key_json_ext";
	private static final String KEY_DEVICE_ID = "key_device_id";	
	private static final String KEY_ASSOCIATED_ID = "key_associated_id";	
	/**
	 * 0 means not yet handed out by getNextEntry's query; callers set other values through
	 * updateProcessStatus.
	 */
	private static final String KEY_PROCESSED = "key_processed";	
	// Table Columns names End
	
	// Entry Types
	public static final int TYPE_REG_USER = 1;
	public static final int TYPE_REG_PHONE = 2;
	public static final int TYPE_PHONE_SAMPLES = 3;
	public static final int TYPE_REG_WATCH = 4;
	public static final int TYPE_WATCH_SAMPLES = 5;

	
	// Create table SQL query
	private static final String CREATE_TABLE_TODO = "CREATE TABLE "
			+ TABLE_REG_ENTRIES + "(" 
			+ KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_TYPE + " INTEGER," 
			+ KEY_PRIO + " INTEGER,"
			+ KEY_JSON + " TEXT," 		// column for a the JSON blob
			+ KEY_JSON_EXT + " TEXT," 	// for additional data
			+ KEY_DEVICE_ID + " TEXT," // save the device id when registering a watch 
			+ KEY_ASSOCIATED_ID + " INTEGER," // associated record ID
			+ KEY_PROCESSED + " INTEGER" // processed flag, 0 = not processed yet
			+ ")";
	
	private RegDBHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Built lazily on first call, keeping that first context; later calls ignore their argument.
	 */
	public static RegDBHelper getInstance(Context context){
		if (regDBHelper == null)
			regDBHelper = new RegDBHelper(context);
		return regDBHelper;
	}
	

	/**
	 * KEY_ID is an INTEGER PRIMARY KEY, so the returned insert row id is the entry's key_id;
	 * SQLiteDatabase.insert returns -1 when the insert fails.
	 */
	public long createEntry(RegDBEntry entry) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_TYPE, entry.getType());
		values.put(KEY_JSON, entry.getJson());
		values.put(KEY_DEVICE_ID, entry.getDeviceId());
		values.put(KEY_PRIO, entry.getPrio());
		values.put(KEY_ASSOCIATED_ID, entry.getAssociatedId());
		values.put(KEY_PROCESSED, 0);

		long result = db.insert(TABLE_REG_ENTRIES, null, values);
		Log.d(TAG, String.format("Entry added, id: %d", result));
		return result;
	}

	public void deleteEntry(long id){
		SQLiteDatabase db = this.getWritableDatabase();
		
		try{
			// Deleting an id with no row affects nothing and still logs the removal.
			db.delete(TABLE_REG_ENTRIES, KEY_ID + " = ?",
			        new String[] { String.valueOf(id) });
			Log.d(TAG, String.format("Entry removed, id: %d", id));
		}catch(Exception e){
			Log.e(TAG, "Error in deleting one entry", e);
		}
	}

	/**
	 * Depth first, children before parents, and the row with associatedId itself is kept. Example:
	 * row 7 links to 5 and row 9 links to 7; a call with 5 deletes 9, then 7, and leaves 5. New
	 * entries default to associated id 0, so a call with 0 matches all of them.
	 */
	public void deleteAllAssociatedEntries(long associatedId){
		ArrayList<RegDBEntry> entries = getAllEntriesWithAssociatedId(associatedId);
		for(RegDBEntry entry : entries){
			deleteAllAssociatedEntries(entry.getId());
			deleteEntry(entry.getId());
		}
	}
	
	private ArrayList<RegDBEntry> getAllEntriesWithAssociatedId(long associatedId){
		ArrayList<RegDBEntry> entries = new ArrayList<RegDBEntry>();

		// The id is a long formatted by String.valueOf, so it can only add digits and a sign to
		// the SQL.
		String selectQuery = "SELECT * FROM " + TABLE_REG_ENTRIES + " WHERE "
				+ KEY_ASSOCIATED_ID + " = " + String.valueOf(associatedId);

		Cursor c = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			c = db.rawQuery(selectQuery, null);

			// looping through all rows and adding them to array list
			if (c.moveToFirst()) {
				do {
					RegDBEntry entry = new RegDBEntry(
						c.getLong(c.getColumnIndex(KEY_ID)),
						c.getInt(c.getColumnIndex(KEY_TYPE)),
						c.getString(c.getColumnIndex(KEY_JSON)), 
						c.getString(c.getColumnIndex(KEY_DEVICE_ID)),
						c.getInt(c.getColumnIndex(KEY_PRIO)),
						c.getLong(c.getColumnIndex(KEY_ASSOCIATED_ID)));

					// adding to list
					entries.add(entry);
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return entries;
	}


	public RegDBEntry getNextEntry() {
		RegDBEntry entry = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// Lower prio numbers come first: with unprocessed rows of prio 3 and 1, the prio 1 row is
		// returned. Among equal priorities, SQL leaves the order unspecified.
		String selectQuery = "SELECT * FROM " + TABLE_REG_ENTRIES + " WHERE "
				+ KEY_PROCESSED + " = 0 ORDER BY " + KEY_PRIO + " ASC" + " LIMIT 1";
		Log.d(TAG, selectQuery);
		Cursor c = null;
		try {
			c = db.rawQuery(selectQuery, null);

			// Null when no unprocessed row exists or the query throws.
			if (c != null && c.moveToFirst()) {
				entry = new RegDBEntry(
						c.getLong(c.getColumnIndex(KEY_ID)),
						c.getInt(c.getColumnIndex(KEY_TYPE)),
						c.getString(c.getColumnIndex(KEY_JSON)), 
						c.getString(c.getColumnIndex(KEY_DEVICE_ID)),
						c.getInt(c.getColumnIndex(KEY_PRIO)),
						c.getLong(c.getColumnIndex(KEY_ASSOCIATED_ID)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		if (entry == null)
			Log.d(TAG, "Next entry returned: null");
		else
			Log.d(TAG, String.format("Next entry returned,  id: %d", entry.getId()));
		return entry;
	}
	
	/**
	 * Sets processed to 0 on every row, one update per row, so each becomes eligible for
	 * getNextEntry again.
	 */
	public void updateAllProcessStatus() {
		Log.d(TAG, "updateAllProcessStatus()");
		ArrayList<RegDBEntry> entries = getAllEntries();
		for (RegDBEntry entry : entries) {
			updateProcessStatus(entry.getId(), 0);
		}
	}

	private ArrayList<RegDBEntry> getAllEntries() {
		ArrayList<RegDBEntry> entries = new ArrayList<RegDBEntry>();
		// KEY_JSON_EXT is not read back; entries carry only the six fields RegDBEntry holds.
		String selectQuery = "SELECT * FROM " + TABLE_REG_ENTRIES;

		Cursor c = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			c = db.rawQuery(selectQuery, null);

			// looping through all rows and adding to array list
			if (c.moveToFirst()) {
				do {
					RegDBEntry entry = new RegDBEntry(
						c.getLong(c.getColumnIndex(KEY_ID)),
						c.getInt(c.getColumnIndex(KEY_TYPE)),
						c.getString(c.getColumnIndex(KEY_JSON)), 
						c.getString(c.getColumnIndex(KEY_DEVICE_ID)),
						c.getInt(c.getColumnIndex(KEY_PRIO)),
						c.getLong(c.getColumnIndex(KEY_ASSOCIATED_ID)));

					// adding to list
					entries.add(entry);
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return entries;
	}
	
	/**
	 * Returns the number of rows changed: 1 for an existing id, 0 for an unknown one.
	 */
	public int updateProcessStatus(long keyId, int processStatus) {
		Log.d(TAG, "updating process status of request : " + keyId);
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_PROCESSED, processStatus);

		// updating row
		return db.update(TABLE_REG_ENTRIES, values, KEY_ID + " = " + keyId,
				null);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// create new tables
		db.execSQL(CREATE_TABLE_TODO);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// From version 1 this adds the associated-id column, and the next block adds processed, so
		// 1 to 3 gets both. From 2 to 3 only the processed column is added.
		if ((oldVersion == 1)
				&& (newVersion == 2 || newVersion == DATABASE_VERSION)) {
			String alterCommand = "ALTER TABLE " + TABLE_REG_ENTRIES + " ADD COLUMN " + KEY_ASSOCIATED_ID + " INTEGER";
			db.execSQL(alterCommand);
		}
		
		if (newVersion == DATABASE_VERSION) {
			// DEFAULT 0 makes every row already in the table count as unprocessed after the
			// upgrade.
			String alterCommand = "ALTER TABLE " + TABLE_REG_ENTRIES + " ADD COLUMN " + KEY_PROCESSED + " INTEGER DEFAULT 0";
			db.execSQL(alterCommand);
		}
	}
	
	// closing database
	public void closeDB() {
		// SQLiteOpenHelper reopens the database on the next getReadableDatabase or
		// getWritableDatabase call after this close.
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null && db.isOpen())
			db.close();
	}
}
