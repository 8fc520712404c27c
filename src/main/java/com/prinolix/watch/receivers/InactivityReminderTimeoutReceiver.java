/*
 * Handles the broadcast fired when the inactivity-reminder alarm set by this same receiver goes
 * off. If activity monitoring is off, or the "inactivity_reminder" preference is zero, it stops
 * InactivityReminderService. Otherwise it opens the reminder dialog and sets the alarm again.
 * Whether the reminder is on comes from that preference string, but the interval passed to the
 * dialog and used for the next alarm comes from Preferences INACTIVITY_TIMEOUT.
 */
package com.prinolix.watch.receivers;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prinolix.watch.activity.DialogNotification;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.lifestyle.InactivityReminderService;
import com.prinolix.watch.utilities.Preferences;

/**
 * Handles the case of the alarm manager send a pending intent to the
 * application when a timeout count has ended
 */
public class InactivityReminderTimeoutReceiver extends BroadcastReceiver {

    private static final String TAG = InactivityReminderTimeoutReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        if(!ICDServiceImpl.getInstance().getSettings().isActivityMonitorEnabled()){
            //stop the service
            context.stopService(new Intent(context, InactivityReminderService.class));
        } else {

            int prefTimeout = getTimeoutFromPreferences(context);

            if (prefTimeout == 0) {
                //user disabled the setting, stop the service
                context.stopService(new Intent(context, InactivityReminderService.class));
            } else {
                // open alert for the user
                int timeout = Preferences.getInstance(context).getInt(Preferences.PrefKey.INACTIVITY_TIMEOUT);

                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
                // context. CLEAR_TOP brings an existing DialogNotification to the front instead of
                // stacking another one on it.
                Intent i = new Intent(context, DialogNotification.class);
                i.putExtra("com.prinolix.watch.lifestyle.InactivityRemiderService.extra.TIMEOUT", timeout);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(i);

                //start the timer again
                restartTimer(context, timeout);

            }
        }
    }

    private int getTimeoutFromPreferences(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String timeoutSecondsString = preferences.getString("inactivity_reminder",
                "0");

        // The preference is stored as a string of seconds, and an unset value defaults to "0",
        // which counts as disabled. A non-numeric stored value makes parseInt throw.
        int timeoutSecondsInt = Integer.parseInt(timeoutSecondsString);
        return timeoutSecondsInt;
    }

    /**
     * start alarm manager counter to invoke this receiver
     */
    private void restartTimer(Context context, int timeout) {
        startAlarmManager(context, timeout);
    }


    @TargetApi(19)
    private void startAlarmManager(Context context, int timeout){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From API 19 on, plain set may be delayed by the system, so setExact is used to fire on
        // time. Both use elapsed time and wake the device. A timeout of 3600 schedules the alarm
        // at elapsedRealtime() + 3,600,000 ms.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + timeout * 1000,
                    getPendingIntent(context));
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + timeout * 1000,
                    getPendingIntent(context));
        }
    }

    private PendingIntent getPendingIntent(Context context){
        // The request code and explicit intent are the same on every call, so this yields the same
        // PendingIntent, and each new alarm replaces any pending one instead of adding another.
        return PendingIntent.getBroadcast(context,
                0,
                new Intent(context, InactivityReminderTimeoutReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
