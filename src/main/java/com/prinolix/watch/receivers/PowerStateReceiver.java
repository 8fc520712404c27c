/*
 * Turns battery broadcasts into watch alerts. Each call reads the sticky battery state, rounds it
 * to a percent and does nothing if that equals the last percent sent. The receiver keeps its last
 * percent and its low and critical flags between calls. It sends MainService a clear intent when
 * it leaves a band, and a BATTERY_UPDATE carrying the percent and, only on entry to low or
 * critical, an SBNWrapper alert.
 */
package com.prinolix.watch.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.util.Log;

import com.prinolix.watch.R;
import com.prinolix.watch.domain.SBNWrapper;
import com.prinolix.watch.notification.MainService;

public class PowerStateReceiver extends BroadcastReceiver {

    private static String TAG = PowerStateReceiver.class.getSimpleName();


    public static final String ACTION_BATTERY_UPDATE = "com.connectedevice.action.BATTERY_UPDATE";
    public static final String EXTRA_BATTERY_PERCENTAGE = "com.connectedevice.extra.BATTERY_PERCENTAGE";
    public static final String ACTION_BATTERY_LOW_CLEAR = "com.connectedevice.action.BATTERY_LOW_CLEAR";
    public static final String ACTION_BATTERY_CRITICAL_CLEAR = "com.connectedevice.action.BATTERY_CRITICAL_CLEAR";

    /**
     * Starts at 100, so a first reading of exactly 100% sends no update.
     */
    private int lastBatteryPercentage = 100;

    private boolean isCritical = false;
    private boolean isLow = false;

    public PowerStateReceiver() {
        lastBatteryPercentage = 100;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The passed intent is ignored. Registering a null receiver returns the current sticky
        // battery broadcast, from which level and scale are read.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryPct = level / (float) scale;

        // For example, level 15 and scale 100 give 0.15, which rounds to 15.
        int watchConversionPercentage = Math.round(batteryPct * 100);
        Log.d(TAG, String.format("battery level is to %d%%", watchConversionPercentage));

        if (watchConversionPercentage == lastBatteryPercentage) {
            Log.d(TAG, "battery hasn't changed that much don't send an update");
        } else {
            lastBatteryPercentage = watchConversionPercentage;
            SBNWrapper sbn = null;
            // At 10% or below the reading is critical, above 10% and up to 20% it is low, and
            // above that it is normal. Starting from normal, 15% sets isLow and builds the low
            // alert. A later 14% only sends the percent, because isLow is already set.
            if (batteryPct <= 0.1f) {
                if (isLow) {
                    //cancel low
                    isLow = false;
                    Intent clearLowIntent = new Intent(ACTION_BATTERY_LOW_CLEAR, null, context.getApplicationContext(), MainService.class);
                    context.startService(clearLowIntent);
                }
                if (!isCritical) {
                    isCritical = true;
                    Resources res = context.getResources();
                    sbn = new SBNWrapper(-1, System.currentTimeMillis(), "com.prinolix.critical.battery", 0, null,
                            res.getString(R.string.batt_critical), false,
                            32, res.getString(R.string.batt_critical));
                }
            } else if (batteryPct <= 0.2f) {
                if (isCritical) {
                    //cancel critical
                    isCritical = false;
                    Intent clearCriticalIntent = new Intent(ACTION_BATTERY_CRITICAL_CLEAR, null,
                            context.getApplicationContext(), MainService.class);
                    context.startService(clearCriticalIntent);
                }
                if (!isLow) {
                    isLow = true;
                    Resources res = context.getResources();
                    sbn = new SBNWrapper(-1, System.currentTimeMillis(), "com.prinolix.low.battery", 0, null,
                            res.getString(R.string.batt_low), false,
                            32, res.getString(R.string.batt_low));
                }
            } else {
                if (isCritical) {
                    //cancel critical
                    isCritical = false;
                    Intent clearCriticalIntent = new Intent(ACTION_BATTERY_CRITICAL_CLEAR, null,
                            context.getApplicationContext(), MainService.class);
                    context.startService(clearCriticalIntent);
                }
                if (isLow) {
                    //cancel low
                    isLow = false;
                    Intent clearLowIntent = new Intent(ACTION_BATTERY_LOW_CLEAR, null, context.getApplicationContext(), MainService.class);
                    context.startService(clearLowIntent);
                }
            }

            Intent i = new Intent(ACTION_BATTERY_UPDATE, null, context.getApplicationContext(), MainService.class);
            // sbn stays null unless a low or critical band was just entered, so most updates carry
            // only the percentage.
            i.putExtra("com.connectedevice.extra.SBN", sbn);
            i.putExtra(EXTRA_BATTERY_PERCENTAGE, lastBatteryPercentage);
            context.startService(i);

        }
    }
}
