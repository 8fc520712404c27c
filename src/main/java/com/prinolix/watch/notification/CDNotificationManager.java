/*
 * Turns notification events from the phone into unseen counts and alerts on a connected watch, and
 * keeps an in-memory unseen list in step with database rows. handleAction takes each incoming
 * intent and sends it through per-package filters (shallHandlePosted or shallHandleRemoved).
 * Accepted posts go into unseenList and the database, and the watch gets the new count for that
 * category. Removals and acknowledgements mark entries as seen and send a lower or zero count. All
 * state is static and is set by the constructor, so it must run before any static helper,
 * repeating alert timer or delayed resend uses mContext, mCDLib or unseenList.
 */
package com.prinolix.watch.notification;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.prinolix.watch.R;
import com.prinolix.watch.activity.DemoModeActivity;
import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ICDService;
import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.ICDServiceCallbacks_v4;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.domain.DatabaseHelper;
import com.prinolix.watch.domain.SBNWrapper;
import com.prinolix.watch.utilities.AnalyticSDKUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Both callbacks feed the same delayed full resend: a connection transition and a ringer start
 * each schedule updateWatchForAll 10 seconds later.
 */
public class CDNotificationManager implements ICDServiceCallbacks_v2.OnConnectionStateChangeListener,
        ICDServiceCallbacks_v4.OnNotificationRingerStatusChanged {

    public final static String ACTION_SBN_ADDED = "com.connectedevice.action.SBN_ADDED";
    public final static String ACTION_SBN_SEEN = "com.connectedevice.action.SBN_SEEN";
    public final static String ACTION_ALL_SBN_CLEARED = "com.connectedevice.action.ALL_SBN_CLEARED";
    public final static String ACTION_ALL_SBN_SEEN = "com.connectedevice.action.ALL_SBN_SEEN";
    public final static String ACTION_SBN_SEEN_FOR_CATEGORY = "com.connectedevice.action.SBN_SEEN_FOR_CATEGORY";
    public final static String ACTION_SBN_CLEARED_FOR_CATEGORIES = "com.connectedevice.action.SBN_CLEARED_FOR_CATEGORIES";

    /**
     * The value is the same literal that handleAction reads from incoming intents, so posted and
     * broadcast intents use one extra key.
     */
    public final static String EXTRA_SBN = "com.connectedevice.extra.SBN";
    public final static String EXTRA_CATEGORY = "com.connectedevice.extra.CATEGORY";
    public final static String EXTRA_CATEGORIES = "com.connectedevice.extra.CATEGORIES";

    private static String TAG = CDNotificationManager.class.getSimpleName();
    /**
     * Every field from here to isTimelyAssigned is static, so a second instance replaces the
     * context, service and unseen list that the first instance's callbacks and timers read.
     */
    private static Context mContext = null;
    private static boolean mConnected = false;
    private static ICDService mCDLib;
    /**
     * Holds notifications not yet seen, in the order they were added. Readers copy and reverse it
     * so that the newest entry is found first. Removal always goes through an Iterator so that
     * entries can be dropped inside the loop.
     */
    private static ArrayList<SBNWrapper> unseenList;
    /**
     * Holds the first accepted Skype call notification until its removal arrives. While it is set,
     * later Skype call posts are dropped.
     */
    private static SBNWrapper skypeCall = null;
    /**
     * Maps a notification ID to the last ticker accepted for it, so that a repost with an
     * unchanged ticker can be recognised and dropped.
     */
    private static SparseArray<String> nativeEmailData = new SparseArray<String>();
    /**
     * Last battery level received. updateWatchForAll resends it when a category 32 entry is
     * unseen, so the value is stored even when the battery alert is disabled.
     */
    private static int mBatteryPercentage = 100;

    /**
     * Flips on every category -4 alert, so the analytics event fires on the first send, the third,
     * and so on.
     */
    private static boolean isAlarmFired = false;

    public static PhoneAlert alert;
    public static ScheduleAlert scheduleAlert;
    /**
     * True between an accepted Timely flags-98 post and its flags-98 removal. While it is true,
     * further Timely posts are dropped.
     */
    private static boolean isTimelyAssigned = false;
    /**
     * Created on the first restartSetConnectedTimer call. A no-argument Handler posts to the
     * looper of the thread that creates it.
     */
    private Handler mHandler = null;

    /**
     * Registers for connection, acknowledge and ringer callbacks, then loads the unseen rows.
     * mConnected starts false, so the first CONNECTED report counts as a transition.
     */
    public CDNotificationManager(Context context, ICDService CDLib) {

        mContext = context;
        mCDLib = CDLib;
        mCDLib.registerOnConnectionStateChangeListener(this);
        mCDLib.registerOnAcknowledgeListener(ackListener);
        mCDLib.registerOnNotificationRingerStatusChangeListener(this);
        mConnected = false;
        unseenList = new ArrayList<SBNWrapper>();
        // Replaces the empty list with the database's unseen rows, so entries left unseen earlier
        // count toward watch totals again.
        unseenList = getAllUnseenSBN();
    }

    /**
     * Unregisters the three listeners and cancels the pending resend and both repeating timers.
     * The static list and context stay as they are.
     */
    public void stop() {

        if (mCDLib != null) {
            mCDLib.unregisterOnConnectionStateChangeListener(this);
            mCDLib.unregisterOnAcknowledgeListener(ackListener);
            mCDLib.unregisterregisterOnNotificationRingerStatusChangeListener(this);
        }
        stopSetConnectedTimer();
        stopRepeatedSimpleAlert();
        stopRepeatedSimpleScheduleAlert();

    }

    /**
     * Routes by action string. RINGING is handled exactly like a post and RINGING_STOP exactly
     * like a removal, so calls go through the same filters and unseen list as other notifications.
     */
    public void handleAction(Intent intent) {
        String action = intent.getAction();
        if ("com.connectedevice.action.SBN_POSTED".equals(action)) {
            SBNWrapper sbn = intent.getExtras().getParcelable("com.connectedevice.extra.SBN");
            handleSBNPosted(sbn);

        } else if ("com.connectedevice.action.SBN_REMOVED".equals(action)) {
            SBNWrapper sbn = intent.getExtras().getParcelable("com.connectedevice.extra.SBN");
            handleSBNRemoved(sbn);

        } else if ("com.connectedevice.action.RINGING".equals(action)) {
            SBNWrapper sbn = intent.getExtras().getParcelable("com.connectedevice.extra.SBN");
            handleSBNPosted(sbn);

        } else if ("com.connectedevice.action.RINGING_STOP".equals(action)) {
            SBNWrapper sbn = intent.getExtras().getParcelable("com.connectedevice.extra.SBN");
            handleSBNRemoved(sbn);

        } else if ("com.connectedevice.action.BATTERY_UPDATE".equals(action)) {
            SBNWrapper sbn = intent.getExtras().getParcelable("com.connectedevice.extra.SBN");
            // -1 is used when no percentage is supplied, and handleBatteryUpdate skips its battery
            // branch for any negative value.
            int batteryPercentage = intent.getIntExtra("com.connectedevice.extra.BATTERY_PERCENTAGE", -1);
            handleBatteryUpdate(sbn, batteryPercentage);

        } else if ("com.connectedevice.action.BATTERY_CRITICAL_CLEAR".equals(action)) {
            handleBatteryCriticalClear();

        } else if ("com.connectedevice.action.BATTERY_LOW_CLEAR".equals(action)) {
            handleBatteryLowClear();

        } else if ("com.prinolix.watch.activity.DevicePreferenceActivity.PREFERENCES_UPDATED".equals(action)) {
            byte[] categories = intent.getByteArrayExtra("com.prinolix.watch.activity.DevicePreferenceActivity.CATEGORIES");
            // Each category is marked seen and gets its own per-category broadcast, so an array of
            // three categories sends three broadcasts.
            for (byte category : categories)
                markSBNAsSeenForCategory(category);
        }
    }


    @Override
    public void onConnectionStateChanged(CDPeripheral peripheral, CDEnums.CDConnectionState connectionState) {
        // Any state other than CONNECTED counts as disconnected.
        boolean connected = false;

        if (connectionState == CDEnums.CDConnectionState.CONNECTED) {
            connected = true;
        } else {
            connected = false;
        }

        // Acts only on a change. A repeated CONNECTED report does not push the 10-second resend
        // further back, and a repeated disconnect does not cancel again.
        if (mConnected != connected) {
            mConnected = connected;
            if (mConnected) {
                restartSetConnectedTimer();
            } else {
                stopSetConnectedTimer();
            }
        }
    }


    /**
     * SendAlert only handles categories 1, 3, 4, 5, -3, 7, 9 and -4. For the other categories
     * listed here, entries are marked seen in the database and list, but the zero-count send only
     * logs. Category 5 already removes -3 entries, so the later -3 call finds none.
     */
    public void markAllSBNAsSeen() {
        markAsSeenForCategory((byte) 0);
        markAsSeenForCategory((byte) 1);
        markAsSeenForCategory((byte) 2);
        markAsSeenForCategory((byte) 3);
        markAsSeenForCategory((byte) 4);
        markAsSeenForCategory((byte) 5);
        markAsSeenForCategory((byte) 6);
        markAsSeenForCategory((byte) 7);
        markAsSeenForCategory((byte) 8);
        markAsSeenForCategory((byte) 9);
        markAsSeenForCategory((byte) 11);
        markAsSeenForCategory((byte) 16);
        markAsSeenForCategory((byte) 32);
        markAsSeenForCategory((byte) -16);
        markAsSeenForCategory((byte) -8);
        markAsSeenForCategory((byte) -7);
        markAsSeenForCategory((byte) -4);
        markAsSeenForCategory((byte) -3);
        // Sent without a target package and with no extras. Receivers learn only that everything
        // was marked seen.
        Intent i = new Intent(ACTION_ALL_SBN_SEEN);
        mContext.sendBroadcast(i);
    }

    /**
     * Unlike markAllSBNAsSeen, the broadcast carries the category so that receivers can refresh
     * just that group.
     */
    public void markSBNAsSeenForCategory(byte category) {

        markAsSeenForCategory(category);
        Intent i = new Intent(ACTION_SBN_SEEN_FOR_CATEGORY);
        i.putExtra(EXTRA_CATEGORY, category);
        mContext.sendBroadcast(i);
    }

    public void markSBNAsSeen(SBNWrapper sbn) {

        // Matches by package and ID, so every unseen copy with that pair is removed before the
        // broadcast.
        markAsSeenForSBN(sbn);
        Intent i = new Intent(ACTION_SBN_SEEN);
        i.putExtra(EXTRA_SBN, sbn);
        i.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(i);
    }

    public ArrayList<SBNWrapper> getAllNotificationsFromDB() {

        // Reads from the database through getAllSbns, not from unseenList, so the result does not
        // come from the in-memory unseen state.
        return getAllSBN();
    }

    /**
     * Marks each category seen first, which stops the repeating alerts and sends zero counts for
     * handled categories, and then deletes all rows. Category -3 is not listed, but the category 5
     * pass already removes -3 entries.
     */
    public void clearAllNotifications() {
        markAsSeenForCategory((byte) 0);
        markAsSeenForCategory((byte) 1);
        markAsSeenForCategory((byte) 2);
        markAsSeenForCategory((byte) 3);
        markAsSeenForCategory((byte) 4);
        markAsSeenForCategory((byte) 5);
        markAsSeenForCategory((byte) 6);
        markAsSeenForCategory((byte) 7);
        markAsSeenForCategory((byte) 8);
        markAsSeenForCategory((byte) 9);
        markAsSeenForCategory((byte) 11);
        markAsSeenForCategory((byte) 16);
        markAsSeenForCategory((byte) 32);
        markAsSeenForCategory((byte) -16);
        markAsSeenForCategory((byte) -8);
        markAsSeenForCategory((byte) -7);
        markAsSeenForCategory((byte) -4);

        deleteAllSBN();
        Intent i = new Intent(ACTION_ALL_SBN_CLEARED);
        mContext.sendBroadcast(i);
    }

    /**
     * An accepted battery notification is stored and broadcast but not sent through
     * updateWatchForSBN. The watch gets the percentage call instead.
     */
    private void handleBatteryUpdate(SBNWrapper sbn, int percentage) {
        if (sbn != null) {
            // Handle the notification
            if (shallHandlePosted(sbn)) {
                addSBNToDB(sbn);
                Intent i = new Intent(ACTION_SBN_ADDED);
                i.putExtra(EXTRA_SBN, sbn);
                i.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(i);
            }

        }
        // A negative value means no reading. Zero is a valid reading and is stored and possibly
        // sent.
        if (percentage >= 0) {
            mBatteryPercentage = percentage;
            // Send the battery percentage only if the notifications for
            // BATTERY_ALERT are enabled
            if (NotifCategories.getInstance(mContext).isEnabled(NotifCategories.BATTERY_ALERT))
                mCDLib.sendBatteryPercentageToPeripheral(percentage);
        }
    }

    /**
     * Removes every unseen entry from the critical-battery package, marking each seen in the
     * database and broadcasting it singly. No count goes to the watch.
     */
    private void handleBatteryCriticalClear() {
        Iterator<SBNWrapper> iterator = unseenList.iterator();
        while (iterator.hasNext()) {
            SBNWrapper s = iterator.next();
            if (s.getPackageName().equals("com.prinolix.critical.battery")) {
                markSBNAsSeenInDBForSBN(s);
                iterator.remove();
                Intent i = new Intent(ACTION_SBN_SEEN);
                i.putExtra(EXTRA_SBN, s);
                i.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(i);
            }
        }
    }

    /**
     * Same handling as handleBatteryCriticalClear, for the low-battery package.
     */
    private void handleBatteryLowClear() {
        Iterator<SBNWrapper> iterator = unseenList.iterator();
        while (iterator.hasNext()) {
            SBNWrapper s = iterator.next();
            if (s.getPackageName().equals("com.prinolix.low.battery")) {
                markSBNAsSeenInDBForSBN(s);
                iterator.remove();
                Intent i = new Intent(ACTION_SBN_SEEN);
                i.putExtra(EXTRA_SBN, s);
                i.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(i);
            }
        }
    }

    private void handleSBNPosted(SBNWrapper sbn) {
        // Handle the notification
        if (shallHandlePosted(sbn)) {
            // The entry is added before updateWatchForSBN so that the count includes it. With two
            // unseen emails, a third post sends count 3.
            addSBNToDB(sbn);
            updateWatchForSBN(sbn);
            // Will reset timer to resend alarm to Watch
            if (sbn.getCategory() == 3) {
                // Category 3 starts a simple alert that repeats every second until the entry is
                // marked seen or acknowledged. Posting again restarts it.
                startRepeatedSimpleAlert();
            }

            if (sbn.getCategory() == 7) {
                // Category 7 starts a 60-second repeating simple alert instead.
                startRepeatedSimpleScheduleAlert();
            }

            // Send notification broadcast with the SBN rather than iterating
            // over all
            // notifications
            Intent i = new Intent(ACTION_SBN_ADDED);
            i.putExtra(EXTRA_SBN, sbn);
            i.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(i);
        }
    }

    /**
     * Starts from the category setting in shallHandle. Each later test runs even after the result
     * is already false, so side effects still happen: the Timely flag, the stored Skype call,
     * stored email tickers, and removals done by the deskclock and Sony organizer checks.
     */
    private boolean shallHandlePosted(SBNWrapper sbn) {
        boolean isEnabled = shallHandle(sbn);

        if (isEnabled) {
            // Assigns rather than clears. A Skype call passes only if no other Skype call is
            // currently stored.
            if (isSkypeCall(sbn))
                isEnabled = isSkypeCallNotifAssigned(sbn);

            if (isViberCall(sbn))
                isEnabled = false;

            if (shallFilterCall(sbn))
                isEnabled = false;

            // Ignore non cummulative email notifications
            if (isNativeEmail(sbn))
                isEnabled = isNativeEmailAssigned(sbn);

            // If the same package already has any unseen entry, the new category 32 post is
            // dropped, whatever that entry's category is.
            if (sbn.getCategory() == 32) {
                // Only one unseen notification per package for this category
                Iterator<SBNWrapper> iterator = unseenList.iterator();
                while (iterator.hasNext()) {
                    SBNWrapper s = iterator.next();
                    if (s.getPackageName().equals(sbn.getPackageName())) {
                        isEnabled = false;
                        break;
                    }
                }
            }

            if (isSentEmail(sbn))
                isEnabled = false;

            if (isUpcomingAlarm(sbn))
                isEnabled = false;
            if (isK9Notification(sbn))
                isEnabled = false;

            if (isLifestyleNotification(sbn))
                isEnabled = false;

            // A true result from isSkypeAcceptable means drop. On the post path, flags 537 is also
            // dropped.
            if (isSkypeAcceptable(sbn, true)) {
                isEnabled = false;
            }

            if (isFacebookFileTransfer(sbn))
                isEnabled = false;

            if (isFBMessangerService(sbn))
                isEnabled = false;

            if (isSonyOrganizer(sbn))
                isEnabled = false;
            if (isTextraSMS(sbn))
                isEnabled = false;
            if (isTelegramMessanger(sbn))
                isEnabled = false;
            if (isDeskclock(sbn))
                isEnabled = false;
            if (isWhatsApp(sbn))
                isEnabled = false;
            if (isGmail(sbn))
                isEnabled = false;
            if (isHandcent(sbn))
                isEnabled = false;
            if (isGoogleMessanging(sbn))
                isEnabled = false;
            if (isHtcClock(sbn))
                isEnabled = false;
            if (isQq(sbn))
                isEnabled = false;
            if (isGoogleServiceStop(sbn))
                isEnabled = false;
            if (isKik(sbn))
                isEnabled = false;
            if (isKeep(sbn))
                isEnabled = false;
            if (isHuaweiSMS(sbn))
                isEnabled = false;
            // Sets isTimelyAssigned even when an earlier test has already dropped this post, so a
            // dropped flags-98 post still blocks later Timely posts.
            if (isTimelyAlarmPost(sbn))
                isEnabled = false;
            if (isZello(sbn))
                isEnabled = false;
            if (isVKontakte(sbn))
                isEnabled = false;
            if (isSlackAcceptable(sbn))
                isEnabled = false;
            if (isKakaoAcceptable(sbn))
                isEnabled = false;
            if (isBusinessCal(sbn))
                isEnabled = false;
            if (isCloudMagic(sbn))
                isEnabled = false;
            if (isKaitenMailAcceptable(sbn))
                isEnabled = false;
            if (isGoProSMSAcceptable(sbn))
                isEnabled = false;
        }

        // An unknown package or a disabled category never reaches the per-package tests, so it
        // returns false without their side effects.
        return isEnabled;
    }

    /**
     * Returns true, meaning drop, for posts from this package whose ticker is null or empty.
     */
    private boolean isCloudMagic(SBNWrapper sbn) {
        if (isNotificationForPackage("com.cloudmagic.mail", sbn)) {
            if (sbn.getCwTicker() == null || sbn.getCwTicker().isEmpty())
                return true;
        }
        return false;
    }

    /**
     * Same rule as isCloudMagic: a null or empty ticker means drop.
     */
    private boolean isBusinessCal(SBNWrapper sbn) {
        if (isNotificationForPackage("com.appgenix.bizcal", sbn)) {
            if (sbn.getCwTicker() == null || sbn.getCwTicker().isEmpty())
                return true;
        }
        return false;
    }

    /**
     * Drops three exact flag values. Any other flags value passes.
     */
    private boolean isVKontakte(SBNWrapper sbn) {
        if (isNotificationForPackage("com.vkontakte.android", sbn)) {
            if (sbn.getFlags() == 98 || sbn.getFlags() == 2 || sbn.getFlags() == 16)
                return true;
        }
        return false;
    }

    /**
     * Flags 1 is kept. Flags 98 is kept only if the ticker contains a digit, so a ticker of "2
     * new" is kept and "new" is dropped. Every other flags value is dropped. shallHandleRemoved
     * uses the same rule.
     */
    private boolean isZello(SBNWrapper sbn) {
        if (isNotificationForPackage("com.loudtalks", sbn)) {
            if (sbn.getFlags() != 1)
                if (sbn.getFlags() == 98) {
                    String ticker = sbn.getCwTicker();
                    if (ticker == null || !ticker.matches(".*\\d+.*"))
                        return true;
                } else
                    return true;

        }
        return false;
    }

    // Fix for Timely alarm app.
    private boolean isTimelyAlarmPost(SBNWrapper sbn) {
        if (isNotificationForPackage("ch.bitspin.timely", sbn)) {
            if (sbn.getFlags() == 98 && isTimelyAssigned == false)
                isTimelyAssigned = true;
            else
                return true;
        }
        return false;
    }

    // Fix for Timely alarm app.
    private boolean isTimelyAlarmRemove(SBNWrapper sbn) {
        if (isNotificationForPackage("ch.bitspin.timely", sbn)) {
            if (sbn.getFlags() == 98)
                isTimelyAssigned = false;
            else
                return true;
        }
        return false;
    }

    // Fix for Huawei SMS. Only notifications with flags 1 are kept
    private boolean isHuaweiSMS(SBNWrapper sbn) {
        if (isNotificationForPackage("com.android.contacts", sbn)) {
            if (sbn.getFlags() != 1)
                return true;
        }
        return false;
    }

    // Fix for Keep
    private boolean isKeep(SBNWrapper sbn) {
        if (isNotificationForPackage("com.google.android.keep", sbn)) {
            if (sbn.getDefaults() == 0 && sbn.getFlags() == 0)
                return true;
        }
        return false;
    }

    // Fix for Kik
    private boolean isKik(SBNWrapper sbn) {
        // Drops when defaults is zero, whatever the flags.
        if (isNotificationForPackage("kik.android", sbn)) {
            if (sbn.getDefaults() == 0)
                return true;
        }
        return false;
    }

    /**
     * Shares one rule between two package names: defaults zero means drop.
     */
    private boolean isGoogleServiceStop(SBNWrapper sbn) {
        if (isNotificationForPackage("com.google.android.apps.plus", sbn)
                || isNotificationForPackage("com.google.android.talk", sbn)) {
            if (sbn.getDefaults() == 0)
                return true;
        }
        return false;
    }

    /**
     * Drops flags 98 only.
     */
    private boolean isQq(SBNWrapper sbn) {
        if (isNotificationForPackage("com.tencent.mobileqq", sbn)) {
            if (sbn.getFlags() == 98)
                return true;
        }

        return false;
    }

    private boolean isHtcClock(SBNWrapper sbn) {
        if (isNotificationForPackage("com.htc.android.worldclock", sbn)) {
            if (sbn.getDefaults() == 0)
                return true;
        }
        return false;
    }

    private boolean isGoogleMessanging(SBNWrapper sbn) {
        // Drops only when defaults equals 4.
        if (isNotificationForPackage("com.google.android.apps.messaging", sbn)) {
            if (sbn.getDefaults() == 4)
                return true;
        }
        return false;
    }

    private boolean isHandcent(SBNWrapper sbn) {
        if (isNotificationForPackage("com.handcent.nextsms", sbn)) {
            if (sbn.getDefaults() == 0)
                return true;

        }
        return false;
    }

    private boolean isGmail(SBNWrapper sbn) {
        if (isNotificationForPackage("com.google.android.gm", sbn)) {
            if (sbn.getDefaults() == 0)
                return true;
        }
        return false;
    }

    /**
     * Drops flags 8, flags 98, or zero defaults together with zero flags.
     */
    private boolean isWhatsApp(SBNWrapper sbn) {
        if (isNotificationForPackage("com.whatsapp", sbn)) {
            if (sbn.getFlags() == 8 || sbn.getFlags() == 98 || (sbn.getDefaults() == 0 && sbn.getFlags() == 0))
                return true;
        }
        return false;
    }

    /**
     * A flags-2 post is dropped, but first any unseen entry with the same package and ID is marked
     * seen and broadcast. This runs inside shallHandlePosted.
     */
    private boolean isDeskclock(SBNWrapper sbn) {
        if (isNotificationForPackage("com.android.deskclock", sbn)) {
            if (sbn.getFlags() == 2) {
                handleSBNRemoved(sbn);
                return true;
            }
        }
        return false;
    }

    private boolean isTelegramMessanger(SBNWrapper sbn) {
        if (isNotificationForPackage("org.telegram.messenger", sbn)) {
            // Drops flags 0, 16 and 528.
            if (sbn.getFlags() == 0 || sbn.getFlags() == 528 || sbn.getFlags() == 16)
                return true;
        }
        return false;
    }

    private boolean isTextraSMS(SBNWrapper sbn) {
        if (isNotificationForPackage("com.textra", sbn)) {
            if (sbn.getFlags() == 16)
                return true;
        }
        return false;
    }

    private boolean isSonyOrganizer(SBNWrapper sbn) {
        if (isNotificationForPackage("com.sonyericsson.organizer", sbn)) {
            // Flags 130 and 98 are dropped. The inner package test repeats the outer one, so flags
            // 0 alone decides the branch that marks the matching entry seen and then drops the
            // post.
            if (sbn.getFlags() == 130 || sbn.getFlags() == 98)
                return true;
            else if (isNotificationForPackage("com.sonyericsson.organizer", sbn)) {
                if (sbn.getFlags() == 0) {
                    handleSBNRemoved(sbn);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isFBMessangerService(SBNWrapper sbn) {
        // Drops only flags 354.
        if (isNotificationForPackage("com.facebook.orca", sbn)) {
            if (sbn.getFlags() == 354)
                return true;
        }

        return false;
    }

    private boolean isFacebookFileTransfer(SBNWrapper sbn) {
        // Drops flags 0 and 2.
        if (isNotificationForPackage("com.facebook.katana", sbn)) {
            if (sbn.getFlags() == 2 || sbn.getFlags() == 0)
                return true;
        }

        return false;
    }

    /**
     * True means drop. Skype flags 16, 25 and 793 pass, 537 passes only on removal, and 11
     * (handled as a call elsewhere) passes. Any other Skype flags value is dropped. Other packages
     * return false.
     */
    private boolean isSkypeAcceptable(SBNWrapper sbn, boolean post) {
        if (isNotificationForPackage("com.skype.raider", sbn)) {
            // These flags (537 only when removing) are let through
            if (sbn.getFlags() == 16
                    || sbn.getFlags() == 25
                    || sbn.getFlags() == 793
                    || (post == false && sbn.getFlags() == 537)) {
                return false;
            }
            // Skype calls are let through as well
            if (sbn.getFlags() != 11)
                return true;
        }

        return false;
    }

    /**
     * Drops flags 0 and 16.
     */
    private boolean isSlackAcceptable(SBNWrapper sbn) {
        if (isNotificationForPackage("com.Slack", sbn)) {
            if (sbn.getFlags() == 0 || sbn.getFlags() == 16) {
                return true;
            }
        }
        return false;
    }

    private boolean isKakaoAcceptable(SBNWrapper sbn) {
        if (sbn != null && isNotificationForPackage("com.kakao.talk", sbn)) {
            // Drops posts with a negative notification ID.
            if (sbn.getSbnID() < 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isKaitenMailAcceptable(SBNWrapper sbn) {
        if (isNotificationForPackage("com.kaitenmail.adsupported", sbn)) {
            if (sbn.getSbnID() < 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isGoProSMSAcceptable(SBNWrapper sbn) {
        if (isNotificationForPackage("com.jb.gosms", sbn)) {
            // Drops when the ID is negative, the ticker is null, or flags is 98 or 0. Any one of
            // these is enough.
            if (sbn.getSbnID() < 0 || sbn.getCwTicker() == null || sbn.getFlags() == 98 || sbn.getFlags() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * For this app's own package, only notification ID -1 passes. Every other ID is dropped.
     */
    private boolean isLifestyleNotification(SBNWrapper sbn) {
        if (isNotificationForPackage("com.prinolix.watch", sbn)) {
            if (sbn.getSbnID() != -1)
                return true;
        }
        return false;
    }

    private boolean isK9Notification(SBNWrapper sbn) {
        if (isNotificationForPackage("com.fsck.k9", sbn)) {
            if (sbn.getSbnID() < 0)
                return true;
        }
        return false;
    }

    /**
     * The first ticker for an ID passes and is stored. The same ticker again is dropped, and a
     * different ticker replaces it and passes. For ID 7: "A" passes, "A" again is dropped, "B"
     * passes. A stored null reads back as absent, so null-ticker posts always pass.
     */
    private boolean isNativeEmailAssigned(SBNWrapper sbn) {
        boolean isObjAssigned = false;

        if (nativeEmailData.get(sbn.getSbnID()) == null) {
            nativeEmailData.put(sbn.getSbnID(), sbn.getCwTicker());
            return true;
        }

        if (!nativeEmailData.get(sbn.getSbnID()).equals(sbn.getCwTicker())) {
            nativeEmailData.remove(sbn.getSbnID());
            nativeEmailData.put(sbn.getSbnID(), sbn.getCwTicker());
            return true;
        }

        return isObjAssigned;
    }

    private boolean isNativeEmail(SBNWrapper sbn) {
        // Matches by package only, whatever the flags.
        if (isNotificationForPackage("com.google.android.email", sbn))
            return true;

        return false;
    }

    private boolean isUpcomingAlarm(SBNWrapper sbn) {
        // Drops flags 2, 258 and 770.
        if (isNotificationForPackage("com.google.android.deskclock", sbn)) {
            if (sbn.getFlags() == 2 || sbn.getFlags() == 258 || sbn.getFlags() == 770)
                return true;
        }
        return false;
    }

    private boolean isSentEmail(SBNWrapper sbn) {
        // Drops flags 0 for this package.
        if (isNotificationForPackage("com.android.email", sbn)) {
            if (sbn.getFlags() == 0)
                return true;
        }
        return false;
    }

    /**
     * Exact, case-sensitive comparison against the notification's package name.
     */
    public boolean isNotificationForPackage(String packageName, SBNWrapper sbn) {
        if (sbn.getPackageName().equals(packageName)) {
            return true;
        }
        return false;
    }

    private boolean isViberCall(SBNWrapper sbn) {

        if (isNotificationForPackage("com.viber.voip", sbn)) {
            // Drops flags 3 and 99.
            if (sbn.getFlags() == 99 || sbn.getFlags() == 3)
                return true;
        }
        return false;
    }

    private boolean isSkypeCall(SBNWrapper sbn) {
        if (isNotificationForPackage("com.skype.raider", sbn)) {
            // Flags 11 marks a Skype notification as a call, both here and in isSkypeAcceptable.
            if (sbn.getFlags() == 11)
                return true;
        }

        return false;
    }

    /**
     * With no call stored, this one is stored and passes. With one stored, any other call post is
     * dropped, whether its ID matches or not, until handleSBNRemoved releases the slot.
     */
    private boolean isSkypeCallNotifAssigned(SBNWrapper sbn) {
        boolean isObjAssigned = false;

        if (skypeCall == null) {
            skypeCall = sbn;
            isObjAssigned = true;
        } else if (skypeCall.equalSbnID(sbn.getSbnID())) {
            isObjAssigned = false;
        }

        return isObjAssigned;
    }

    /**
     * Returns true, meaning drop, for phone-package notifications outside the kept IDs. Other
     * packages are never filtered here.
     */
    private boolean shallFilterCall(SBNWrapper sbn) {

        if (sbn.getPackageName().equals("com.android.phone")) {
            // Dialer notifications with these IDs are kept, all others are filtered
            if (sbn.equalSbnID(1) ||
                    sbn.equalSbnID(-1) ||
                    sbn.equalSbnID(5) ||
                    sbn.equalSbnID(6001) ||
                    sbn.equalSbnID(3)) {
                return false;
            }
            return true;
        }
        return false;
    }

    private void handleSBNRemoved(SBNWrapper sbn) {
        // A null notification is ignored, unlike the post path, which reads it without a check.
        if (sbn != null) {
            if (shallHandleRemoved(sbn)) {
                // Use the stored Skype call notification and release it
                if (isSkypeCall(sbn) && skypeCall != null && sbn.equalSbnID(skypeCall.getSbnID())) {
                    sbn = skypeCall;
                    skypeCall = null;

                }

                // Removes every unseen copy with this package and ID and sends the watch the
                // reduced count for the category.
                markAsSeenForSBN(sbn);
                Intent i = new Intent(ACTION_SBN_SEEN);
                i.putExtra(EXTRA_SBN, sbn);
                i.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(i);
            }
        }
    }

    /**
     * Runs fewer tests than the post path, so removals from most filtered packages are still
     * handled.
     */
    private boolean shallHandleRemoved(SBNWrapper sbn) {
        boolean isEnabled = shallHandle(sbn);
        if (isEnabled) {

            if (isSentEmail(sbn))
                isEnabled = false;

            if (isUpcomingAlarm(sbn))
                isEnabled = false;

            // The stored ticker is forgotten on every native email removal that reaches here, even
            // if a later test drops the removal, so the next post with that ID passes.
            if (isNativeEmail(sbn)) {
                nativeEmailData.remove(sbn.getSbnID());
            }

            if (isSkypeAcceptable(sbn, false))
                isEnabled = false;

            if (isFacebookFileTransfer(sbn))
                isEnabled = false;

            if (isFBMessangerService(sbn))
                isEnabled = false;

            // Fix for Timely alarm
            if (isTimelyAlarmRemove(sbn))
                isEnabled = false;

            if (isZello(sbn))
                isEnabled = false;
        }
        return isEnabled;
    }

    /**
     * Only packages in PACKAGE_NOTIFICATION_MAP can pass, and their alert mask must be enabled. An
     * unknown package returns false.
     */
    private boolean shallHandle(SBNWrapper sbn) {

        Log.d(TAG, String.format("checking if accept: %s", sbn.getPackageName()));
        boolean isEnabled = false;
        PackageNotification packageNotification = NotifCategories.PACKAGE_NOTIFICATION_MAP.get(sbn.getPackageName());

        if (packageNotification != null) {
            isEnabled = NotifCategories.getInstance(mContext).isEnabled(packageNotification.getAlertMask());

            // For this package, IFTTT_ALERT replaces the package's own alert mask.
            if (packageNotification.getPackageName().equals("com.ifttt.ifttt")) {
                isEnabled = NotifCategories.getInstance(mContext).isEnabled(NotifCategories.IFTTT_ALERT);
            }

            // Fills a missing ticker with a fixed string before the post is stored, so the stored,
            // broadcast and sent copies all carry it.
            if (isEnabled && isNotificationForPackage("com.yahoo.mobile.client.android.flickr", sbn)) {
                if (sbn.getCwTicker() == null) {
                    sbn.setCwTicker(mContext.getString(R.string.new_notif_arrived));
                    sbn.setTicker(mContext.getString(R.string.new_notif_arrived));
                }
            }

            // An alert category 9 package with a null ticker is rejected. An empty ticker still
            // passes.
            if (isEnabled && packageNotification.getAlertCategory() == 9) {
                if (sbn.getCwTicker() == null)
                    isEnabled = false;
            }
        }

        Log.d(TAG, String.format("result for %s is %s", sbn.getPackageName(), isEnabled));
        return isEnabled;
    }

    /**
     * Clears every unseen entry in the category and sends count 0 once, but only if at least one
     * entry matched. Asking for -3 or 5 removes both kinds, e.g. entries 5, -3 and 9 leave only 9,
     * then SendAlert(5, 0).
     */
    private static void markAsSeenForCategory(byte category) {
        boolean shallUpdateWatch = false;

        if (category == 3) {
            stopRepeatedSimpleAlert();
        }

        if (category == 7) {
            stopRepeatedSimpleScheduleAlert();
        }

        // Category -3 is handled together with category 5
        if (category == -3)
            category = 5;

        Iterator<SBNWrapper> iterator = unseenList.iterator();
        while (iterator.hasNext()) {
            SBNWrapper s = iterator.next();

            int cat = s.getCategory();

            if (cat == -3)
                cat = 5;

            if (cat == category) {
                shallUpdateWatch = true;
                // Marks by row object, while markAsSeenForSBN marks by package and ID.
                markSBNAsSeenInDB(s);
                iterator.remove();
            }
        }
        if (shallUpdateWatch) {
            SendAlert(category, 0, "", "", "", "");
        }
    }

    /**
     * Every unseen entry with this package and ID is removed. Then the database is updated and the
     * watch is told once. updateWatchForSBN recounts the category, so three unseen entries become
     * a count of 2, with message fields taken from the removed notification.
     */
    private static void markAsSeenForSBN(SBNWrapper sbn) {
        boolean shallUpdateWatchAndDB = false;

        if (sbn.getCategory() == 3) {
            stopRepeatedSimpleAlert();
        }

        if (sbn.getCategory() == 7) {
            stopRepeatedSimpleScheduleAlert();
        }

        Iterator<SBNWrapper> iterator = unseenList.iterator();
        while (iterator.hasNext()) {
            SBNWrapper s = iterator.next();

            if (s.getPackageName().equals(sbn.getPackageName())
                    && s.equalSbnID(sbn.getSbnID())) {
                shallUpdateWatchAndDB = true;
                iterator.remove();
            }
        }
        if (shallUpdateWatchAndDB) {
            markSBNAsSeenInDBForSBN(sbn);
            updateWatchForSBN(sbn);
        }
    }

    private static String getNotificationMessageForPrivate() {
        String message = "";
        // Reversing a copy makes the loop find the newest private entry without reordering
        // unseenList. Returns "" when there is none.
        ArrayList<SBNWrapper> clonedUnseenList = new ArrayList<SBNWrapper>(unseenList);
        Collections.reverse(clonedUnseenList);

        for (SBNWrapper s : clonedUnseenList) {
            if (s.getCategory() == 5 ||
                    s.getCategory() == -3) {
                message = s.getCwTicker();
                break;
            }
        }
        return message;
    }

    /**
     * Exact category match with no -3 folding. Returns the newest ticker or "".
     */
    private static String getNotificationMessageStringForCategory(int category) {
        String message = "";

        ArrayList<SBNWrapper> clonedUnseenList = new ArrayList<SBNWrapper>(unseenList);
        Collections.reverse(clonedUnseenList);
        for (SBNWrapper s : clonedUnseenList) {
            if (s.getCategory() == category) {
                message = s.getCwTicker();
                break;
            }
        }
        return message;
    }

    /**
     * Builds content from the newest entry of exactly this category. Categories without a branch,
     * or no match, return a fresh default NotifContentObj.
     */
    private static NotifContentObj getNotificationMessageForCategory(int category) {
        NotifContentObj getObj = new NotifContentObj();
        ArrayList<SBNWrapper> clonedUnseenList = new ArrayList<SBNWrapper>(unseenList);

        Collections.reverse(clonedUnseenList);
        for (SBNWrapper s : clonedUnseenList) {
            if (s.getCategory() == category) {
                if (category == 5 ||
                        category == -3) {
                    getObj = CDNotifIdentifier.getInfoPrivate(s);
                    break;
                } else if (category == 9) {
                    getObj = CDNotifIdentifier.getInfoSocial(s);
                    break;
                } else if (category == 7) {
                    getObj = CDNotifIdentifier.getInfoSchedule(s);
                    break;
                } else if (category == 1) {
                    getObj = CDNotifIdentifier.getInfoEmail(s);
                    break;
                } else if (category == 3) {
                    getObj = CDNotifIdentifier.getInfoCall(s);
                    break;
                } else if (category == 4) {
                    getObj = CDNotifIdentifier.getInfoMissedCall(s);
                    break;
                }
            }
        }
        return getObj;
    }

    /**
     * Counts exact matches only. Callers add category -3 to category 5 themselves where they need
     * both.
     */
    private static int getUnseenCountForCategory(int category) {
        int counter = 0;
        for (SBNWrapper s : unseenList)
            if (s.getCategory() == category)
                counter += 1;
        return counter;
    }

    /**
     * Clears memory and the database together so that the counts and the stored rows agree.
     */
    private static void deleteAllSBN() {
        unseenList.clear();
        deleteAllSBNInDB();
    }

    /**
     * Adds without looking for an existing entry with the same package and ID, so reposts can be
     * counted twice.
     */
    private void addSBNToDB(SBNWrapper sbn) {

        unseenList.add(sbn);

        DatabaseHelper.getInstance(mContext).createSbn(sbn);
    }

    private static void markSBNAsSeenInDB(SBNWrapper sbn) {

        DatabaseHelper.getInstance(mContext).updateSbnAsSeen(sbn);
    }

    /**
     * Updates every row with this package and ID, not one row object.
     */
    private static void markSBNAsSeenInDBForSBN(SBNWrapper sbn) {

        DatabaseHelper.getInstance(mContext).updateSbnAsSeenForPackageAndID(sbn.getPackageName(), sbn.getSbnID());
    }

    private static ArrayList<SBNWrapper> getAllSBN() {
        return DatabaseHelper.getInstance(mContext).getAllSbns();
    }

    private static ArrayList<SBNWrapper> getAllUnseenSBN() {
        // Only rows stored as unseen are loaded. The constructor uses this result as the starting
        // unseen list.
        return DatabaseHelper.getInstance(mContext).getAllSbnsBySeen(false);
    }

    private static void deleteAllSBNInDB() {
        DatabaseHelper.getInstance(mContext).deleteAll();
    }

    /**
     * A missing active peripheral takes the non-Nordic path.
     */
    private static void updateWatchForSBN(SBNWrapper sbn) {
        String message = "";
        int count = getUnseenCountForCategory(sbn.getCategory());

        CDPeripheral cdPeripheral = mCDLib.getActivePeripheral();

        if (cdPeripheral != null && cdPeripheral.isNordic()) {
            // Nordic peripherals get message, title, date and subtitle from CDNotifIdentifier.
            // Other peripherals get only a ticker, for categories 3, 7, 5 and -3.
            NotifContentObj passObj = CDNotifIdentifier.getNotifSendInfo(sbn);
            Log.d("NotifRecord", "updateWatchForSBN, alertcategory: " + sbn.getCategory() + ", count: " + count);
            Log.d("NotifRecord", " message: " + passObj.getMessage() + " ,title: " + passObj.getTitle() + " ,time: " + passObj.getDate());

            SendAlert((byte) sbn.getCategory(), count, passObj.getMessage(), passObj.getTitle(), passObj.getDate(), passObj.getSubtitle());
        } else {
            if (sbn.getCategory() == 3
                    || sbn.getCategory() == 7
                    || sbn.getCategory() == 5
                    || sbn.getCategory() == -3)
                message = sbn.getCwTicker();

            SendAlert((byte) sbn.getCategory(), count, message, "", "", "");
        }
    }

    /**
     * Resends the current unseen state of every category, 10 s after connecting or after a ringer
     * start. The isEnabled masks gate categories 1 (EMAIL_ALERT), 3, 4 and 6 (CALL_ALERT), 5 and
     * -3 (PRIVATE_ALERT), 7 (SCHEDULE_ALERT) and 9 (SOCIAL_ALERT). The other categories are sent
     * whenever they have unseen entries.
     */
    private static void updateWatchForAll() {
        String message;
        int count;
        NotifContentObj passObj = new NotifContentObj();
        Log.d(TAG, "updateWatchForAll");

        NotifCategories notifCat = NotifCategories.getInstance(mContext);
        CDPeripheral cdPeripheral = mCDLib.getActivePeripheral();

        count = getUnseenCountForCategory(0);
        // Category 0 and the other categories not handled in SendAlert reach its default branch,
        // which only logs. They are still counted here.
        if (count > 0)
            SendAlert((byte) 0, count, "", "", "", "");

        if (notifCat.isEnabled(NotifCategories.EMAIL_ALERT)) {
            count = getUnseenCountForCategory(1);
            passObj = getNotificationMessageForCategory(1);
            if (count > 0)
                SendAlert((byte) 1, count, passObj.getMessage(), passObj.getTitle(), passObj.getDate(), passObj.getSubtitle());
        }

        count = getUnseenCountForCategory(2);
        if (count > 0)
            SendAlert((byte) 2, count, "", "", "", "");

        if (notifCat.isEnabled(NotifCategories.CALL_ALERT)) {
            count = getUnseenCountForCategory(3);
            passObj = getNotificationMessageForCategory(3);
            if (count > 0)
                SendAlert((byte) 3, count, passObj.getMessage(), passObj.getTitle(), passObj.getDate(), passObj.getSubtitle());
        }

        if (notifCat.isEnabled(NotifCategories.CALL_ALERT)) {
            count = getUnseenCountForCategory(4);
            passObj = getNotificationMessageForCategory(4);
            if (count > 0)
                SendAlert((byte) 4, count, passObj.getMessage(), passObj.getTitle(), passObj.getDate(), passObj.getSubtitle());
        }

        if (notifCat.isEnabled(NotifCategories.PRIVATE_ALERT)) {
            count = getUnseenCountForCategory(5);
            // Private totals combine categories 5 and -3 and are sent as category 5. With two
            // entries of 5 and one of -3, count 3 is sent.
            count += getUnseenCountForCategory(-3);
            if (count > 0) {
                if (cdPeripheral != null && cdPeripheral.isNordic()) {
                    // Only exact category 5 entries are searched, so if every private entry is -3,
                    // the Nordic path sends default content with the combined count.
                    passObj = getNotificationMessageForCategory(5);
                    SendAlert((byte) 5, count, passObj.getMessage(), passObj.getTitle(), passObj.getDate(), passObj.getSubtitle());
                } else {
                    message = getNotificationMessageForPrivate();
                    SendAlert((byte) 5, count, message, "", "", "");
                }
            }
        }

        if (notifCat.isEnabled(NotifCategories.CALL_ALERT)) {
            count = getUnseenCountForCategory(6);
            if (count > 0)
                SendAlert((byte) 6, count, "", "", "", "");
        }

        if (notifCat.isEnabled(NotifCategories.SCHEDULE_ALERT)) {
            count = getUnseenCountForCategory(7);
            if (count > 0) {
                if (cdPeripheral != null && cdPeripheral.isNordic()) {
                    passObj = getNotificationMessageForCategory(7);
                    SendAlert((byte) 7, count, passObj.getMessage(), passObj.getTitle(), passObj.getDate(), passObj.getSubtitle());
                } else {
                    message = getNotificationMessageStringForCategory(7);
                    SendAlert((byte) 7, count, message, "", "", "");
                }
            }
        }

        count = getUnseenCountForCategory(8);
        if (count > 0)
            SendAlert((byte) 8, count, "", "", "", "");

        if (notifCat.isEnabled(NotifCategories.SOCIAL_ALERT)) {
            count = getUnseenCountForCategory(9);
            if (count > 0) {
                passObj = getNotificationMessageForCategory(9);
                SendAlert((byte) 9, count, passObj.getMessage(), passObj.getTitle(), passObj.getDate(), passObj.getSubtitle());
            }
        }

        count = getUnseenCountForCategory(11);
        if (count > 0)
            SendAlert((byte) 11, count, "", "", "", "");

        count = getUnseenCountForCategory(16);
        if (count > 0)
            SendAlert((byte) 16, count, "", "", "", "");

        // Sends the stored battery level rather than an alert, and does not check the battery
        // alert setting.
        if (getUnseenCountForCategory(32) > 0)
            mCDLib.sendBatteryPercentageToPeripheral(mBatteryPercentage);

        count = getUnseenCountForCategory(-16);
        if (count > 0)
            SendAlert((byte) -16, count, "", "", "", "");

        count = getUnseenCountForCategory(-8);
        if (count > 0)
            SendAlert((byte) -8, count, "", "", "", "");

        count = getUnseenCountForCategory(-7);
        if (count > 0)
            SendAlert((byte) -7, count, "", "", "", "");

        count = getUnseenCountForCategory(-4);
        if (count > 0)
            SendAlert((byte) -4, count, "", "", "", "");
    }

    /**
     * Maps a category number to an alert type on the service. Categories without a case are only
     * logged.
     */
    private static void SendAlert(byte packageAlertCategory, int count, String message, String title, String time,
                                  String subtitle) {

        switch (packageAlertCategory) {
            case 3:
                // Both branches make the same call, so a count of 1 and any other count are sent
                // the same way.
                if (count == 1)
                    mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.INCOMING_CALL_ALERT, message, count, title, time, subtitle);
                else
                    mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.INCOMING_CALL_ALERT, message, count, title, time, subtitle);
                break;
            case -3:
            case 5:
                mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.PRIVATE_ALERT, message, count, title, time, subtitle);
                break;
            case 9:
                mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.SOCIAL_ALERT, message, count, title, time, subtitle);
                break;
            case 4:
                mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.MISSED_CALL_ALERT, message, count, title, time, subtitle);

                break;
            case 7:
                if (count == 1)
                    mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.SCHEDULE_ALERT, message, count, title, time, subtitle);
                else
                    mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.SCHEDULE_ALERT, message, count, title, time, subtitle);

                break;
            case 1:
                mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.EMAIL_ALERT, message, count, title, time, subtitle);
                break;
            case -4:
                // Sends a null message. The flag flips on each send, so the analytics event fires
                // every second time: the first send fires it, the second clears the flag.
                mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.ALARM_ALERT, null, count, title, time, subtitle);
                if (isAlarmFired == true) {
                    isAlarmFired = false;
                } else {
                    isAlarmFired = true;
                    AnalyticSDKUtil.onEvent("alarm.fired");
                }
                break;
            default:
                Log.e(TAG, String.format("not configured to send alarms for category %s", packageAlertCategory));
        }
    }

    /**
     * Any running alert is cancelled first, so only one repeating timer exists at a time.
     */
    public static void startRepeatedSimpleAlert() {
        stopRepeatedSimpleAlert();
        Log.d(TAG, "Start repeated simple alert");
        // PhoneAlert(1) first fires after 1 second and then every second.
        alert = new PhoneAlert(1);
    }

    public static void stopRepeatedSimpleAlert() {
        if (alert != null) {
            Log.d(TAG, "Stop repeated simple alert");
            // cancel stops future runs on the timer thread, and purge drops cancelled tasks from
            // its queue.
            alert.timer.cancel();
            alert.timer.purge();
            alert = null;
        }
    }

    final ICDServiceCallbacks_v2.OnAcknowledgeListener ackListener = new ICDServiceCallbacks_v2.OnAcknowledgeListener() {
        // Runs when the watch acknowledges. During ringing it silences the ringer and stops the
        // repeating call alert but leaves the unseen state alone. Otherwise it marks everything
        // seen.
        @Override
        public void onAcknowledge() {

            Log.d(TAG, "onAcknowledge");
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                try {
                    // Exceptions from changing the ringer mode are printed and ignored, so
                    // acknowledgement handling continues.
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (DevInfo.isNexus5() && DevInfo.isLollipopOrAbove()) {
                    try {
                        // On the device and version that DevInfo checks, the mode is set again to
                        // vibrate right after silent.
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                stopRepeatedSimpleAlert();

            }

            // The call state is read a second time, so a call that stops ringing between the two
            // reads takes both branches.
            if (tm.getCallState() != TelephonyManager.CALL_STATE_RINGING)
                markAllSBNAsSeen();

            DemoModeActivity.clearWatchForAllDemoNotifications();
        }
    };

    /**
     * Uses its own Timer thread. The first tick comes after the given number of seconds, then one
     * every period: ScheduleAlert(60) first fires at 60 s, then at 120 s.
     */
    public static class ScheduleAlert {

        Timer timer;

        public ScheduleAlert(int seconds) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new ScheduleAlertTask(), seconds * 1000, seconds * 1000);
        }

        class ScheduleAlertTask extends TimerTask {
            public void run() {
                // Ticks while disconnected are only logged, not queued, so no backlog is sent on
                // reconnect.
                if (mCDLib.getConnectionState() == CDEnums.CDConnectionState.CONNECTED) {
                    Log.d(TAG, "sending simple schedule alert");
                    mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.SIMPLE_ALERT, null, 1, "", "", "");
                } else {
                    Log.w(TAG, "Not connected to device");
                }
            }
        }
    }

    public static class PhoneAlert {

        Timer timer;

        /**
         * The first tick always comes after 1 second, whatever the period. The argument sets only
         * the repeat interval.
         */
        public PhoneAlert(int seconds) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new PhoneAlertTask(), 1 * 1000, seconds * 1000);
        }

        class PhoneAlertTask extends TimerTask {
            public void run() {
                if (mCDLib.getConnectionState() == CDEnums.CDConnectionState.CONNECTED) {
                    Log.d(TAG, "sending simple alert");
                    mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.SIMPLE_ALERT, null, 1, "", "", "");
                } else {
                    Log.w(TAG, "Not connected to device");
                }
            }
        }
    }

    @Override
    public void onNotificationRingerStatusChanged(boolean isStart) {
        // A ringer start schedules the same 10-second full resend as a connection, and a ringer
        // stop cancels it.
        if (isStart) {
            restartSetConnectedTimer();
        } else {
            stopSetConnectedTimer();
        }
    }

    /**
     * Cancels any running schedule timer first, so repeated category 7 posts keep only one
     * 60-second timer.
     */
    private static void startRepeatedSimpleScheduleAlert() {
        stopRepeatedSimpleScheduleAlert();
        Log.d(TAG, "Start repeated simple schedule alert");
        scheduleAlert = new ScheduleAlert(60);
    }

    private static void stopRepeatedSimpleScheduleAlert() {
        if (scheduleAlert != null) {
            Log.d(TAG, "Stop repeated simple schedule alert");
            scheduleAlert.timer.cancel();
            scheduleAlert.timer.purge();
            scheduleAlert = null;
        }
    }

    /**
     * A single stored instance lets removeCallbacks find and drop pending runs.
     */
    final Runnable setConnectedRunnable = new Runnable() {
        @Override
        public void run() {
            updateWatchForAll();
        }
    };

    private void restartSetConnectedTimer() {
        if (mHandler == null)
            mHandler = new Handler();

        // Dropping the pending run first means several triggers make one resend, 10 s after the
        // latest: a connect at 0 s and a ringer start at 4 s give one resend at 14 s.
        mHandler.removeCallbacks(setConnectedRunnable);
        mHandler.postDelayed(setConnectedRunnable, 10000);
    }

    private void stopSetConnectedTimer() {
        // Without a Handler nothing was ever posted, so there is nothing to cancel.
        if (mHandler != null)
            mHandler.removeCallbacks(setConnectedRunnable);
    }
}
