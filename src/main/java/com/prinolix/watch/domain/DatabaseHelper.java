/*
 * Stores SBNWrapper values in one SQLite table through a shared SQLiteOpenHelper. createSbn
 * inserts a row, both update methods pass a WHERE clause to markSeen to set seen to 1, and both
 * readers use getSbns. getSbns orders rows by the autoincrement id and rebuilds each wrapper from
 * the columns.
 */
package com.prinolix.watch.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The wrapped notifications, one row each in arrival order, with the fields that SBNWrapper's
 * restore constructor takes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this would run onUpgrade, which does nothing, so a schema change needs code there as
	 * well.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "com.prinolix.watch.DatabaseHelper";
	private static final String TABLE_SBN = "TABLE_SBN";

	private static final String KEY_ID = "id";
	private static final String KEY_SBN_ID = "sbn_id";
	private static final String KEY_POST_TIME = "post_time";
	private static final String KEY_PACKAGE_NAME = "package_name";
	private static final String KEY_ICON = "icon";
	private static final String KEY_TAG = "tag";
	private static final String KEY_TICKER = "ticker";
	private static final String KEY_SEEN = "seen";
	private static final String KEY_CATEGORY = "category";
	private static final String KEY_CW_TICKER = "cw_ticker";

	/**
	 * Seen is stored as an INTEGER 0 or 1. No column is unique, so the same notification inserted
	 * twice gives two rows.
	 */
	private static final String CREATE_TABLE_SBN = "CREATE TABLE " + TABLE_SBN + "("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_SBN_ID + " INTEGER,"
			+ KEY_POST_TIME + " INTEGER,"
			+ KEY_PACKAGE_NAME + " TEXT,"
			+ KEY_ICON + " INTEGER,"
			+ KEY_TAG + " TEXT,"
			+ KEY_TICKER + " TEXT,"
			+ KEY_SEEN + " INTEGER,"
			+ KEY_CATEGORY + " INTEGER,"
			+ KEY_CW_TICKER + " TEXT"
			+ ")";

	// Singleton object
	private static DatabaseHelper databaseHelper = null;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Double-checked under the class lock, so one helper is created. The context of the first call
	 * is the one kept.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if (databaseHelper == null) {
			synchronized (DatabaseHelper.class) {
				if (databaseHelper == null)
					databaseHelper = new DatabaseHelper(context);
			}
		}
		return databaseHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet.
		db.execSQL(CREATE_TABLE_SBN);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only one so far.
	}

	/**
	 * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
	 */
	public long createSbn(SBNWrapper sbn) {
		ContentValues values = new ContentValues();
		values.put(KEY_SBN_ID, sbn.getSbnID());
		values.put(KEY_POST_TIME, sbn.getPostTime());
		values.put(KEY_PACKAGE_NAME, sbn.getPackageName());
		values.put(KEY_ICON, sbn.getIcon());
		values.put(KEY_TAG, sbn.getTag());
		values.put(KEY_TICKER, sbn.getTicker());
		values.put(KEY_SEEN, sbn.isSeen() ? 1 : 0);
		values.put(KEY_CATEGORY, sbn.getCategory());
		values.put(KEY_CW_TICKER, sbn.getCwTicker());
		return getWritableDatabase().insert(TABLE_SBN, null, values);
	}

	/** Marks seen the row of this notification: its package, id and post time. */
	public void updateSbnAsSeen(SBNWrapper sbn) {
		// Post time separates reposts. For package "p" and id 7, post time 1000 marks only that
		// row, while updateSbnAsSeenForPackageAndID("p", 7) also marks a row posted at 2000.
		markSeen(KEY_PACKAGE_NAME + " = ? AND " + KEY_SBN_ID + " = ? AND " + KEY_POST_TIME + " = ?",
				new String[] { sbn.getPackageName(), String.valueOf(sbn.getSbnID()), String.valueOf(sbn.getPostTime()) });
	}

	/** Marks seen every row with this package and id. */
	public void updateSbnAsSeenForPackageAndID(String packageName, int sbnId) {
		markSeen(KEY_PACKAGE_NAME + " = ? AND " + KEY_SBN_ID + " = ?",
				new String[] { packageName, String.valueOf(sbnId) });
	}

	/**
	 * Arguments are bound as text, and the INTEGER affinity of the id and time columns converts
	 * "7" to 7 before comparing.
	 */
	private void markSeen(String where, String[] args) {
		ContentValues values = new ContentValues();
		values.put(KEY_SEEN, 1);
		getWritableDatabase().update(TABLE_SBN, values, where, args);
	}

	public ArrayList<SBNWrapper> getAllSbns() {
		return getSbns(null, null);
	}

	public ArrayList<SBNWrapper> getAllSbnsBySeen(boolean seen) {
		return getSbns(KEY_SEEN + " = ?", new String[] { seen ? "1" : "0" });
	}

	private ArrayList<SBNWrapper> getSbns(String where, String[] args) {
		ArrayList<SBNWrapper> sbns = new ArrayList<SBNWrapper>();
		// Null columns means all columns; rows are sorted by id ascending, which is insertion
		// order.
		Cursor c = getReadableDatabase().query(TABLE_SBN, null, where, args, null, null, KEY_ID);
		try {
			while (c.moveToNext()) {
				// Columns are looked up by name, so their order in the table does not matter. The
				// argument order here must match the SBNWrapper constructor.
				sbns.add(new SBNWrapper(
						c.getInt(c.getColumnIndex(KEY_SBN_ID)),
						c.getLong(c.getColumnIndex(KEY_POST_TIME)),
						c.getString(c.getColumnIndex(KEY_PACKAGE_NAME)),
						c.getInt(c.getColumnIndex(KEY_ICON)),
						c.getString(c.getColumnIndex(KEY_TAG)),
						c.getString(c.getColumnIndex(KEY_TICKER)),
						c.getInt(c.getColumnIndex(KEY_SEEN)) == 1,
						c.getInt(c.getColumnIndex(KEY_CATEGORY)),
						c.getString(c.getColumnIndex(KEY_CW_TICKER))));
			}
		} finally {
			// In finally, so the cursor is closed even if building a wrapper throws.
			c.close();
		}
		return sbns;
	}

	public void deleteAll() {
		// Removes every row. AUTOINCREMENT keeps counting, so ids are not reused after this.
		getWritableDatabase().delete(TABLE_SBN, null, null);
	}
}
