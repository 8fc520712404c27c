package com.prinolix.watch.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.prinolix.watch.api.ICDService;
import com.prinolix.watch.application.CDApplication;
import com.prinolix.watch.notification.MainService;

/**
 * Screen that uses the library held by MainService. It binds the service in onCreate, and calls
 * registerCallbacks once the library is there and the screen has started (its layout is set by
 * then), and unregisterCallbacks when it stops. It counts the screen for the app's foreground or
 * background state (CDApplication) as the other screens do.
 */
public abstract class BaseActivityCDLibUsers extends Activity {

    /**
     * Null until the service binds.
     */
    protected ICDService mCDLib = null;
    private boolean mBound = false;
    private boolean mStarted = false;
    private boolean mCallbacksRegistered = false;

    private final ServiceConnection mMainServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCDLib = ((MainService.LocalBinder) service).getService().getCDLibInstance();
            mBound = true;
            registerCallbacksIfReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    public abstract void registerCallbacks();

    public abstract void unregisterCallbacks();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, MainService.class), mMainServiceConnection,
                Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
        registerCallbacksIfReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CDApplication.onActivityResumed();
        CDApplication.foregroundOrBackground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CDApplication.onActivityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStarted = false;
        if (mCallbacksRegistered) {
            mCallbacksRegistered = false;
            unregisterCallbacks();
        }
        CDApplication.foregroundOrBackground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mMainServiceConnection);
        mBound = false;
    }

    private void registerCallbacksIfReady() {
        if (mBound && mStarted && !mCallbacksRegistered) {
            mCallbacksRegistered = true;
            registerCallbacks();
        }
    }
}
