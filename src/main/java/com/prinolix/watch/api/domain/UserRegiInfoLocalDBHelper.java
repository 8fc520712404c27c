/*
 * Stores the one registered user in a local SQLite table and rebuilds it as a CDUser. setUserInfo
 * turns the user's fields into column values, with date of birth and lifestyle converted to
 * strings through DevInfo and Util. It then deletes every existing row and inserts the new one.
 * getUserInfo reads the first row back through the reverse conversions, so at most one user is
 * kept through these methods.
 */
package com.prinolix.watch.api.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;

public class UserRegiInfoLocalDBHelper extends SQLiteOpenHelper{

    private static final int DATABASE_VERSION = 2;

    // Database Name
    private static final String DATABASE_NAME = "userRegistrationInformation";

    // User table name
    private static final String TABLE_USER_INFO = "user_info";

    // User Table Columns names
    private static final String KEY_USERNAME = "username";
    private static final String KEY_LAST_NAME = "lastname";
    private static final String KEY_FIRST_NAME = "firstname";
    private static final String KEY_DOB = "date_of_birth";
    private static final String KEY_PHONE_NUMBER = "phone_number";
    private static final String KEY_GENDER = "gender";
    /**
     * Holds the value of CDUser.getHeight, which is read back as an int.
     */
    private static final String KEY_LENGTH = "length_in_centimeter";
    private static final String KEY_WEIGHT = "weight_in_kilograms";
    private static final String KEY_LIFESTYLE = "lifestyle";
    private static final String KEY_PASSWORD = "password";

    private static final String TABLE_USER_INFO_CREATE = "CREATE TABLE " + TABLE_USER_INFO + " ("  + KEY_USERNAME + " TEXT PRIMARY KEY, " + KEY_FIRST_NAME + " TEXT, " + KEY_LAST_NAME + " TEXT, " + KEY_DOB + " TEXT, " + KEY_PHONE_NUMBER + " TEXT, " + KEY_GENDER + " TEXT, " + KEY_LENGTH + " INTEGER, " + KEY_WEIGHT + " INTEGER, " + KEY_LIFESTYLE + " TEXT, " + KEY_PASSWORD + " TEXT);";

    /**
     * Set lazily by getInstance; once it is set, later calls return it and ignore their context
     * argument.
     */
    private static UserRegiInfoLocalDBHelper databaseHelper = null;

    private static final String TAG = UserRegiInfoLocalDBHelper.class.getSimpleName();

    public UserRegiInfoLocalDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static UserRegiInfoLocalDBHelper getInstance(Context context) {
        if (databaseHelper == null)
            databaseHelper = new UserRegiInfoLocalDBHelper(context);
        return databaseHelper;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG,"create database "+TABLE_USER_INFO);
        db.execSQL(TABLE_USER_INFO_CREATE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_INFO);

        // Create tables again
        onCreate(db);
    }

    public void closeDB(){
        // getReadableDatabase opens the database if needed before it is closed; later calls reopen
        // it.
        SQLiteDatabase db = this.getReadableDatabase();
        if(db!= null && db.isOpen())
            db.close();
    }

    public void deleteAllUsers(){
        Log.d(TAG,"Deleting all users");
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_USER_INFO,null,null);
    }


    public long setUserInfo(CDUser user){
        Log.d(TAG,"set user");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_USERNAME,user.getUserName());
        values.put(KEY_FIRST_NAME,user.getFirst());
        values.put(KEY_LAST_NAME,user.getLast());
        // The date is stored as the text DevInfo.calendarToString produces, and getUserInfo parses
        // it with DevInfo.stringToCalendar, so the two must stay matched.
        values.put(KEY_DOB,DevInfo.calendarToString(user.getDob()));
        values.put(KEY_PHONE_NUMBER,user.getPhoneNumber());
        values.put(KEY_PASSWORD,user.getPassword());
        values.put(KEY_GENDER,user.getGender());
        values.put(KEY_LENGTH,user.getHeight());
        values.put(KEY_WEIGHT, user.getWeight());
        values.put(KEY_LIFESTYLE, Util.getStringForLifestyle(user.getLifestyle()));
        // The delete and the insert are separate steps. If the insert fails, the previous user is
        // already gone and -1, SQLiteDatabase.insert's failure value, is returned; otherwise the
        // new row id is returned.
        deleteAllUsers();
        return db.insert(TABLE_USER_INFO, null, values);
    }

    /*
    * getting the stored user
    * */
    public CDUser getUserInfo() {
        Log.d(TAG, "get device");
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_USER_INFO;
        Log.d(TAG,selectQuery);
        Cursor c = null;
         CDUser user = null;
        try {
            c = db.rawQuery(selectQuery, null);
            // moveToFirst is false on an empty table, so the method returns null when no user was
            // saved.
            if (c != null && c.moveToFirst()) {
                // Arguments go in this order: username, password, first name, last name, date of
                // birth, phone, gender, height, weight, lifestyle.
                user = new CDUser(c.getString(c.getColumnIndex(KEY_USERNAME)),
                        c.getString(c.getColumnIndex(KEY_PASSWORD)),
                        c.getString(c.getColumnIndex(KEY_FIRST_NAME)),
                        c.getString(c.getColumnIndex(KEY_LAST_NAME)),
                        DevInfo.stringToCalendar(c.getString(c.getColumnIndex(KEY_DOB))),
                        c.getString(c.getColumnIndex(KEY_PHONE_NUMBER)),
                        c.getString(c.getColumnIndex(KEY_GENDER)),
                        c.getInt(c.getColumnIndex(KEY_LENGTH)),
                        c.getInt(c.getColumnIndex(KEY_WEIGHT)),
                        Util.getLifestyleForString(c.getString(c.getColumnIndex(KEY_LIFESTYLE))));
            }
        } catch (Exception ex) {
            // A failed read or conversion is printed, and null is returned, the same as for an
            // empty table.
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        Log.d(TAG, "did get device?" + (user != null ? " yes" : " no"));
        return user;
    }
}
