/*
 * Stores per-epoch activity samples (steps, distance, calories, user id) in SQLite, in a raw table
 * and a report table with the same columns. Both create methods go through addUATimeSeries with a
 * table name. Raw rows are read back over a half-open epoch range, either as a list or summed into
 * one UATimeSeries, and deleted by range, epoch, user or all at once. Report rows are read through
 * getAllUATimeSeriesReport, which merges rows less than a minute apart into runs. getInstance
 * shares one helper; onCreate builds both tables and onUpgrade adds the report table to databases
 * made at version 1.
 */
package com.prinolix.watch.uasdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UASdkDbHelper extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 2;

	// Database Name
	private static final String DATABASE_NAME = "com.prinolix.watch.UASdkDbHelper";

	// Table Names
	private static final String TABLE_ACTIVITY_TIME_SERIES = "TABLE_ACTIVITY_TIME_SERIES";
	private static final String TABLE_REPORT_ACTIVITY_TIME_SERIES = "TABLE_REPORT_ACTIVITY_TIME_SERIES";

	// ACTIVITY_TIME_SERIES Table - column names
	private static final String KEY_EPOCH = "epoch";
	/**
	 * The report table uses identical column names, which is why addUATimeSeries can write report
	 * rows with these KEY_ constants.
	 */
	private static final String KEY_STEPS = "steps";
	private static final String KEY_DISTANCE = "distance";
	private static final String KEY_CALORIE = "calorie";
	private static final String KEY_USER_ID = "user_id";

	// Report ACTIVITY_TIME_SERIES Table - column names
	private static final String KEY_REPORT_EPOCH = "epoch";
	private static final String KEY_REPORT_STEPS = "steps";
	private static final String KEY_REPORT_DISTANCE = "distance";
	private static final String KEY_REPORT_CALORIE = "calorie";
	private static final String KEY_REPORT_USER_ID = "user_id";

	private static final String TAG = UASdkDbHelper.class.getSimpleName();

	// Table Create Statements
	private static final String CREATE_TABLE_ACTIVITY_TIME_SERIES = "CREATE TABLE "
			+ TABLE_ACTIVITY_TIME_SERIES
			+ "("
			+ KEY_EPOCH
			+ " INTEGER PRIMARY KEY,"
			+ KEY_STEPS
			+ " INTEGER,"
			+ KEY_DISTANCE
			+ " REAL,"
			+ KEY_CALORIE
			+ " REAL,"
			+ KEY_USER_ID
			+ " TEXT"
			+ ")";

	/**
	 * Epoch is the INTEGER PRIMARY KEY in both tables, so each table holds at most one row per
	 * epoch. Inserting a second row with the same epoch fails, and insert then returns -1.
	 */
	private static final String CREATE_TABLE_REPORT_ACTIVITY_TIME_SERIES = "CREATE TABLE "
			+ TABLE_REPORT_ACTIVITY_TIME_SERIES
			+ "("
			+ KEY_REPORT_EPOCH
			+ " INTEGER PRIMARY KEY,"
			+ KEY_REPORT_STEPS
			+ " INTEGER,"
			+ KEY_REPORT_DISTANCE
			+ " REAL,"
			+ KEY_REPORT_CALORIE
			+ " REAL,"
			+ KEY_REPORT_USER_ID
			+ " TEXT"
			+ ")";

	// Singleton object
	private static UASdkDbHelper databaseHelper = null;
	private Context mContext;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public UASdkDbHelper(Context context) {
		// SQLiteOpenHelper opens or creates the database lazily, on the first getReadableDatabase
		// or getWritableDatabase call. That is when onCreate or onUpgrade runs.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	/**
	 * Get singleton object
	 */
	public static UASdkDbHelper getInstance(Context context) {
		// Only the context from the first call is kept; later calls get the same helper whatever
		// context they pass.
		if (databaseHelper == null) {
			synchronized (UASdkDbHelper.class) {
				if (databaseHelper == null)
					databaseHelper = new UASdkDbHelper(context);
			}
		}
		return databaseHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_ACTIVITY_TIME_SERIES);
		db.execSQL(CREATE_TABLE_REPORT_ACTIVITY_TIME_SERIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Creating the report table is the whole migration to version 2; existing raw rows are
		// left as they are.
		if (newVersion == 2)
			db.execSQL(CREATE_TABLE_REPORT_ACTIVITY_TIME_SERIES);
	}

	/**
	 * Returns the new row id, or -1 when the insert fails.
	 */
	public long createUATimeSeries(UATimeSeries obj) {
		Log.d(TAG, "createUATimeSeries(), " + obj.toString());
		return addUATimeSeries(obj, TABLE_ACTIVITY_TIME_SERIES);
	}

	public long createUATimeSeriesReport(UATimeSeries obj) {
		Log.d(TAG, "createUATimeSeriesReport(), " + obj.toString());
		return addUATimeSeries(obj, TABLE_REPORT_ACTIVITY_TIME_SERIES);
	}

	/**
	 * Reads every report row and merges runs of rows less than 60 seconds apart into the last row
	 * of the run, keeping only entries with positive steps. Only steps are summed; a merged entry
	 * keeps the epoch, distance, calories and user id of its last row.
	 */
	public List<UATimeSeries> getAllUATimeSeriesReport(long reportedTime) {
		Log.d(TAG, "getAllUATimeSeriesReport()");
		List<UATimeSeries> uaSeries = new ArrayList<UATimeSeries>();
		String selectQuery = "SELECT * FROM " + TABLE_REPORT_ACTIVITY_TIME_SERIES;
		Log.e(TAG, selectQuery);

		Cursor c = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			c = db.rawQuery(selectQuery, null);

			// looping through all rows and adding to list
			if (c.moveToFirst()) {
				UATimeSeries prevSeries = null;
				int prevSteps = 0;
				// A reportedTime of 0 takes the first row's epoch instead, so the first row always
				// opens a run. A nonzero value makes the first row be compared against that
				// earlier time.
				long prevTime = reportedTime;
				if (prevTime == 0) {
					prevTime = c.getLong(c.getColumnIndex(KEY_REPORT_EPOCH));
				}
				Log.d(TAG, "Time: " + prevTime);
				// Example with reportedTime 0 and rows at epochs 100, 130 and 200 holding 5, 3 and
				// 4 steps. Row 100 is 0 seconds after prevTime, so it opens the run with 5 steps.
				// Row 130 is 30 seconds later and becomes the run with 3+5=8 steps. Row 200 is 70
				// seconds later, so row 130 is added with 8 steps, then row 200 is added alone
				// with 4.
				do {
					Log.d(TAG, "ActivityReportTimeSeries Information available.");

					UATimeSeries item = new UATimeSeries(
							c.getLong(c.getColumnIndex(KEY_REPORT_EPOCH)),
							c.getInt(c.getColumnIndex(KEY_REPORT_STEPS)),
							c.getDouble(c.getColumnIndex(KEY_REPORT_DISTANCE)),
							c.getDouble(c.getColumnIndex(KEY_REPORT_CALORIE)),
							c.getString(c.getColumnIndex(KEY_REPORT_USER_ID)));

					// Entries less than 60 seconds after the previous one carry its steps along
					if (item.getEpoch() - prevTime < 60L) {
						item.setSteps(item.getSteps() + prevSteps);
						prevSeries = item;
					}
					else {
						if (prevSeries != null && prevSeries.getSteps() > 0) 
							uaSeries.add(prevSeries);
						prevSeries = null;
						if (item.getSteps() > 0)
							uaSeries.add(item);
					}
					// Each row is compared with the row just before it, not with the start of its
					// run, so one run can span far more than 60 seconds. An emitted row carries no
					// steps into the next run.
					prevTime = item.getEpoch();
					prevSteps = prevSeries != null ? prevSeries.getSteps() : 0;
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		for (UATimeSeries item : uaSeries) {
			Log.d(TAG, "uaSeries from select query : " + item.getSteps());
		}
		Log.d(TAG, "ActivityReportTimeSeries's size was "
				+ (uaSeries != null ? uaSeries.size() : 0));
		return uaSeries;
	}
	
	public void deleteAllActivityTimeSeriesReport() {
		deleteUAReports(TABLE_REPORT_ACTIVITY_TIME_SERIES);
	}

	/**
	 * Removes the report rows up to and including endEpoch.
	 */
	public void deleteActivityTimeSeriesReportsUpTo(long endEpoch) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The bound value arrives as text. The CAST gives the left side INTEGER affinity, so
		// SQLite converts that text and compares numbers rather than strings. This bound is
		// inclusive, unlike the half-open ranges used for the raw table.
		db.delete(TABLE_REPORT_ACTIVITY_TIME_SERIES, "CAST(" + KEY_REPORT_EPOCH + " AS INTEGER) <=?",
				new String[] { String.valueOf(endEpoch) });
	}

	/**
	 * Same effect as deleteAllActivityTimeSeriesReport: empties the report table.
	 */
	public void deleteActivityReportTimeSeries() {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "delete from " + TABLE_REPORT_ACTIVITY_TIME_SERIES;
		db.execSQL(sql);
	}

	/**
	 * Works on the raw table, not the report table, and deletes the row whose epoch equals
	 * startTime. Since epoch is the primary key, this removes at most one row.
	 */
	public void deleteActivityTimeSeriesReport(long startTime) {
		SQLiteDatabase db = this.getWritableDatabase();
		Log.d(TAG, "Deleting activity timeSeries: ");
		String sql = "delete from " + TABLE_ACTIVITY_TIME_SERIES + " WHERE CAST("
				+ KEY_EPOCH + " AS INTEGER) =" + startTime;
		db.execSQL(sql);
	}

	private void deleteUAReports(String tableName) {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "delete from " + tableName;
		db.execSQL(sql);
	}

	/**
	 * Both tables are written with the KEY_ column names. Distance and calories are passed as
	 * decimal strings; the REAL column affinity turns them back into numbers on insert, so the
	 * getDouble reads elsewhere see numeric values.
	 */
	private long addUATimeSeries(UATimeSeries obj, String tableName) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_EPOCH, obj.getEpoch());
		values.put(KEY_STEPS, obj.getSteps());
		values.put(KEY_DISTANCE, Double.toString(obj.getDistance()));
		values.put(KEY_CALORIE, Double.toString(obj.getCalorie()));
		values.put(KEY_USER_ID, obj.getUserId());

		// insert row
		long id = db.insert(tableName, null, values);
		Log.d(TAG, "Inserted id: " + id);
		return id;
	}

	/**
	 * Return list of activity Time Series info existing in database between
	 * given time interval
	 * 
	 * @param startEpoch
	 *            start time
	 * @param endEpoch
	 *            end time
	 */
	public ArrayList<UATimeSeries> getActivityTimeSeriesInfo(long startEpoch,
			long endEpoch) {
		Log.d(TAG, "getActivityTimeSeriesInfo()");

		ArrayList<UATimeSeries> uaTimeSeries = new ArrayList<UATimeSeries>();
		String selectQuery = "SELECT * FROM " + TABLE_ACTIVITY_TIME_SERIES
				+ " WHERE CAST(" + KEY_EPOCH + " AS INTEGER) >= " + startEpoch
				+ " AND CAST(" + KEY_EPOCH + " AS INTEGER) < " + endEpoch;
		Log.e(TAG, selectQuery);

		Cursor c = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			c = db.rawQuery(selectQuery, null);

			// looping through all rows and adding to list
			if (c.moveToFirst()) {
				do {
					Log.d(TAG, "ActivityTimeSeries Information available.");

					UATimeSeries item = new UATimeSeries(
							c.getLong(c.getColumnIndex(KEY_EPOCH)),
							c.getInt(c.getColumnIndex(KEY_STEPS)),
							c.getDouble(c.getColumnIndex(KEY_DISTANCE)),
							c.getDouble(c.getColumnIndex(KEY_CALORIE)),
							c.getString(c.getColumnIndex(KEY_USER_ID)));

					uaTimeSeries.add(item);
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		Log.d(TAG, "ActivityTimeSeries's size was "
				+ (uaTimeSeries != null ? uaTimeSeries.size() : 0));
		return uaTimeSeries;
	}

	/**
	 * Delete the record list from database by given time interval
	 * 
	 * @param startEpoch
	 *            start time
	 * @param endEpoch
	 *            end time
	 */
	public void deleteSeriesByTime(long startEpoch, long endEpoch) {
		int count = 0;
		Log.d(TAG, "deleteSeriesByTime");

		SQLiteDatabase db = this.getWritableDatabase();
		try {
			count = db.delete(
					TABLE_ACTIVITY_TIME_SERIES,
					"CAST("
							+ KEY_EPOCH
							+ " AS INTEGER) >=? AND CAST("
							+ KEY_EPOCH
							+ " AS INTEGER) <? ",
					new String[] { String.valueOf(startEpoch),
							String.valueOf(endEpoch) });
			Log.d(TAG, "Dleted rows=> " + count);

		} catch (Exception ex) {
			Log.e(TAG, "Error in deleting activity time series by time", ex);
		}
	}

	/**
	 * Only the raw table is affected; the report table keeps its rows for this user.
	 */
	public void deleteSeriesByUserId(String userId) {
		Log.d(TAG, "deleteSeriesByUserId");

		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.delete(TABLE_ACTIVITY_TIME_SERIES, KEY_USER_ID + " = ?",
					new String[] { userId });
		} catch (Exception ex) {
			Log.e(TAG, "Error in deleting activity time series by user id", ex);
		}
	}

	/**
	 * Clears only the raw table; report rows stay until one of the report delete methods runs.
	 */
	public void deleteAll() {
		Log.d(TAG, "deleteAll()");
		deleteUAReports(TABLE_ACTIVITY_TIME_SERIES);
	}
	
	/**
	 * Returns 0 when the query fails, since recordCount keeps its initial value.
	 */
	public int getRecordCount() {
		int recordCount = 0;
		String selectQuery = "SELECT COUNT(*) FROM " + TABLE_ACTIVITY_TIME_SERIES;
		Log.e(TAG, selectQuery);

		Cursor c = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			c = db.rawQuery(selectQuery, null);

			c.moveToFirst();
			recordCount = c.getInt(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		Log.d(TAG, String.format("activity time series count in DB: %d", recordCount));
		return recordCount;
	}


    /**
     * Sums steps, distance and calories over the same half-open range as getActivityTimeSeriesInfo
     * into one entry stamped with startEpoch; the user id comes from the last row read. For rows
     * with 10 and 5 steps, 0.5 and 0.25 distance and 20 and 10 calories, it returns 15 steps, 0.75
     * distance and 30 calories. An empty range gives zeros and a null user id.
     */
    public UATimeSeries combineDataOf(long startEpoch, long endEpoch) {
        Log.d(TAG, "combineDataOf()");
        String selectQuery = "SELECT * FROM " + TABLE_ACTIVITY_TIME_SERIES
                + " WHERE CAST(" + KEY_EPOCH + " AS INTEGER) >= " + startEpoch
                + " AND CAST(" + KEY_EPOCH + " AS INTEGER) < " + endEpoch;
        Log.e(TAG, selectQuery);

        Cursor c = null;
        int steps = 0;
        double distance = 0;
        double calories = 0;
        String userId = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);

            // looping through all rows and summing them up
            if (c.moveToFirst()) {
                do {
                    Log.d(TAG, "ActivityTimeSeries Information available.");
                    steps += c.getInt(c.getColumnIndex(KEY_STEPS));
                    distance += c.getDouble(c.getColumnIndex(KEY_DISTANCE));
                    calories += c.getDouble(c.getColumnIndex(KEY_CALORIE));
                    userId = c.getString(c.getColumnIndex(KEY_USER_ID));
                } while (c.moveToNext());
            } else {
                Log.d(TAG, "ActivityTimeSeries Information not available.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, "ActivityTimeSeries exception: " + ex);
        } finally {
            if (c != null)
                c.close();
        }
        // Built even after an exception, from whatever rows were summed before it.
        return new UATimeSeries(startEpoch, steps, distance, calories, userId);
    }
}
