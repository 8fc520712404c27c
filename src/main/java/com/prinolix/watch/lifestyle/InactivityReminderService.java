/*
 * Schedules one wakeup alarm that broadcasts to InactivityReminderTimeoutReceiver after a stored
 * number of seconds without recorded activity. Intents with the enable, dismiss or snooze action
 * save the timeout in Preferences and arm the alarm, while the disable action cancels it and stops
 * the service. While the service exists it listens to activity data from ICDServiceImpl and
 * re-arms the alarm whenever steps or medium or high activity are reported, pushing the deadline
 * forward. The alarm is keyed by the receiver intent and request code 0, so a new arm replaces any
 * pending one.
 */
package com.prinolix.watch.lifestyle;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.receivers.InactivityReminderTimeoutReceiver;
import com.prinolix.watch.utilities.Preferences;

public class InactivityReminderService extends Service implements ICDServiceCallbacks_v2.OnActivityDataChangedListener {

    private static final String TAG = InactivityReminderService.class.getSimpleName();

    public static final String ACTION_ENABLE_INACTIVITY_REMINDER = "com.prinolix.watch.lifestyle.InactivityRemiderService.action.ENABLE_INACTIVITY_REMINDER";
    public static final String ACTION_DISABLE_INACTIVITY_REMINDER = "com.prinolix.watch.lifestyle.InactivityRemiderService.action.DISABLE_INACTIVITY_REMINDER";
    public static final String ACTION_DISMISS_INACTIVITY_REMINDER = "com.prinolix.watch.lifestyle.InactivityRemiderService.action.DISMISS_INACTIVITY_REMINDER";
    public static final String ACTION_SNOOZE_INACTIVITY_REMINDER = "com.prinolix.watch.lifestyle.InactivityRemiderService.action.SNOOZE_INACTIVITY_REMINDER";

    public static final String EXTRA_TIMEOUT = "com.prinolix.watch.lifestyle.InactivityRemiderService.extra.TIMEOUT";

    private Context mContext;


    public InactivityReminderService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // Registration here pairs with removal in onDestroy, so activity callbacks arrive only
        // while this service instance is alive.
        ICDServiceImpl.getInstance().registerOnActivityDataChangeListener(InactivityReminderService.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ICDServiceImpl.getInstance().unregisterOnActivityDataChangeListener(InactivityReminderService.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            Log.d(TAG, String.format("action was %s", action));

            Preferences pref = Preferences.getInstance(mContext);

            if (ACTION_ENABLE_INACTIVITY_REMINDER.equals(action)) {
                // Enable the sedentary reminder
                int timeout = intent.getExtras().getInt(EXTRA_TIMEOUT);
                // The saved timeout is what onActivityDataChanged reads later to re-arm, so it
                // must match the latest request; writing only on change skips redundant preference
                // writes.
                if (pref.getInt(Preferences.PrefKey.INACTIVITY_TIMEOUT) != timeout) {
                    pref.putInt(Preferences.PrefKey.INACTIVITY_TIMEOUT, timeout);
                }
                // startTimer leaves an already pending alarm untouched, so enabling while armed
                // keeps the earlier deadline.
                startTimer(timeout);

            } else if (ACTION_DISABLE_INACTIVITY_REMINDER.equals(action)) {
                // Disable the sedentary reminder
                stopInactivityReminder();

            } else if (ACTION_DISMISS_INACTIVITY_REMINDER.equals(action)) {
                // Dismiss the sedentary reminder and restart the timer
                int timeout = intent.getExtras().getInt(EXTRA_TIMEOUT);
                if (pref.getInt(Preferences.PrefKey.INACTIVITY_TIMEOUT) != timeout) {
                    pref.putInt(Preferences.PrefKey.INACTIVITY_TIMEOUT, timeout);
                }
                // Unlike enable, dismiss and snooze always replace the deadline with now plus the
                // timeout.
                restartTimer(timeout);

            } else if (ACTION_SNOOZE_INACTIVITY_REMINDER.equals(action)) {
                // Snooze the sedentary reminder and restart the timer
                int timeout = intent.getExtras().getInt(EXTRA_TIMEOUT);
                if (pref.getInt(Preferences.PrefKey.INACTIVITY_TIMEOUT) != timeout) {
                    pref.putInt(Preferences.PrefKey.INACTIVITY_TIMEOUT, timeout);
                }
                restartTimer(timeout);
            }
        }

        // With START_STICKY the system may recreate the service and pass a null intent, which the
        // null check above skips.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onActivityDataChanged(CDUserActivityData userActivityData) {
        Log.d(TAG, "onActivityDataChanged: " + userActivityData.toString());
        // Any recorded activity resets the inactivity timer
        if (userActivityData.getSteps() > 0 || userActivityData.getSecHighActivity() > 0 || userActivityData.getSecMediumActivity() > 0) {
            int timeout = Preferences.getInstance(mContext).getInt(Preferences.PrefKey.INACTIVITY_TIMEOUT);
            // A stored timeout of 0 would arm an alarm for the current instant, so re-arming is
            // skipped.
            if (timeout != 0) {
                restartTimer(timeout);
            }
        }
    }

    private void stopInactivityReminder() {
        stopTimer();
        // stopSelf leads to onDestroy, which unregisters the activity listener.
        stopSelf();
    }

    private void startTimer(int timeout) {
        Log.d(TAG, String.format("startTimer: %d", timeout));
        if (isTimerRunning()) {
            Log.d(TAG, "Timer is running, return");
            return;
        }

        startAlarmManager(timeout);
    }

    private void restartTimer(int timeout) {
        Log.d(TAG, String.format("restartTimer: %d", timeout));

        startAlarmManager(timeout);
    }

    private void stopTimer() {
        if (isTimerRunning()) {
            AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

            PendingIntent pendingIntent = getPendingIntent();
            alarmMgr.cancel(pendingIntent);
            // Cancelling the PendingIntent token as well makes later FLAG_NO_CREATE lookups return
            // null, so isTimerRunning reports false until the next arm.
            pendingIntent.cancel();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startAlarmManager(int timeout) {
        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // The timeout is in seconds; for 3600 the trigger is elapsedRealtime plus 3,600,000 ms.
        // From KitKat on, set may be deferred for batching, so setExact is used to fire on time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeout * 1000, getPendingIntent());
        else
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeout * 1000, getPendingIntent());
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(mContext, InactivityReminderTimeoutReceiver.class);
        // Request code 0 plus the receiver component identify the token; FLAG_UPDATE_CURRENT
        // reuses it, so stopTimer and isTimerRunning find the same one armed here.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return pendingIntent;
    }

    private boolean isTimerRunning() {
        Intent intent = new Intent(mContext, InactivityReminderTimeoutReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating a token, so this reports whether a
        // matching PendingIntent currently exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        return pendingIntent != null;
    }
}
