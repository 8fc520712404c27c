/*
 * Stands in for an activity manager by writing random phone reports to UserActivityDBHelper about
 * once a minute. Setup runs once, only after both the location and Bluetooth services are set: it
 * back-fills random history, then starts measuring or stays disabled according to the
 * ENABLE_ACTIVITY preference. A Handler re-posts writeDBRunnable after each write. Each write runs
 * on an AsyncTask and then tells ServiceModel about the new entry. Reads go to the helper and then
 * through ActivityCalculations.calculateEntries.
 */
package com.prinolix.watch.api.user_activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.registration.LocationService;
import com.prinolix.watch.api.user.CDUser;

import java.util.ArrayList;
import java.util.Random;

public class UserActivityManagerMock extends UserActivityManager {

    /**
     * While true, every successful initialize back-fills history through generateFakeActivity.
     */
    private static final boolean CREATE_OLD_DATA_ON_INIT = true;

    private static final String TAG = UserActivityManagerMock.class.getSimpleName();

    private enum ActivityState{
        DISABLED,
        ENABLED
    }

    private Context mContext;
    private ServiceModel mServiceModel;

    /**
     * enableActivity compares this with the request to decide whether to start or stop the timer.
     */
    private ActivityState mState = ActivityState.DISABLED;

    private BluetoothService mBluetoothService = null;
    private LocationService mLocationService = null;
    private UserActivityDBHelper mDBHelper = null;

    /**
     * Created on first use in restartDBWriteTimer, so it binds to the Looper of the thread that
     * first starts the timer.
     */
    private Handler mHandler = null;

    private boolean mInitialized = false;

    public UserActivityManagerMock(Context context, ServiceModel serviceModel, UserActivityDBHelper dbHelper){

        mContext = context;
        mServiceModel = serviceModel;
        mDBHelper = dbHelper;
    }

    /**
     * Runs its body once per instance, on the first setter call that finds both services set. The
     * back-fill runs synchronously on that caller's thread.
     */
    private void initialize(){
        if(!mInitialized && mLocationService != null && mBluetoothService != null){

            if (CREATE_OLD_DATA_ON_INIT) {
                long currentTime = System.currentTimeMillis() / 1000L;
                // 3 * 24 * 60 * 60 = 259200 s, three days.
                long oneWeekSec = 3 * 24 * 60 * 60;
                // No progress callback is given. generateFakeActivity stops before the earliest
                // stored row, so if stored data already reaches back past three days ago, nothing
                // is added.
                mDBHelper.generateFakeActivity(null, (int) (currentTime - oneWeekSec), (int) currentTime);
            }

            if(CDServicePreferences.getInstance(mContext).getBoolean(CDServicePreferences.PrefKey.ENABLE_ACTIVITY))
                startActivityMeasurements();
            else
                setNewState(ActivityState.DISABLED);

            mInitialized = true;
        }
    }

    /**
     * Only cancels the pending timer post. mState is left unchanged, and an AsyncTask already
     * started still completes.
     */
    @Override
    public void stop(){
        stopDBWriteTimer();
    }

    @Override
    public void setLocationService(LocationService locationService){
        mLocationService = locationService;
        initialize();
    }

    @Override
    public void setBluetoothService(BluetoothService bluetoothService){
        mBluetoothService = bluetoothService;
        initialize();
    }

    @Override
    public boolean hasRequiredUserInfo(CDUser user){
        // Returns true for every user, so the user-info check in enableActivity never fails here.
        return true; // skip checking personal info
    }

    /**
     * When the stored preference already equals enable, nothing changes and true is returned.
     * Otherwise the preference is saved even before initialization, and initialize later acts on
     * it.
     */
    @Override
    public boolean enableActivity(boolean enable){
        boolean res = true;
        CDServicePreferences prefs = CDServicePreferences.getInstance(mContext);
        if (prefs.getBoolean(CDServicePreferences.PrefKey.ENABLE_ACTIVITY) != enable) {
            if (enable) {
                if(!hasRequiredUserInfo(prefs.getUser())){
                    Log.e(TAG, "Required user info is missing");
                    res = false;
                }
            }
            if(res){
                prefs.putBoolean(CDServicePreferences.PrefKey.ENABLE_ACTIVITY, enable);

                if(!mInitialized){
                    Log.e(TAG, "UserActivityManagerMock has not been initialized");
                } else if(enable && mState == ActivityState.DISABLED){
                    startActivityMeasurements();
                } else if (!enable && mState == ActivityState.ENABLED) {
                    stopActivityMeasurements();
                }
            }
        }
        return res;
    }

    @Override
    public void setConnected(boolean connected){
        // do nothing
    }

    @Override
    public void androidActivityUpdate(int activityType, int activityConfidence){
       // do nothing
    }

    @Override
    public void watchActivityUpdate(CDUserActivityData report){
        // do nothing
    }

    @Override
    public void phoneReportsNotSupported() {

    }

    @Override
    public ArrayList<CDUserActivityData> getAllEntries(){
        // Reads through getAllEntriesSorted, which pages through the table, unlike the
        // single-query range reads below.
        ArrayList<CDUserActivityData> entries = mDBHelper.getAllEntriesSorted();
        return ActivityCalculations.calculateEntries(entries);
    }

    @Override
    public ArrayList<CDUserActivityData> getAllEntriesFromStartDate(int startDate){
        ArrayList<CDUserActivityData> entries =  mDBHelper.getAllEntriesFromStartDateSorted(startDate);
        return ActivityCalculations.calculateEntries(entries);
    }

    @Override
    public ArrayList<CDUserActivityData> getAllEntriesForPeriod(int startDate, int endDate){
        ArrayList<CDUserActivityData> entries =  mDBHelper.getAllEntriesForPeriodSorted(startDate, endDate);
        return ActivityCalculations.calculateEntries(entries);
    }

    /**
     * Writes a phone row marked EXTENDED_INFO_LIFESTYLE_STARTED with the current time. It then
     * schedules the first random write 60 s later and sets the state to ENABLED.
     */
    private void startActivityMeasurements(){
        long currentTime = System.currentTimeMillis() / 1000L;
        CDUserActivityData phoneData = new CDUserActivityData(0, (int)currentTime, 0, 0, 0,
                CDUserActivityData.MEASUREMENT_SOURCE_PHONE, "null", CDUserActivityData.EXTENDED_INFO_LIFESTYLE_STARTED);
        writeToDB(phoneData);
        restartDBWriteTimer();
        setNewState(ActivityState.ENABLED);
    }

    private void stopActivityMeasurements(){
        stopDBWriteTimer();
        setNewState(ActivityState.DISABLED);
    }

    private CDUserActivityData getRandomPhoneData(){
        long currentTime = System.currentTimeMillis() / 1000L;

        Random r = new Random();

        int steps = r.nextInt(100);
        // secRest is 30..59, so 60 - secRest is at least 1 and nextInt gets a positive bound. For
        // example, secRest 45 gives secMedium 0..14 and secHigh 15..1.
        int secRest = r.nextInt(30) + 30; //Random between 30 & 59
        int secMedium = r.nextInt(60-secRest);
        int secHigh = 60 - secRest -secMedium;

        CDUserActivityData data = new CDUserActivityData(steps, (int)currentTime, secRest,
                secMedium, secHigh, CDUserActivityData.MEASUREMENT_SOURCE_PHONE, "null", CDUserActivityData.EXTENDED_INFO_NA);

        return data;
    }

    /**
     * A new AsyncTask is made for each write, because an AsyncTask instance can be executed only
     * once; the data reaches it through execute.
     */
    private void writeToDB(CDUserActivityData data){
        AsyncActivityWrite asyncActivityWrite = new AsyncActivityWrite(data);
        asyncActivityWrite.execute(data);
    }

    private void setNewState(ActivityState newState){
        Log.d(TAG, String.format("State change: %s -> %s", mState.toString(), newState.toString()));
        mState = newState;
    }

    /**
     * Writes one random row and re-posts itself, giving a write roughly every 60 s until
     * stopDBWriteTimer removes it.
     */
    final Runnable writeDBRunnable = new Runnable() {
        @Override
        public void run() {

            writeToDB(getRandomPhoneData());
            restartDBWriteTimer();
        }
    };

    private void restartDBWriteTimer(){

        if(mHandler == null)
            mHandler = new Handler();

        // Removing first keeps at most one pending post, even if restart is called again while one
        // is waiting.
        mHandler.removeCallbacks(writeDBRunnable);
        mHandler.postDelayed(writeDBRunnable, 60000);
    }

    private void stopDBWriteTimer(){
        // A null handler means the timer was never started, so there is nothing to cancel.
        if(mHandler != null)
            mHandler.removeCallbacks(writeDBRunnable);
    }

    private class AsyncActivityWrite extends AsyncTask<CDUserActivityData, String, CDUserActivityData> {

        public AsyncActivityWrite(CDUserActivityData data){
        }

        @Override
        protected CDUserActivityData doInBackground(CDUserActivityData... params) {
            // The insert runs off the main thread. The same object is returned so onPostExecute
            // can pass it on, but its id is not the one the database assigned.
            mDBHelper.createEntry(params[0]);
            return params[0];
        }

        @Override
        protected void onPostExecute(CDUserActivityData entry) {
            // onPostExecute runs on the main thread after the insert has finished.
            mServiceModel.onActivityDataChanged(entry);
        }
    }
}
