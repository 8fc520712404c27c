/*
 * Declares what an activity manager must offer: taking location and Bluetooth services, switching
 * measurement on or off, receiving activity updates from the platform and the watch, and reading
 * stored reports. It also defines the broadcast action and extra names for activity updates, and
 * getIntentFilter builds a filter for all three actions.
 */
package com.prinolix.watch.api.user_activity;

import android.content.IntentFilter;

import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.registration.LocationService;
import com.prinolix.watch.api.user.CDUser;

import java.util.ArrayList;

public abstract class UserActivityManager {

    /**
     * Receivers match on these action strings, so a change here must match every sender and
     * receiver using the same constant.
     */
    public static final String ACTION_ACTIVITY_RECOGNITION_UPDATE = "com.prinolix.watch.api.UserActivityManager.ACTION_ACTIVITY_RECOGNITION_UPDATE";
    public static final String EXTRA_ACTIVITY_TYPE = "com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_TYPE";
    public static final String EXTRA_ACTIVITY_CONFIDENCE = "com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_CONFIDENCE";
    public static final String ACTION_STEP_COUNT_UPDATE = "com.prinolix.watch.api.UserActivityManager.ACTION_STEP_COUNT_UPDATE";
    public static final String EXTRA_STEPS = "com.prinolix.watch.api.UserActivityManager.EXTRA_STEPS";
    public static final String ACTION_ACTIVITY_RECOGNITION_NOT_SUPPORTED = "com.prinolix.watch.api.UserActivityManager.ACTION_ACTIVITY_RECOGNITION_NOT_SUPPORTED";

    public abstract void stop();
    public abstract void setLocationService(LocationService locationService);
    public abstract void setBluetoothService(BluetoothService bluetoothService);
    public abstract boolean hasRequiredUserInfo(CDUser user);
    /**
     * The returned boolean reports whether the request was accepted. In UserActivityManagerMock,
     * it is false only when required user info is missing on enable.
     */
    public abstract boolean enableActivity(boolean enable);
    public abstract void setConnected(boolean connected);
    public abstract void androidActivityUpdate(int activityType, int activityConfidence);
    public abstract void watchActivityUpdate(CDUserActivityData report);
    public abstract void phoneReportsNotSupported();

    /**
     * In UserActivityManagerMock, these rows come from UserActivityDBHelper and pass through
     * ActivityCalculations.calculateEntries before being returned.
     */
    public abstract ArrayList<CDUserActivityData> getAllEntries();
    public abstract ArrayList<CDUserActivityData> getAllEntriesFromStartDate(int startDate);
    public abstract ArrayList<CDUserActivityData> getAllEntriesForPeriod(int startDate, int endDate);

    /**
     * Each call builds a new filter for the three actions. The EXTRA names are not part of
     * matching, since an IntentFilter matches on action.
     */
    public static IntentFilter getIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ACTIVITY_RECOGNITION_UPDATE);
        intentFilter.addAction(ACTION_STEP_COUNT_UPDATE);
        intentFilter.addAction(ACTION_ACTIVITY_RECOGNITION_NOT_SUPPORTED);
        return intentFilter;
    }
}
