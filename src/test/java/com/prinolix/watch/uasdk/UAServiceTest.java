/*
 * Checks under Robolectric that activity reports made while offline reach the fitness platform
 * only after the network returns, and only once each. The test logs in, cuts the network, reports
 * three readings and finds nothing sent. It then restores the network and runs the UAService that
 * the connectivity receiver starts, and finds two readings sent while the third stays pending. A
 * fourth report releases the held one. After that, all four have arrived in time order under the
 * signed-in id, and the local store of pending reports is empty.
 */
package com.prinolix.watch.uasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.receivers.NetworkChangeReceiver;
import com.ua.sdk.Ua;
import com.ua.sdk.UaException;
import com.ua.sdk.user.User;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UAServiceTest {

    @Test
    public void seriesStoredOfflineAreSentOnceWhenTheNetworkReturns_aPendingRunOnceAGapClosesIt() {
        Application app = RuntimeEnvironment.getApplication();
        UASdkUtil.initializeUA(app);
        // The Ua used here calls back synchronously, so the logged-in user, whose id is the code
        // user-7, is set before anything is reported.
        UASdkUtil.getUa().login("user-7", new Ua.LoginCallback() {
            @Override
            public void onLogin(User user, UaException error) {
                UASdkUtil.setLoggedInUser(user);
            }
        });
        CDUser user = new CDUser("a@b.c", "pw", "A", "B", Calendar.getInstance(), null, "Male", 180, 80000,
                CDUser.CDLifestyle.ACTIVE);

        setNetwork(app, false);
        report(user, 100, 1000);
        report(user, 50, 1200);
        report(user, 20, 1230);
        // Idling the main looper for five minutes runs any delayed work due in that span, so the
        // empty result also covers offline reports that a later retry might send.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertTrue(UASdkUtil.getUa().getActivityTimeSeries().isEmpty());

        setNetwork(app, true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UAService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start request, so the test creates the service and gives it
        // its start command itself.
        Robolectric.buildService(UAService.class, started).create().startCommand(0, 1);
        // Every looper is idled so that work the service posts off the main thread also runs
        // before the count is checked.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }

        assertEquals(2, UASdkUtil.getUa().getActivityTimeSeries().size()); // the run at 1230 waits for a gap
        report(user, 30, 1400);
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);

        List<Ua.TimeSeries> sent = UASdkUtil.getUa().getActivityTimeSeries();
        assertEquals(4, sent.size());
        // Each row is {epoch, steps}, matching the timestamp and step count passed to report, in
        // call order; for example report(user, 100, 1000) is expected as epoch 1000 with 100
        // steps.
        long[][] expected = { { 1000, 100 }, { 1200, 50 }, { 1230, 20 }, { 1400, 30 } };
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i][0], sent.get(i).epoch);
            assertEquals(expected[i][1], sent.get(i).steps);
            assertEquals("user-7", sent.get(i).userId);
            assertTrue(sent.get(i).distance > 0 && sent.get(i).calories > 0);
        }
        assertTrue(UASdkDbHelper.getInstance(app).getAllUATimeSeriesReport(0).isEmpty());
    }

    private static void report(CDUser user, int steps, int timestamp) {
        UASdkUtil.reportActivityTimeSeries(user, new CDUserActivityData(steps, timestamp, 0, 60, 0,
                CDUserActivityData.MEASUREMENT_SOURCE_WATCH, "AA", CDUserActivityData.EXTENDED_INFO_NA));
    }

    private static void setNetwork(Application app, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The receiver is called directly, after the shadow's network state is set, so it reads
        // the new state and reacts at once without a broadcast.
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
