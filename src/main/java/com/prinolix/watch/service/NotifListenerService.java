/*
 * Forwards device notifications to MainService and offers a debug log of them. The system binds
 * this listener once notification access is granted, and onBind and onUnbind keep the static
 * isNotificationAccessEnabled flag in step with that binding so other code can read it. Posted and
 * removed notifications from packages that have an entry in
 * NotifCategories.PACKAGE_NOTIFICATION_MAP are wrapped in an SBNWrapper and sent to MainService as
 * a start intent carrying ACTION_SBN_POSTED or ACTION_SBN_REMOVED; all others are only logged. The
 * static dumpNotification appends a readable record of one notification to a text file in the
 * app's private files directory.
 */
package com.prinolix.watch.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.prinolix.watch.domain.SBNWrapper;
import com.prinolix.watch.notification.MainService;
import com.prinolix.watch.notification.NotifCategories;
import com.prinolix.watch.utilities.Preferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NotifListenerService extends NotificationListenerService {

    private static String TAG = NotifListenerService.class.getSimpleName();

    /**
     * These are the actions set on the intents sent to MainService. SMSNotifReceiver declares the
     * same posted value, so its messages arrive under the same action.
     */
    public static final String ACTION_SBN_POSTED = "com.connectedevice.action.SBN_POSTED";
    public static final String ACTION_SBN_REMOVED = "com.connectedevice.action.SBN_REMOVED";

    /**
     * The flag is static and process-wide. It is true from onBind until onUnbind, so in a fresh
     * process it reads false until the system binds again.
     */
    public static boolean isNotificationAccessEnabled = false;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed; the restart may
        // pass a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, String.format("onBind(%s)", intent.getAction()));
        // The base class binder is the one the notification system uses, so it is returned
        // unchanged. The flag is set only after it has been obtained.
        IBinder iBinder = super.onBind(intent);
        isNotificationAccessEnabled = true;
        return iBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG,"onUnBind()");
        boolean result = super.onUnbind(intent);
        isNotificationAccessEnabled = false;
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        Log.d(TAG, String.format("onNotificationPosted: %s", sbn.toString()));

        // Only packages with a map entry are forwarded. For a package absent from the map the
        // lookup returns null, and the notification goes no further than the log line above.
        if(NotifCategories.PACKAGE_NOTIFICATION_MAP.get(sbn.getPackageName()) != null) {
            Intent i = new Intent(ACTION_SBN_POSTED, null, getApplicationContext(), MainService.class);
            // The wrapper, not the raw StatusBarNotification, travels as the extra under this key,
            // so MainService must read the same key.
            i.putExtra("com.connectedevice.extra.SBN", new SBNWrapper(sbn, false));
            startService(i);
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i(TAG, String.format("onNotificationRemoved: %s", sbn.toString()));

        if(NotifCategories.PACKAGE_NOTIFICATION_MAP.get(sbn.getPackageName()) != null) {
            // Removal uses the same filter and extra key as posting and differs only in the
            // action, which is how MainService tells the two apart.
            Intent i = new Intent(ACTION_SBN_REMOVED, null, getApplicationContext(), MainService.class);
            i.putExtra("com.connectedevice.extra.SBN", new SBNWrapper(sbn, false));
            startService(i);
        }
    }

    /**
     * Either notification argument may be null. The platform object is preferred for the body and
     * the wrapper for the timestamp; if both are null, the resulting exception is caught below and
     * only logged. isPost chooses between the "Posted" and "Removed" labels.
     */
    public static void dumpNotification(Context context, StatusBarNotification statusBarNotification, SBNWrapper sbn, boolean isPost){
        try{
            //Write to text file
            String LOG_FILE_NAME = "CONNECTED_WATCH_NOTIFICATION_LOG.txt";
            File notificationLogsFile = new File(context.getFilesDir(), LOG_FILE_NAME);

            // This block runs once, until preferences are cleared. The flag is saved before the
            // write, so a failed write is not retried.
            if (!Preferences.getInstance(context).getBoolean(Preferences.PrefKey.HAS_LISTENER_WRITTEN)){
                Preferences.getInstance(context).putBoolean(Preferences.PrefKey.HAS_LISTENER_WRITTEN, true);
                String NOTIF_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
                PackageManager packageManager = context.getPackageManager();
                Intent intent = new Intent(NOTIF_LISTENER_SETTINGS);
                // Records which activities can open the notification listener settings screen.
                // When none match, the record reads "Size: 0".
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                FileWriter fWriter = null;
                try{
                    fWriter = new FileWriter(notificationLogsFile, true);
                    fWriter.append("\n\nList: " + list + "\nSize: " + list.size());
                    fWriter.flush();
                    fWriter.close();
                }
                catch (IOException e){
                    Log.d(TAG, "Exception Writing Notification Logs: " + e);
                }
                finally{
                    if (fWriter != null)
                        fWriter.close();
                }
            }

            // Example: a notification posted at 14:05:09.042 is written as "Posted Time: ", then
            // today's date as yyyy-MM-dd, then "14:05:09:042". The date comes from the current
            // clock; only the time of day comes from the notification.
            Calendar currentDate = Calendar.getInstance();
            SimpleDateFormat postTimeSdf = new SimpleDateFormat("HH:mm:ss:SSS");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String notificationTime;

            // When both arguments are given, the wrapper's post time is the one used.
            if (sbn != null){
                if (isPost)
                    notificationTime = "Posted Time: " + dateFormat.format(currentDate.getTime()) + " " + postTimeSdf.format(new Date(sbn.getPostTime()));
                else
                    notificationTime = "Removed Time: " + dateFormat.format(currentDate.getTime()) + " " + postTimeSdf.format(new Date(sbn.getPostTime()));
            }
            else{
                if (isPost)
                    notificationTime = "Posted Time: " + dateFormat.format(currentDate.getTime()) + " " + postTimeSdf.format(new Date(statusBarNotification.getPostTime()));
                else
                    notificationTime = "Removed Time: " + dateFormat.format(currentDate.getTime()) + " " + postTimeSdf.format(new Date(statusBarNotification.getPostTime()));
            }

            FileWriter fWriter = null;
            try{
                fWriter = new FileWriter(notificationLogsFile, true);
                if (statusBarNotification != null) {
                    // Notification.extras and these EXTRA_ keys exist from API 19, so older
                    // devices log only the object and the ticker.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        fWriter.append("\n\n" + notificationTime
                                + "\nObject: " + statusBarNotification.toString()
                                + "\nTicker: " + statusBarNotification.getNotification().tickerText
                                + "\nExtra title: " + statusBarNotification.getNotification().extras.getString(Notification.EXTRA_TITLE)
                                + "\nExtra big title: " + statusBarNotification.getNotification().extras.getString(Notification.EXTRA_TITLE + ".big")
                                + "\nExtra text: " + statusBarNotification.getNotification().extras.getString(Notification.EXTRA_TEXT)
                                + "\nExtra sub text: " + statusBarNotification.getNotification().extras.getString(Notification.EXTRA_SUB_TEXT)
                                + "\nExtra big text: " + statusBarNotification.getNotification().extras.getString(Notification.EXTRA_BIG_TEXT)
                                + "\nExtra info: " + statusBarNotification.getNotification().extras.getString(Notification.EXTRA_INFO_TEXT)
                                + "\nExtra summary: " + statusBarNotification.getNotification().extras.getString(Notification.EXTRA_SUMMARY_TEXT)
                                + "\nExtra text lines: " + statusBarNotification.getNotification().extras.getString(Notification.EXTRA_TEXT_LINES));
                    } else
                        fWriter.append("\n\n" + notificationTime
                                + "\nObject: " + statusBarNotification.toString()
                                + "\nTicker: " + statusBarNotification.getNotification().tickerText);
                }
                else{
                    // This branch is reached only when statusBarNotification is null, so the
                    // wrapper's own getters supply the package and the ticker.
                    fWriter.append("\n\n" + notificationTime
                            + "\nObject: " + sbn.toString()
                            + "\nPackage Name: " + sbn.getPackageName()
                            + "\nTicker: " + sbn.getTicker());
                }
                fWriter.flush();
                fWriter.close();
            }
            catch (IOException e){
                Log.d(TAG, "Exception Writing Notification Logs: " + e);
            }
            finally{
                // This is a second close after the one in the try block. An IOException thrown
                // here bypasses the inner catch and reaches the outer handler.
                if (fWriter != null)
                    fWriter.close();
            }
        }
        catch (Exception e){
            // Any other failure, such as a null argument, ends here and is only logged, so callers
            // never receive an exception.
            Log.d(TAG, "Notification Dump exception" + e);
        }
    }

}
