/*
 * Binds the app to MainService at startup and reports the app's foreground/background transitions
 * to the library instance the service hands back. onCreate starts crash reporting, marks the app
 * backgrounded and binds with auto-create; the connection callback stores the library and reports
 * app start. Activities call the static resume/pause methods to move a shared counter, then
 * foregroundOrBackground, which reports only on edges. All state is static, so activities need no
 * reference to this object.
 */
package com.prinolix.watch.application;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prinolix.watch.api.CDEnums.CDAppState;
import com.prinolix.watch.api.ICDService;
import com.prinolix.watch.notification.MainService;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CDApplication extends Application {
    private static boolean inForeground; // Flag for app to be in the foreground
    private static int lifecycleCounter; // Lifecyle counter for app monitoring foreground/background state
    private static CDAppState mAppState;
    private static ICDService mCDLib;
    private MainService mMainService;
    private static boolean mBound = false;

    private final ServiceConnection mMainServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast relies on MainService returning its LocalBinder from onBind.
            mMainService = ((MainService.LocalBinder) service).getService();
            mBound = true;
            mCDLib = mMainService.getCDLibInstance();
            mCDLib.reportAppStart();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        //Starting fabric API
        Fabric.with(this, new Crashlytics());

        inForeground = false;
        mAppState = CDAppState.APP_BACKGROUNDED;

        Intent startMainServiceIntent = new Intent(this, MainService.class);
        // The connection arrives asynchronously, so until onServiceConnected sets mBound,
        // foregroundOrBackground reports nothing and mAppState keeps its backgrounded value.
        bindService(startMainServiceIntent, mMainServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    }

    /** Increment lifecycle counter of app */
    public static void onActivityResumed() {
        lifecycleCounter++;
    }

    /** Decrement lifecycle counter of app */
    public static void onActivityPaused() {
        lifecycleCounter--;
    }

    /** Reports a foreground or background transition to the library, based on the lifecycle counter. */
    public static void foregroundOrBackground() {
        if (mBound) {
            // Only the exact counts 1 and 0 trigger a report, and the flag blocks repeats: one
            // resumed activity after none reports foregrounded once, while a count of 2 reports
            // nothing.
            if (lifecycleCounter == 1 && !inForeground) {
                inForeground = true;
                mAppState = CDAppState.APP_FOREGROUNDED;
                mCDLib.reportAppStateChange(CDAppState.APP_FOREGROUNDED);
            } else if (lifecycleCounter == 0 && inForeground) {
                inForeground = false;
                mAppState = CDAppState.APP_BACKGROUNDED;
                mCDLib.reportAppStateChange(CDAppState.APP_BACKGROUNDED);
            }
        }
    }

    /**
     * Reflects the last reported transition, so it stays false before binding even if activities
     * are resumed.
     */
    public static boolean isAppForegrounded() {
        return mAppState == CDAppState.APP_FOREGROUNDED;
    }
}
