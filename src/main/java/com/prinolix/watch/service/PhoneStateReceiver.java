/*
 * Turns phone call state changes into messages for MainService. The first broadcast received in
 * the process creates a PhoneStateMonitor and registers it with TelephonyManager; the static
 * isAlreadyListening flag keeps later broadcasts from registering another. On RINGING the monitor
 * looks up the caller's contact name, sends ACTION_RINGING with a wrapper built for the call and
 * saves the ringer mode. OFFHOOK and IDLE then send ACTION_RINGING_STOP with that same wrapper,
 * and IDLE also restores the saved ringer mode.
 */
package com.prinolix.watch.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.prinolix.watch.R;
import com.prinolix.watch.domain.SBNWrapper;
import com.prinolix.watch.notification.MainService;

public class PhoneStateReceiver extends BroadcastReceiver {

    private static String TAG = PhoneStateReceiver.class.getSimpleName();

    public static final String ACTION_RINGING = "com.connectedevice.action.RINGING";
    public static final String ACTION_RINGING_STOP = "com.connectedevice.action.RINGING_STOP";

    /**
     * The flag is static, so it spans receiver instances. The fields below are set only on the
     * instance whose onReceive did the registration.
     */
    static boolean isAlreadyListening = false;

    TelephonyManager telephony;
    private PhoneStateMonitor phoneStateMonitor;
    private Context mContext;
    AudioManager audioManager;

    private class PhoneStateMonitor extends PhoneStateListener {
        /**
         * This holds the ringer mode that IDLE restores. isIncomingCall decides whether OFFHOOK
         * may overwrite it.
         */
        private int ringerMode;
        /**
         * This is the wrapper for the call that last rang. It stays non-null from RINGING until
         * IDLE.
         */
        SBNWrapper sbn = null;
        private String name = null;
        private boolean isIncomingCall = false;

        public PhoneStateMonitor() {
            Log.d(TAG, "PhoneStateMonitor created");
            // listen() reports the current state at once, often IDLE, which restores this mode.
            ringerMode = audioManager.getRingerMode();
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(TAG,"CALL_STATE_IDLE");
                    // sbn is reset here, so later IDLE or OFFHOOK events, including one from an
                    // outgoing call, do not send ACTION_RINGING_STOP with the last caller's
                    // wrapper.
                    if(sbn != null) {
                        Intent intent = new Intent(ACTION_RINGING_STOP, null, mContext.getApplicationContext(), MainService.class);
                        intent.putExtra("com.connectedevice.extra.SBN", sbn);
                        mContext.startService(intent);
                        sbn = null;
                    }

                    try {
                        // Restores the mode saved at RINGING, or at OFFHOOK for an outgoing call
                        // (at registration before any call).
                        // Failures are only printed, so the restore is best effort.
                        audioManager.setRingerMode(ringerMode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isIncomingCall = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(TAG,"CALL_STATE_OFFHOOK");
                    // Answering a call does not clear sbn, so the same wrapper is sent with
                    // ACTION_RINGING_STOP again when the call reaches IDLE.
                    if(sbn != null) {
                        Intent intent = new Intent(ACTION_RINGING_STOP, null, mContext.getApplicationContext(), MainService.class);
                        intent.putExtra("com.connectedevice.extra.SBN", sbn);
                        mContext.startService(intent);
                    }

                    // For an incoming call, the mode saved at RINGING is kept. Only an outgoing
                    // call, which reaches OFFHOOK without RINGING, saves the mode here.
                    if (!isIncomingCall) {
                        try {
                            ringerMode = audioManager.getRingerMode();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG,"CALL_STATE_RINGING");
                    // incomingNumber may be null or empty, and in that case the name becomes the
                    // "unknown" string resource.
                    name = getContactName(mContext, incomingNumber);
                    // The looked-up name fills two constructor arguments as well as the extra
                    // title, and the raw number goes in as the extra text.
                    sbn = new SBNWrapper(-1, System.currentTimeMillis(), "com.android.phone", 0, null, name, false, 3, name);
                    sbn.setExtraTitle(name);
                    sbn.setExtraText(incomingNumber);

                    Intent intent = new Intent(ACTION_RINGING, null, mContext.getApplicationContext(), MainService.class);
                    intent.putExtra("com.connectedevice.extra.SBN", sbn);
                    mContext.startService(intent);

                    try {
                        // The mode is read when ringing starts, so IDLE puts this mode back even
                        // if it changes during the call.
                        ringerMode = audioManager.getRingerMode();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // This keeps the OFFHOOK branch from replacing the saved mode once this call
                    // is answered.
                    isIncomingCall = true;
                    break;
            }
        }

        private String getContactName(final Context context, String number) {

            Log.d(TAG, String.format("getContactName: number: %s", number));

            // The reassignment of number only feeds the log line; the caller receives the resource
            // string.
            if (number == null || number.length() == 0)  {
                number = "Unknown number";
                Log.d(TAG, number);
                return context.getResources().getString(R.string.unknown);
            }
            String name = number;

            // Example: for "5551234" with no matching contact, name stays "5551234". Any
            // exception, such as a SecurityException, also leaves the number as the result.
            try {
                String[] projection = { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID };

                // encode the phone number and build the filter URI
                Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

                // query time
                final Cursor contactLookup = context.getContentResolver().query(contactUri, projection, null, null, null);

                if (contactLookup != null) {
                    if (contactLookup.moveToFirst()) {
                        // When several contacts share the number, only the first matching row is
                        // used.
                        name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        Log.v(TAG, String.format("Contact Found for %s", number));
                        Log.v(TAG, String.format("Contact name  = %s", name));
                    } else  {
                        Log.v(TAG, String.format("Contact Not Found @ %s", number));
                    }
                    contactLookup.close();
                }
            } catch (Exception ex)  {
                Log.e(TAG, "Error getting contact name", ex);
            }

            return name;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG,"onReceive");
        if (!isAlreadyListening) {
            mContext = context;
            telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            phoneStateMonitor = new PhoneStateMonitor();
            telephony.listen(phoneStateMonitor, PhoneStateListener.LISTEN_CALL_STATE);
            isAlreadyListening = true;
        }
    }

    /**
     * BroadcastReceiver has no onDestroy callback, so this runs only when called directly.
     * LISTEN_NONE stops call state events for the monitor stored on this instance.
     */
    public void onDestroy() {
        telephony.listen(phoneStateMonitor, PhoneStateListener.LISTEN_NONE);
    }
}
