/*
 * Reacts to any broadcast it receives by sending MainService a fixed "New message arrived" wrapper
 * under the same posted action that NotifListenerService uses. The incoming intent's contents are
 * never read.
 */
package com.prinolix.watch.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prinolix.watch.domain.SBNWrapper;
import com.prinolix.watch.notification.MainService;

public class SMSNotifReceiver extends BroadcastReceiver {

    private static String TAG = BroadcastReceiver.class.getSimpleName();

    public static final String ACTION_SBN_POSTED = "com.connectedevice.action.SBN_POSTED";

    @Override
    public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "SMS Receiver");
            Intent i = new Intent(ACTION_SBN_POSTED, null, context, MainService.class);
            // Only the timestamp differs between messages, and no sender or message body is passed
            // on.
            i.putExtra("com.connectedevice.extra.SBN", new SBNWrapper(-1, System.currentTimeMillis(),"com.android.mms", 0, null, "New message arrived", false, 5, "New message arrived"));
            context.startService(i);
    }
}
