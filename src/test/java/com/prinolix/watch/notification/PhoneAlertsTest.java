/*
 * Drives the app's alert paths the way Android calls them, with a connected watch, and compares
 * what reaches the watch's data channel as hex strings. Notifications go straight into a
 * NotifListenerService built with create, while calls, SMS and battery arrive as broadcasts or
 * telephony state changes. Either way, the test hands MainService its started intents with
 * deliver, then received waits for writes to stop and clears them. Stored notifications are
 * checked through DatabaseHelper's unseen list, and category switches go through the default
 * preferences plus NotifCategories.
 */
package com.prinolix.watch.notification;

import static com.prinolix.watch.api.WatchLibrary.until;
import static com.prinolix.watch.notification.AppServices.deliver;
import static com.prinolix.watch.notification.AppServices.received;
import static com.prinolix.watch.notification.AppServices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.application.TestCDApplication;
import com.prinolix.watch.domain.DatabaseHelper;
import com.prinolix.watch.domain.SBNWrapper;
import com.prinolix.watch.service.NotifListenerService;
import com.prinolix.watch.stubs.StandInContacts;
import com.prinolix.watch.stubs.StandInWatch;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's notifications, calls, messages and battery, as Android delivers them, on the watch. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAlertsTest {
    private Application app;
    private StandInWatch watch;

    @Before
    public void connect() {
        app = RuntimeEnvironment.getApplication();
        watch = TestCDApplication.connectWatch();
        // Drains what the connection itself wrote, so each test compares only its own messages.
        received(watch);
    }

    /**
     * Ticker and title are both the given text, on channel "c" with icon id 1; a null ticker gives
     * a notification with neither.
     */
    private StatusBarNotification posted(String packageName, int id, String ticker) {
        Notification notification = new Notification.Builder(app, "c").setSmallIcon(1).setTicker(ticker)
                .setContentTitle(ticker).build();
        // The package is also used as the op package, with no tag, uid 10001 and the current time
        // as post time.
        return new StatusBarNotification(packageName, packageName, id, null, 10001, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    private List<SBNWrapper> unseen() {
        return DatabaseHelper.getInstance(app).getAllSbnsBySeen(false);
    }

    private void switchCategory(String preference, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(preference, on).commit();
        // Rebuilding the alert masks makes the new switch take effect for the next notification.
        NotifCategories.getInstance(app).SetAlertMasks();
    }

    @Test
    public void aKnownAppsNotificationsAreStoredAndCountedOnTheWatch_removalResendsTheCount_theAcknowledgeClearsAll() {
        NotifListenerService listener = Robolectric.buildService(NotifListenerService.class).create().get();
        StatusBarNotification first = posted("com.twitter.android", 1, "Ann: hello");
        // Calls the listener directly as Android would, keeping the first notification to remove
        // later.
        listener.onNotificationPosted(first);
        listener.onNotificationPosted(posted("com.twitter.android", 2, "Bob: hi"));
        // Hands MainService the intents the posts started; two posts give two messages and two
        // unseen entries.
        deliver();
        assertEquals(List.of("090901", "090902"), received(watch));
        assertEquals(2, unseen().size());

        // Removing the first resends one message, and only the second notification stays unseen.
        listener.onNotificationRemoved(first);
        deliver();
        assertEquals(List.of("090901"), received(watch));
        assertEquals("Bob: hi", unseen().get(0).getCwTicker());

        // The watch's acknowledge marks every stored notification seen and sends one more message.
        watch.acknowledgeAlert();
        until(() -> unseen().isEmpty());
        assertEquals(List.of("090900"), received(watch));
    }

    @Test
    public void aMissedCallNotificationWithATitleAloneIsStoredUnderThatTitle() {
        NotifListenerService listener = Robolectric.buildService(NotifListenerService.class).create().get();
        // The telecom package with its title as the only text; that title is what gets stored as
        // the ticker.
        listener.onNotificationPosted(posted("com.android.server.telecom", 1, "Missed call"));
        deliver();
        assertEquals(1, unseen().size());
        assertEquals("Missed call", unseen().get(0).getCwTicker());
    }

    @Test
    public void aZelloCountWithoutATitleGoesToANordicWatchWithItsTicker() {
        // the watch comes back as a Nordic one
        watch.setDeviceInfo("0080_01_02_0003", "05_00_0010", "ABCD_00_000_000", new byte[] {0x01, (byte) 0x97, 0x00, 0x10, 0x00, 0x00, 0x01});
        // The link is dropped and restored so the watch connects again with the device info just
        // set.
        watch.dropLink();
        until(() -> ICDServiceImpl.getInstance().getConnectionState() == CDEnums.CDConnectionState.DISCONNECTED);
        watch.putInRange();
        until(() -> ICDServiceImpl.getInstance().getConnectionState() == CDEnums.CDConnectionState.CONNECTED);
        // Discards the reconnect's own writes.
        received(watch);
        // No content title, so only the ticker and the package are there to go on.
        Notification notification = new Notification.Builder(app, "c").setSmallIcon(1).setTicker("2 new messages").build();
        notification.flags = 98;
        NotifListenerService listener = Robolectric.buildService(NotifListenerService.class).create().get();
        listener.onNotificationPosted(new StatusBarNotification("com.loudtalks", "com.loudtalks", 1, null, 10001, 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        // "2 new messages" is 14 UTF-8 bytes, under the 18 that text puts in its first message, so
        // text yields a single message here.
        deliver();
        // the message, then the title "Zello", then the count
        assertEquals(List.of(text("2 new messages").get(0), "CD015A656C6C6F", "090901"), received(watch));
    }

    @Test
    public void aSwitchedOffCategoryAnUnknownAppAndASocialPostWithoutTextSendNothing() {
        NotifListenerService listener = Robolectric.buildService(NotifListenerService.class).create().get();
        // With the social category off, the first post is dropped there; switching it back on
        // before the other two shows that those are dropped for their own reasons, an unknown
        // package and a missing ticker.
        switchCategory("set_on_alarm_social", false);
        listener.onNotificationPosted(posted("com.twitter.android", 1, "Ann: hello"));
        deliver();
        switchCategory("set_on_alarm_social", true);
        listener.onNotificationPosted(posted("org.example.unknown", 2, "Ann: hello"));
        listener.onNotificationPosted(posted("com.twitter.android", 3, null));
        deliver();
        assertEquals(List.of(), received(watch));
        assertTrue(unseen().isEmpty());
    }

    @Test
    public void aRingingCallAlertsTheWatchWithTheCallersName_theAcknowledgeSilencesIt_idleStopsIt() {
        // Registers a contacts provider that maps the calling number to a name, for the caller
        // lookup.
        Robolectric.setupContentProvider(StandInContacts.class, ContactsContract.AUTHORITY).put("+15551234", "Ann Lee");
        AudioManager audio = app.getSystemService(AudioManager.class);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // An initial phone-state broadcast; the ringer must still be normal afterwards.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        until(() -> true);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // Ringing with that number; the first two messages are the name's text, short enough for
        // one message, and the alert.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15551234");
        deliver();
        assertEquals(alert(text("Ann Lee"), "090301"), received(watch).subList(0, 2));
        until(() -> received(watch).contains("090001")); // the watch rings every second

        // Acknowledging on the watch silences the phone's ringer.
        watch.acknowledgeAlert();
        until(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
        // Drops the repeated ring messages before the call ends.
        received(watch);
        // Back to idle: the name is sent again with a different closing alert message, and the
        // ringer returns to normal.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        deliver();
        assertEquals(alert(text("Ann Lee"), "090300"), received(watch));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void aReceivedSmsIsAMessageAlert() {
        // An SMS broadcast with no extras; the watch still gets a fixed text and the alert.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        until(() -> true);
        deliver();
        assertEquals(alert(text("New message arrived"), "090501"), received(watch));
    }

    @Test
    public void theBatteryPercentageGoesToTheWatchWhileItsSwitchIsOn() {
        // Sticky, as Android sends battery changes; 15% is stored as a low-battery entry, 10% as a
        // critical one.
        app.sendStickyBroadcast(battery(15));
        until(() -> true);
        deliver();
        assertEquals(List.of("200F"), received(watch));
        assertEquals("com.prinolix.low.battery", unseen().get(0).getPackageName());
        app.sendStickyBroadcast(battery(10));
        until(() -> true);
        deliver();
        assertEquals(List.of("200A"), received(watch));
        assertEquals("com.prinolix.critical.battery", unseen().get(0).getPackageName());

        // With the battery switch off, 14% sends nothing.
        switchCategory("set_on_alarm_battery", false);
        app.sendStickyBroadcast(battery(14));
        until(() -> true);
        deliver();
        assertEquals(List.of(), received(watch));
    }

    /**
     * The texts in order, then the alert message last.
     */
    private static List<String> alert(List<String> texts, String alert) {
        List<String> messages = new ArrayList<String>(texts);
        messages.add(alert);
        return messages;
    }

    /**
     * Scale 100 makes the level a percentage directly.
     */
    private static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
    }
}
