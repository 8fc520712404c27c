/*
 * Keeps the app's long-running foreground service, which owns the watch library handle, shows the
 * connection state in an ongoing status-bar notification, and passes intent actions to
 * CDNotificationManager. onCreate builds the notification and goes to the foreground first, then
 * gets the library from BackgroundInterfaceHandler and registers the connection and activity-data
 * listeners and the battery and network receivers. Connection callbacks rewrite the same
 * notification, close trouble screens and apply the alarm-alert setting. Activity data reaches
 * UASdkUtil only while a watch is connected. Clients in the same process reach the service through
 * LocalBinder.
 */
package com.prinolix.watch.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.prinolix.watch.R;
import com.prinolix.watch.activity.BTRecoveryDialog;
import com.prinolix.watch.activity.BluetoothDeactivatedActivity;
import com.prinolix.watch.activity.ConnectionTroubleMessageActivity;
import com.prinolix.watch.activity.MainActivity;
import com.prinolix.watch.activity.OADRecoveryStepsActivity;
import com.prinolix.watch.activity.RecoveryStepsActivity;
import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ICDService;
import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.application.CDApplication;
import com.prinolix.watch.receivers.NetworkChangeReceiver;
import com.prinolix.watch.receivers.PowerStateReceiver;
import com.prinolix.watch.uasdk.UASdkUtil;
import com.prinolix.watch.utilities.Util;

import java.io.File;
import java.io.IOException;

public class MainService extends Service {

    /**
     * Used both for startForeground and for every later notify call, so each state change replaces
     * the foreground notification in place instead of adding a second one.
     */
    private static final int STATUS_BAR_CONNECTION_STATE_ID = 2014;
    private static String TAG = MainService.class.getSimpleName();
    private final IBinder mBinder = new MainService.LocalBinder();
    /**
     * CDNotificationManager instance
     */
    private CDNotificationManager mNotificationManager;
    /**
     * BackgroundInterfaceHandler instance
     */
    private BackgroundInterfaceHandler mBackgroundInterfaceHandler;
    /**
     * Used to hold the service context
     */
    private static Context mContext = null;
    private NotificationManager mNotificationHandler;
    /**
     * Created once in setServiceToForeground and reused by both status-bar methods, so the title,
     * large icon, ongoing flag and tap intent stay set and only the small icon and text change.
     */
    private NotificationCompat.Builder mBuilder;
    private boolean mConnected = false;
    private ICDService mCDLib;
    /**
     * Registered here for as long as the service lives: Android delivers neither broadcast to
     * receivers declared in the manifest, and PowerStateReceiver keeps its last level between them.
     */
    private final PowerStateReceiver mPowerStateReceiver = new PowerStateReceiver();
    private final NetworkChangeReceiver mNetworkChangeReceiver = new NetworkChangeReceiver();

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // Static and set before anything else, because setServiceToForeground and the listeners
        // read it.
        mContext = this;

        // Must come first, since it creates mBuilder and mNotificationHandler, which the
        // connection callbacks use. mConnected is still false and mCDLib is not yet assigned here,
        // so only the disconnected notification can be built from this call.
        setServiceToForeground();

        mBackgroundInterfaceHandler = new BackgroundInterfaceHandler(mContext);

        // CDNotificationManager and mCDLib both take the instance held by
        // BackgroundInterfaceHandler, so notification handling and the listeners below talk to the
        // same library object.
        mNotificationManager = new CDNotificationManager(mContext, mBackgroundInterfaceHandler.getCDLibInstance());
        mCDLib = mBackgroundInterfaceHandler.getCDLibInstance();

        /*
            register for connection state changes
         */
        mCDLib.registerOnConnectionStateChangeListener(onConnectionStateChangeListener);

        /*
            register for activity data changes
         */
        mCDLib.registerOnActivityDataChangeListener(onActivityDataChangeListener);

        mConnected = false;

        UASdkUtil.initializeUA(mContext);

        registerReceiver(mPowerStateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void generaeteAdbLogs() {
        String fileName = "CONNECTED_WATCH_ADB_LOG.txt";
        File outputFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);
        try {
            Runtime.getRuntime().exec("logcat -v time -f " + outputFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system delivers when it recreates this START_STICKY service
        // after killing it.
        if (intent == null) {
            Log.d(TAG, "Service started by the system");
        }
        else if( intent.getAction() == null ) {
            Log.d(TAG, "Service started");
        }
        else {
            String action = intent.getAction();
            Log.d(TAG, String.format("onStartCommand action: %s", action));
            // Actions such as the battery update and clear intents sent by PowerStateReceiver
            // arrive here and are handled entirely by CDNotificationManager.
            mNotificationManager.handleAction(intent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // These pair with the two registerReceiver calls in onCreate. The receivers are final
        // fields, so the same instances are registered and unregistered.
        unregisterReceiver(mPowerStateReceiver);
        unregisterReceiver(mNetworkChangeReceiver);
        mNotificationManager.stop();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

	/**
	 * set preference according to connected peripheral and load alert mask
	 */
	private void setPreferenceOff() {
		CDPeripheral cdPeripheral = mCDLib.getActivePeripheral();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

		// If Util.setAlarmDisabled says the peripheral cannot use the alarm alert, the stored
		// preference is forced to false, the masks are reloaded and the alert is turned off.
		// Otherwise, for a non-null peripheral, the stored choice is sent, and it defaults to true
		// when unset. A null peripheral that is not reported as disabled changes nothing.
		if( Util.setAlarmDisabled(cdPeripheral) ) {
			if (sp != null && sp.edit() != null) {
				sp.edit().putBoolean("set_on_alarm_alarm", false).apply();
			}
	        NotifCategories.getInstance(mContext).SetAlertMasks();
	        mCDLib.setAlertConfig(CDEnums.CDAlertType.ALARM_ALERT, false);
		} else if( cdPeripheral != null ) {
			//set alarm's notification-only and mask according to device support and preference
			boolean isOn= sp.getBoolean("set_on_alarm_alarm", true);
			mCDLib.setAlertConfig(CDEnums.CDAlertType.ALARM_ALERT, isOn);
		}
	}

    private void closeConnectionTroubleScreens() {
        // This call sits outside the try. Inside it, an exception from any check skips the screens
        // after it, and the exception is only logged.
        ConnectionTroubleMessageActivity.closeScreen();
        try {
            if (RecoveryStepsActivity.isScreenUp()) {
                RecoveryStepsActivity.closeScreen();
            }
        if (OADRecoveryStepsActivity.isScreenUp()) {
            OADRecoveryStepsActivity.closeScreen();
        }
        if (BluetoothDeactivatedActivity.isScreenUp()) {
            BluetoothDeactivatedActivity.closeScreen();
        }
        if (BTRecoveryDialog.isScreenUp()) {
            BTRecoveryDialog.closeScreen();
        }
        } catch (Exception e) {
            Log.e(TAG, "failed to open/close one of the screens");
        }

    }

    //class for being able to access the cdlib functionality
    public class LocalBinder extends Binder {
        /**
         * Valid only for clients in this process, because the Binder hands back the service object
         * itself.
         */
        public MainService getService() {
            // Return this instance so clients can call public methods
            return MainService.this;
        }
    }

    public ICDService getCDLibInstance() {
        return mBackgroundInterfaceHandler.getCDLibInstance();
    }

    public CDNotificationManager getNotificationManager() {
        return mNotificationManager;
    }


    /**
     * Register to connection change from the background service
     */
    ICDServiceCallbacks_v2.OnConnectionStateChangeListener onConnectionStateChangeListener = new ICDServiceCallbacks_v2.OnConnectionStateChangeListener() {

        @Override
        public void onConnectionStateChanged(CDPeripheral peripheral, final CDEnums.CDConnectionState state) {
            // CONNECTING and CONNECTED show toasts only when the app is in the foreground. The
            // status-bar updates run in every case.
            switch (state) {
                case CONNECTING:
                    if (CDApplication.isAppForegrounded()) {
                        Toast.makeText(mContext, R.string.connecting, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case CONNECTED:

                    // On a successful connection any open connection-trouble or recovery screen is
                    // closed before the notification and alert settings are updated.
                    closeConnectionTroubleScreens();

                    setStatusBarNotificationConnected(peripheral);

                    if (CDApplication.isAppForegrounded()) {
                        Toast.makeText(mContext, R.string.success_connect, Toast.LENGTH_SHORT).show();

                    }

                    // The alarm-alert setting is reapplied on every connection, because it depends
                    // on the peripheral now active.
                    setPreferenceOff();
                    break;
                case DISCONNECTED:
                    setStatusBarNotificationDisconnected();
                    // The status bar goes back to "not connected" and the UA sync handler is
                    // removed, so nothing is left to sync from a watch that is gone.
                    UASdkUtil.removeUaSyncHandler();
                default:
                    break;
            }
        }
    };

    private void setStatusBarNotificationConnected(CDPeripheral peripheral) {
        // The peripheral name is put in front of the connected text, so a null peripheral throws
        // here.
        mBuilder.setSmallIcon(R.drawable.nc_device_list_notif_200pix)
                .setContentText(peripheral.getName() + " "+mContext.getResources().getString(R.string.connected_notification_status));
        mNotificationHandler.notify(STATUS_BAR_CONNECTION_STATE_ID, inChannel(mContext, mBuilder.build(), NotificationManager.IMPORTANCE_LOW));
    }

    private void setStatusBarNotificationDisconnected() {
        mBuilder.setSmallIcon(R.drawable.nc_device_list_none_notif_200)
                .setContentText(mContext.getResources().getString(R.string.not_connected_notification_status));

        mNotificationHandler.notify(STATUS_BAR_CONNECTION_STATE_ID, inChannel(mContext, mBuilder.build(), NotificationManager.IMPORTANCE_LOW));
    }

    private void setServiceToForeground() {
        Intent intent = new Intent(mContext, MainActivity.class);
        // The tap opens MainActivity. The request code is 0 and the intent is immutable.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        mBuilder = new NotificationCompat.Builder(mContext);
        mNotificationHandler = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        // Builds the notification and issues it.

        mBuilder.setContentTitle(mContext.getResources().getString(R.string.app_name))
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                            R.drawable.ic_launcher))
                    .setOngoing(true)
                    .setContentIntent(pIntent);

        // When called from onCreate this always takes the else branch, because mConnected was
        // initialised to false.
        if( mConnected ) {
            setStatusBarNotificationConnected(mCDLib.getConnectedPeripheral());
        } else {
            setStatusBarNotificationDisconnected();
        }

        // Promotes the service with the notification just built. The LOW importance keeps the
        // ongoing status entry quiet.
        startForeground(STATUS_BAR_CONNECTION_STATE_ID, inChannel(mContext, mBuilder.build(), NotificationManager.IMPORTANCE_LOW));

    }

    /**
     * From Android 8 on, a notification shows only in a channel: one per importance, named after
     * the app.
     */
    static Notification inChannel(Context context, Notification notification, int importance) {
        // Below API 26 the notification is returned as is. Otherwise the channel id comes from the
        // importance, so IMPORTANCE_LOW (2) gives "prinolix_watch_2". Creating a channel with an
        // id that already exists does not add a second one, and the notification is rebuilt
        // through recoverBuilder with that id set.
        if (Build.VERSION.SDK_INT < 26)
            return notification;
        String id = "prinolix_watch_" + importance;
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(id, context.getString(R.string.app_name), importance));
        return Notification.Builder.recoverBuilder(context, notification).setChannelId(id).build();
    }

    private void setServiceToBackground() {
        stopForeground(true);
    }

    /**
     * Register for activity data changes
     */
    private ICDServiceCallbacks_v2.OnActivityDataChangedListener onActivityDataChangeListener = new ICDServiceCallbacks_v2.OnActivityDataChangedListener() {

        @Override
        public void onActivityDataChanged(CDUserActivityData activityData) {

            CDUser cdUser = mCDLib.getLoggedInUser();

            // Data is reported only when it is non-null, the logged-in user has the profile fields
            // Util requires, and the library still reports CONNECTED at that moment.
            if( activityData != null && Util.hasRequiredActivityUserInfo(cdUser)
                    && mCDLib.getConnectionState() == CDEnums.CDConnectionState.CONNECTED) {
                /**
                 * Send data to Under Armour up
                 */
            	UASdkUtil.reportActivityTimeSeries(cdUser, activityData);

            }
        }
    };


}
