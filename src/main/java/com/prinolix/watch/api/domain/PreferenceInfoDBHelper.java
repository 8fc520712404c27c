/*
 * Keeps three user preferences in one SQLite row whose key_id is 1: the last connected device,
 * plus an activity-enabled flag and a note-shown flag stored as 0 or 1. Getters read that row, and
 * when it is missing they insert the default row and return the defaults. Setters go through
 * updateRow, which also creates the row before updating it. Flags read back as true for any
 * nonzero value.
 */
package com.prinolix.watch.api.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PreferenceInfoDBHelper extends SQLiteOpenHelper {
	private static final String TABLE_USER_PREFERENCE_INFO = "user_preference_info";

	private static final String KEY_ID = "key_id";
	private static final String KEY_LAST_CONNECTED_DEVICE = "last_connected_device";
	private static final String KEY_ENABLE_ACTIVITY = "enable_activity";
	private static final String KEY_ACTIVITY_NOTE_SHOWN = "activity_note_shown";
	
	/**
	 * Set lazily by getInstance; once it is set, later calls return it and ignore the context they
	 * pass.
	 */
	private static PreferenceInfoDBHelper databaseHelper = null;
	private static final String DATABASE_NAME = "userPreferenceInformation";
	private static final int DATABASE_VERSION = 3;

	private static final String TABLE_USER_INFO_CREATE = "CREATE TABLE "
			+ TABLE_USER_PREFERENCE_INFO + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_LAST_CONNECTED_DEVICE + " TEXT,"
			+ KEY_ENABLE_ACTIVITY + " INTEGER ,"
			+ KEY_ACTIVITY_NOTE_SHOWN + " INTEGER )";

	/**
	 * Defaults written into row 1 by insertDefauleValue: no device and both flags off.
	 */
	private static final int defaultActivityStatus = 0;
	private static final String defaultLastConnectedDevice = null;

	private static final int defaultDisconnectTimeShown = 0;
	private static final String TAG = PreferenceInfoDBHelper.class.getSimpleName();
	
	public PreferenceInfoDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static PreferenceInfoDBHelper getInstance(Context context) {
		if (databaseHelper == null)
			databaseHelper = new PreferenceInfoDBHelper(context);
		return databaseHelper;
	}

	public void onCreate(SQLiteDatabase db) {
        Log.d(TAG,"create database "+TABLE_USER_PREFERENCE_INFO);
        db.execSQL(TABLE_USER_INFO_CREATE);
	}

	// Upgrading database
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("ALTER TABLE " + TABLE_USER_PREFERENCE_INFO + " ADD "
				+ KEY_ACTIVITY_NOTE_SHOWN + " INTEGER");
	}

	public void closeDB() {
		// getReadableDatabase opens the database if needed before it is closed; a later getter or
		// setter opens it again.
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null && db.isOpen())
			db.close();
	}
	
	public void insertDefauleValue() {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ID, 1);
		values.put(KEY_LAST_CONNECTED_DEVICE, defaultLastConnectedDevice);
		values.put(KEY_ENABLE_ACTIVITY, defaultActivityStatus);
		values.put(KEY_ACTIVITY_NOTE_SHOWN, defaultDisconnectTimeShown);
			// Because KEY_ID is fixed at 1, SQLiteDatabase.insert returns -1 rather than throwing
			// when the row already exists, so a repeat call changes nothing.
			db.insert(TABLE_USER_PREFERENCE_INFO, null, values);
	}
	
	public String getLastConnectedDevice(){
		String selectQuery = "SELECT  * FROM " + TABLE_USER_PREFERENCE_INFO +" WHERE "
				+ KEY_ID + " = " + 1  ;
		Cursor c = null;
		String lastConnectedDevice = defaultLastConnectedDevice ;
		try{
			c = this.getReadableDatabase().rawQuery(selectQuery, null);
			// An empty result means row 1 was never created: the default row is inserted and null
			// is returned, and the finally block still closes the cursor.
			if(c.getCount() == 0){
				insertDefauleValue();
				return lastConnectedDevice ;
			}
			c.moveToFirst();
			lastConnectedDevice = c.getString(c.getColumnIndex(KEY_LAST_CONNECTED_DEVICE));
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(c != null)
				c.close();
		}
		return lastConnectedDevice ;
	}
	
	public boolean getActivityStatus(){
		String selectQuery = "SELECT  * FROM " + TABLE_USER_PREFERENCE_INFO + " WHERE "
				+ KEY_ID + " = " + 1  ;
		Cursor c = null;
		int activityEnabled = 0 ;
		try{
			c = this.getReadableDatabase().rawQuery(selectQuery, null);
			if(c.getCount() == 0){
				insertDefauleValue();
				return integerToBooleanActivityStatus(defaultActivityStatus) ;
			}
			c.moveToFirst();
			activityEnabled = c.getInt(c.getColumnIndex(KEY_ENABLE_ACTIVITY));
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(c != null)
				c.close();
		}
		// Example: a stored 1 or 2 gives true and 0 gives false; an exception before the read
		// leaves the initial 0, giving false.
		return integerToBooleanActivityStatus(activityEnabled) ;
	}
	
	public boolean getDisconnectTimeShown(){
		String selectQuery = "SELECT  * FROM " + TABLE_USER_PREFERENCE_INFO + " WHERE "
				+ KEY_ID + " = " + 1  ;
		Cursor c = null;
		int disconnectTimeShown = 0 ;
		try{
			c = this.getReadableDatabase().rawQuery(selectQuery, null);
			if(c.getCount() == 0){
				insertDefauleValue();
				return integerToBooleanActivityStatus(defaultDisconnectTimeShown) ;
			}
			c.moveToFirst();
			disconnectTimeShown = c.getInt(c.getColumnIndex(KEY_ACTIVITY_NOTE_SHOWN));
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(c != null)
				c.close();
		}
		return integerToBooleanActivityStatus(disconnectTimeShown) ;
	}
	
	public void setLastConnectedDevice(String lastConnectedDevice){
		ContentValues values = new ContentValues();
		SQLiteDatabase db = this.getWritableDatabase();
		values.put(KEY_LAST_CONNECTED_DEVICE, lastConnectedDevice);
		// Failures here are printed and swallowed, while the two boolean setters below let
		// exceptions from updateRow reach the caller.
		try {
				updateRow(db, values);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void setActivityStatus(boolean activityStatus){
		ContentValues values = new ContentValues();
		SQLiteDatabase db = this.getWritableDatabase();
		if(activityStatus)
			values.put(KEY_ENABLE_ACTIVITY, 1);
		else
			values.put(KEY_ENABLE_ACTIVITY, 0);
				updateRow(db, values);
		

	}
	
	public void setDisconnectTimeShown(boolean disconnectTimeShown){
		ContentValues values = new ContentValues();
		SQLiteDatabase db = this.getWritableDatabase();
		if(disconnectTimeShown)
			values.put(KEY_ACTIVITY_NOTE_SHOWN, 1);
		else
			values.put(KEY_ACTIVITY_NOTE_SHOWN, 0);
		updateRow(db, values);
	}

	// A setter on a fresh database first creates row 1 with the defaults, as the getters do.
	private void updateRow(SQLiteDatabase db, ContentValues values) {
		// update returns the number of changed rows, so 0 means row 1 does not exist. On a fresh
		// database, the first update gives 0, the default row is inserted, and the second update
		// then changes 1 row.
		if (db.update(TABLE_USER_PREFERENCE_INFO, values, KEY_ID + " = ?",
				new String[] { String.valueOf(1) }) == 0) {
			insertDefauleValue();
			db.update(TABLE_USER_PREFERENCE_INFO, values, KEY_ID + " = ?",
					new String[] { String.valueOf(1) });
		}
	}
	
	/**
	 * Maps any nonzero value to true, and is used for both stored flags.
	 */
	private boolean integerToBooleanActivityStatus(int activityStatus){
		if(activityStatus == 0)
			return false ;
		return true ;
	}
	
}
