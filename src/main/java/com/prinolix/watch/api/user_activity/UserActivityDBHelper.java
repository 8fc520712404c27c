/*
 * Keeps activity reports in one SQLite table and hands them back as CDUserActivityData lists.
 * createEntry inserts one report. Every read goes through getEntriesForQuery, which turns a cursor
 * into objects: the date-range reads run one query each, and getAllEntriesSorted pages through the
 * table by timestamp and id. generateFakeActivity writes random watch and phone rows in 60 s steps
 * inside one transaction. It stops them before the earliest stored report, which it finds with
 * getFirstEntry.
 */
package com.prinolix.watch.api.user_activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.prinolix.watch.api.ICDServiceCallbacks_v2;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Random;

/**
 * Because this extends SQLiteOpenHelper, onCreate builds the table the first time a readable or
 * writable database is requested.
 */
public class UserActivityDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "UserActivityDBHelper";

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "com.prinolix.watch.api.UserActivityDBHelper";

    private static final String TABLE_REG_ENTRIES = "table_activity_entries";

    /**
     * KEY_ID is declared INTEGER PRIMARY KEY, so SQLite assigns it on insert; no insert here puts
     * a value for it.
     */
    private static final String KEY_ID = "key_id";
    private static final String KEY_TIMESTAMP = "key_timestamp";
    private static final String KEY_STEPS = "key_steps";
    private static final String KEY_SEC_REST = "key_sec_rest";
    private static final String KEY_SEC_MEDIUM_ACTIVITY = "key_sec_medium_activity";
    private static final String KEY_SEC_HIGH_ACTIVITY = "key_sec_high_activity";
    private static final String KEY_MEASUREMENT_SOURCE = "key_measurement_source";
    /**
     * The only TEXT column. Rows written by getRandomDataForTime store the four-letter string
     * "null" here, not SQL NULL.
     */
    private static final String KEY_WATCH_ADDRESS = "key_watch_address";
    private static final String KEY_EXTENDED_INFO = "key_extended_info";

    // Table creation query
    private static final String CREATE_TABLE_TODO = "CREATE TABLE " + TABLE_REG_ENTRIES + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_TIMESTAMP + " INTEGER,"
            + KEY_STEPS + " INTEGER,"
            + KEY_SEC_REST + " INTEGER,"
            + KEY_SEC_MEDIUM_ACTIVITY + " INTEGER,"
            + KEY_SEC_HIGH_ACTIVITY + " INTEGER,"
            + KEY_MEASUREMENT_SOURCE + " INTEGER,"
            + KEY_WATCH_ADDRESS + " TEXT,"
            + KEY_EXTENDED_INFO + " INTEGER"
            + ")";

    /**
     * Passing null as the cursor factory makes queries return the default cursor type.
     */
    public UserActivityDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_TODO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // TODO Implement DB upgrade
    }

    /**
     * The id field of the entry is not written, so each call adds a new row. The id from insert,
     * or -1 when the insert fails, is only logged and never returned.
     */
    public void createEntry(CDUserActivityData entry){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_TIMESTAMP, entry.getTimestamp());
        values.put(KEY_STEPS, entry.getSteps());
        values.put(KEY_SEC_REST, entry.getSecRest());
        values.put(KEY_SEC_MEDIUM_ACTIVITY, entry.getSecMediumActivity());
        values.put(KEY_SEC_HIGH_ACTIVITY, entry.getSecHighActivity());
        values.put(KEY_MEASUREMENT_SOURCE, entry.getMeasurementSource());
        values.put(KEY_WATCH_ADDRESS, entry.getWatchAddress());
        values.put(KEY_EXTENDED_INFO, entry.getExtendedInfo());

        long id = db.insert(TABLE_REG_ENTRIES, null, values);

        Log.d(TAG, String.format("Entry added, id: %d", id));
    }

    /**
     * The loop ends when a page has nothing new left after the drop step, and the result is
     * ordered by timestamp and then id. For example, if a page ends at timestamp 500 with id 42,
     * the next query starts again at 500. Its leading rows with timestamp 500 and id up to 42 are
     * removed before the rest is added.
     */
    public ArrayList<CDUserActivityData> getAllEntriesSorted(){
        ArrayList<CDUserActivityData> entries = new ArrayList<CDUserActivityData>();
        Log.d(TAG, "getAllEntriesSorted");
        boolean finished = false;
        // The first query reads from timestamp 0. lastID -1 marks that no page has been read yet,
        // so the drop step is skipped on the first pass.
        int lastTimestamp = 0;
        long lastID = -1;

        // Read in pages of 1000, skipping the entries of the previous page's last timestamp that
        // were already read
        while(!finished){
            String selectQuery = "SELECT * FROM " + TABLE_REG_ENTRIES + " WHERE " + KEY_TIMESTAMP
                    + " >= " + String.valueOf(lastTimestamp) + " ORDER BY " + KEY_TIMESTAMP + " ASC, " + KEY_ID + " ASC LIMIT 1000";
            ArrayList<CDUserActivityData> partEntries = getEntriesForQuery(selectQuery);
            // Leading rows of the last timestamp up to the last row already collected are dropped,
            // so no row is added twice.
            if(lastID != -1){
                ListIterator<CDUserActivityData> li = partEntries.listIterator();
                while(li.hasNext()) {
                    CDUserActivityData report = li.next();
                    // Removal stops at the first row that fails the test. This relies on the
                    // query's timestamp-then-id order, which puts all already-seen rows first.
                    if(report.getTimestamp() == lastTimestamp && report.getId() <= lastID)
                        li.remove();
                    else
                        break;
                }
            }

            if(partEntries.size() > 0){
                Log.d(TAG, String.format("partEntries size: %d", partEntries.size()));
                entries.addAll(partEntries);
                // The last row of the filtered page becomes the resume point for the next query.
                lastTimestamp =  partEntries.get(partEntries.size()-1).getTimestamp();
                lastID = partEntries.get(partEntries.size()-1).getId();
            } else {
                Log.d(TAG, "finished");
                finished = true;
            }
        }

        return entries;
    }

    /**
     * Reads in one query with no page limit, with startDate inclusive.
     */
    public ArrayList<CDUserActivityData> getAllEntriesFromStartDateSorted(int startDate){

        String selectQuery = "SELECT * FROM " + TABLE_REG_ENTRIES + " WHERE " + KEY_TIMESTAMP
                + " >= " + String.valueOf(startDate) + " ORDER BY " + KEY_TIMESTAMP + " ASC";

        return getEntriesForQuery(selectQuery);
    }

    /**
     * Both bounds are inclusive. If endDate is less than startDate, no row matches and the list is
     * empty.
     */
    public ArrayList<CDUserActivityData> getAllEntriesForPeriodSorted(int startDate, int endDate){

        String selectQuery = "SELECT * FROM " + TABLE_REG_ENTRIES + " WHERE " + KEY_TIMESTAMP
                + " >= " + String.valueOf(startDate) + " AND " + KEY_TIMESTAMP
                + " <= " + String.valueOf(endDate) + " ORDER BY " + KEY_TIMESTAMP + " ASC";

        return getEntriesForQuery(selectQuery);
    }

    /**
     * A delete with a null where clause removes every row but keeps the table.
     */
    public void clearAll(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_REG_ENTRIES, null, null);
    }

    /**
     * Passing endDate 0 means "now" in Unix seconds. When the table has rows, the end is pulled
     * back so generated rows stay before the earliest one.
     */
    public void generateFakeActivity(ICDServiceCallbacks_v2.OnGenerateFakeActivityDataResultCallback callback,
                                     int startDate, int endDate) {

        int startDateLocal = startDate;
        if(endDate == 0)
            endDate = (int) (System.currentTimeMillis() / 1000L);

        CDUserActivityData firstEntry = getFirstEntry();
        // For example, if the earliest entry has timestamp 5000 and
        // ActivityCalculations.getDurationForReport gives 60 for it, any endDate above 4940
        // becomes 4940.
        if (firstEntry != null && endDate > (firstEntry.getTimestamp() - ActivityCalculations.getDurationForReport(firstEntry)))
            endDate = firstEntry.getTimestamp() - ActivityCalculations.getDurationForReport(firstEntry);

        // When start is not below the end, nothing is written and the callback is never called.
        if (startDate < endDate) {

            // One step per 60 s. Example: start 1000, end 1180 gives 3 steps, 6 rows (watch and
            // phone), and progress 33, 66, 100.
            int numReportsToGenerate = (endDate - startDate) / 60;
            int numGeneratedReports = 0;
            int percentage = 0;

            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();

            while (startDateLocal < endDate) {

                // The current progress is passed as the rest percentage, so later rows get more
                // rest and fewer steps.
                ContentValues watchValues = getRandomDataForTime(startDateLocal, percentage, CDUserActivityData.MEASUREMENT_SOURCE_WATCH);
                db.insert(TABLE_REG_ENTRIES, null, watchValues);

                ContentValues phoneValues = getRandomDataForTime(startDateLocal, percentage, CDUserActivityData.MEASUREMENT_SOURCE_PHONE);
                db.insert(TABLE_REG_ENTRIES, null, phoneValues);

                startDateLocal += 60;
                numGeneratedReports++;

                // The callback fires only when the integer percentage rises, so each value is
                // reported once at most.
                if(callback != null && numReportsToGenerate > 0
                        && (numGeneratedReports * 100 / numReportsToGenerate) > percentage){
                    percentage = (numGeneratedReports * 100 / numReportsToGenerate);
                    callback.onGenerateFakeActivityDataProgress(percentage);
                }
            }

            // Marking the transaction successful before endTransaction is what commits all
            // inserted rows together.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Returns the row with the smallest timestamp, or null when the table is empty.
     */
    private CDUserActivityData getFirstEntry(){
        String selectQuery = "SELECT * FROM " + TABLE_REG_ENTRIES + " ORDER BY " + KEY_TIMESTAMP
                + " ASC LIMIT 1";
        ArrayList<CDUserActivityData> res = getEntriesForQuery(selectQuery);
        return (res != null && res.size() > 0) ? res.get(0) : null;
    }

    /**
     * Any exception is printed, and the rows collected so far are returned, so callers get a
     * partial or empty list, never null. The cursor is closed in finally; the database is left
     * open.
     */
    private ArrayList<CDUserActivityData> getEntriesForQuery(String selectQuery){

        ArrayList<CDUserActivityData> entries = new ArrayList<CDUserActivityData>();

        SQLiteDatabase db = null;
        Cursor c = null;

        try{
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);

            // moveToFirst is false for an empty result, and the empty list is returned. Column
            // indexes are looked up once and reused for every row.
            if (c.moveToFirst()) {
                int columnIndexId = c.getColumnIndex(KEY_ID);
                int columnIndexTimestamp = c.getColumnIndex(KEY_TIMESTAMP);
                int columnIndexSteps = c.getColumnIndex(KEY_STEPS);
                int columnIndexRest = c.getColumnIndex(KEY_SEC_REST);
                int columnIndexMedium = c.getColumnIndex(KEY_SEC_MEDIUM_ACTIVITY);
                int columnIndexHigh = c.getColumnIndex(KEY_SEC_HIGH_ACTIVITY);
                int columnIndexSource = c.getColumnIndex(KEY_MEASUREMENT_SOURCE);
                int columnIndexAddrss = c.getColumnIndex(KEY_WATCH_ADDRESS);
                int columnIndexInfo = c.getColumnIndex(KEY_EXTENDED_INFO);

                // The first row is built here and each later row in the moveToNext loop.
                entries.add(
                        new CDUserActivityData(
                                c.getLong(columnIndexId),
                                c.getInt(columnIndexTimestamp),
                                c.getInt(columnIndexSteps),
                                c.getInt(columnIndexRest),
                                c.getInt(columnIndexMedium),
                                c.getInt(columnIndexHigh),
                                c.getInt(columnIndexSource),
                                c.getString(columnIndexAddrss),
                                c.getInt(columnIndexInfo)
                        )
                );

                while (c.moveToNext()) {
                    entries.add(
                            new CDUserActivityData(
                                    c.getLong(columnIndexId),
                                    c.getInt(columnIndexTimestamp),
                                    c.getInt(columnIndexSteps),
                                    c.getInt(columnIndexRest),
                                    c.getInt(columnIndexMedium),
                                    c.getInt(columnIndexHigh),
                                    c.getInt(columnIndexSource),
                                    c.getString(columnIndexAddrss),
                                    c.getInt(columnIndexInfo)
                            )
                    );
                }
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return entries;
    }

    /**
     * The rest percentage is clamped to 10..90. Example at 50: steps 0..49, secRest 30..60,
     * secMedium 0..(60 - secRest), and secHigh is the remainder. The three seconds values always
     * add up to 60.
     */
    private ContentValues getRandomDataForTime(int time, int percentageAtRest, int source) {

        if(percentageAtRest < 10)
            percentageAtRest = 10;
        else if(percentageAtRest > 90)
            percentageAtRest = 90;

        Random r = new Random();

        // nextInt excludes its bound, so at the clamp of 10 steps ranges 0..89, and at 90 it
        // ranges 0..9.
        int steps = r.nextInt(100 - percentageAtRest);
        int secRest = randInt(percentageAtRest * 60 / 100, 60);
        int secMedium = randInt(0, 60-secRest);
        int secHigh = 60 - secRest -secMedium;

        ContentValues values = new ContentValues();
        values.put(KEY_TIMESTAMP, time);
        values.put(KEY_STEPS, steps);
        values.put(KEY_SEC_REST, secRest);
        values.put(KEY_SEC_MEDIUM_ACTIVITY, secMedium);
        values.put(KEY_SEC_HIGH_ACTIVITY, secHigh);
        values.put(KEY_MEASUREMENT_SOURCE, source);
        values.put(KEY_WATCH_ADDRESS, "null");
        values.put(KEY_EXTENDED_INFO, CDUserActivityData.EXTENDED_INFO_NA);

        return values;
    }

    /**
     * For example, min 30 and max 60 give nextInt(31) + 30, which is 30..60. When min equals max,
     * the result is min.
     */
    private static int randInt(int min, int max) {
        // Usually this can be a field rather than a method variable
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }

    /**
     * getReadableDatabase opens the database if it is not yet open, then the open handle is
     * closed.
     */
    public void closeDB(){
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }
}
