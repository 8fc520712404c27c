/*
 * Runs with the app's own application, so CDApplication binds MainService once the main looper is
 * idled, and MainService starts the watch library. The tests read the service's foreground
 * notification, send a connectivity broadcast, push watch lifestyle reports through to the UA
 * SDK's activity time series, and move a screen through its lifecycle to see the app enter and
 * leave the foreground. TestCDApplication.connectWatch supplies a connected watch where one is
 * needed.
 */
package com.prinolix.watch.notification;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.prinolix.watch.activity.ConnectionTroubleMessageActivity;
import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ICDService;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.application.CDApplication;
import com.prinolix.watch.application.TestCDApplication;
import com.prinolix.watch.stubs.StandInWatch;
import com.prinolix.watch.uasdk.UASdkUtil;
import com.prinolix.watch.uasdk.UAService;
import com.prinolix.watch.utilities.Preferences;

import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainService as the app starts it: bound by CDApplication, holding the watch library. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The notification posted under id 2014, the same id the service runs in the foreground with.
     */
    private Notification status() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2014);
    }

    @Test
    public void theAppStartsMainServiceInTheForegroundWithAStatusThatFollowsTheWatch() {
        // Idling lets the bind complete, so mMainService is set before AppServices reads it.
        shadowOf(Looper.getMainLooper()).idle();
        MainService service = AppServices.mainService();
        assertEquals(2014, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("No watch connected", shadowOf(status()).getContentText());
        // The status must name a channel that the app has created.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(status().getChannelId()));

        TestCDApplication.connectWatch();
        assertEquals("Cogito is connected", shadowOf(status()).getContentText());
        assertTrue(service.getCDLibInstance().getConnectedPeripheral() != null);
    }

    @Test
    public void connectivityChangesReachNetworkChangeReceiverWhileMainServiceRuns() {
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the broadcast below reads as the network being lost.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A nonzero epoch shows that the receiver, registered while MainService runs, recorded
        // when the network went away.
        assertNotEquals(0, Preferences.getInstance(app).getLong(Preferences.PrefKey.NO_NETWORK_EPOCH));
    }

    @Test
    public void theWatchsActivityReportReachesTheFitnessPlatform() {
        StandInWatch watch = TestCDApplication.connectWatch();
        ICDService lib = ICDServiceImpl.getInstance();
        lib.registerUser(new CDUser("ann@example.org", "secret", "Ann", "Lee", new GregorianCalendar(1990, 4, 1), null,
                "Female", 170, 60000, CDUser.CDLifestyle.ACTIVE), registered -> { });
        lib.enableActivity(true);
        // Logs in with the UA SDK and stores the returned user through UASdkUtil.setLoggedInUser.
        UASdkUtil.getUa().login("code", (user, error) -> UASdkUtil.setLoggedInUser(user));

        int now = (int) (System.currentTimeMillis() / 1000);
        // The first report is 120 s old; the asserted 300 steps and epoch now - 120 are its own.
        watch.sendLifestyleReport(now - 120, 300, 40, 15, 5);
        watch.sendLifestyleReport(now, 200, 40, 15, 5); // a report after a gap closes the run before it
        // Each pass advances the main looper by a minute, letting work posted with a delay run,
        // until a series entry appears.
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
            return !UASdkUtil.getUa().getActivityTimeSeries().isEmpty();
        });
        assertEquals(300, UASdkUtil.getUa().getActivityTimeSeries().get(0).steps);
        assertEquals(now - 120, UASdkUtil.getUa().getActivityTimeSeries().get(0).epoch);
    }

    @Test
    public void aScreenResumedBringsTheAppToTheForegroundWhichReconnectsTheWatch_leavingItSendsItBack() {
        StandInWatch watch = TestCDApplication.connectWatch();
        ICDService lib = ICDServiceImpl.getInstance();
        // Disconnects first, so the foreground change, not the earlier connection, is what brings
        // the watch back.
        lib.disconnectPeripheral(lib.getConnectedPeripheral());
        until(() -> !watch.isConnected() && lib.getConnectionState() == CDEnums.CDConnectionState.DISCONNECTED);

        // setup creates, starts and resumes the screen, which is what marks the app foregrounded.
        ActivityController<ConnectionTroubleMessageActivity> screen = Robolectric.buildActivity(ConnectionTroubleMessageActivity.class).setup();
        assertTrue(CDApplication.isAppForegrounded());
        until(() -> lib.getConnectionState() == CDEnums.CDConnectionState.CONNECTED);
        // Pausing, stopping and destroying the only screen returns the app to the background.
        screen.pause().stop().destroy();
        assertFalse(CDApplication.isAppForegrounded());
    }
}
