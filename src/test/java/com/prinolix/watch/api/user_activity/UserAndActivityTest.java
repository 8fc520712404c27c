package com.prinolix.watch.api.user_activity;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.WatchLibrary;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.stubs.StandInWatch;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;

/**
 * The user (as the app is built, MOCK registration) and activity data, through ICDServiceImpl. The
 * library's classes read the time from the main looper's clock, as the activity timers run on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = "com.prinolix.watch.api")
public class UserAndActivityTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private Application app;
    private WatchLibrary lib;
    private Sensor stepCounter;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the looper's clock starts at today
        // The feature flag and the sensor are both set before WatchLibrary is built, so they are
        // present when the library starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepCounter);
        lib = new WatchLibrary(app);
    }

    @After
    public void stop() {
        lib.stop();
    }

    /**
     * Weight is in grams, so 60000 is 60 kg; only the weight differs between calls.
     */
    private static CDUser ann(int weightInGrams) {
        return new CDUser("ann@example.org", "secret", "Ann", "Lee", new GregorianCalendar(1990, 4, 1), null, "female", 170,
                weightInGrams, CDUser.CDLifestyle.ACTIVE);
    }

    /**
     * The value is a count since boot, so stored steps are differences: sending 1000 and then 1100
     * gives the 100 steps asserted below.
     */
    private void stepsSinceBoot(int steps) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[] {steps}).build());
    }

    private List<CDUserActivityData> activityData(int startDate, int endDate) {
        List<List<CDUserActivityData>> answers = new ArrayList<List<CDUserActivityData>>();
        // getActivityData must accept the request; the list arrives later through the callback,
        // and only the first answer is returned.
        assertTrue(lib.service.getActivityData(answers::add, startDate, endDate));
        until(() -> !answers.isEmpty());
        return answers.get(0);
    }

    /** Steps, then seconds at rest, low and high activity, summed. */
    private static List<Integer> totals(List<CDUserActivityData> data) {
        int[] t = new int[4];
        for (CDUserActivityData d : data) {
            t[0] += d.getSteps();
            t[1] += d.getSecRest();
            t[2] += d.getSecMediumActivity();
            t[3] += d.getSecHighActivity();
        }
        return List.of(t[0], t[1], t[2], t[3]);
    }

    @Test
    public void registeringStoresTheUserAndAnUpdateItsProfile() {
        List<Boolean> results = new ArrayList<Boolean>();
        lib.service.registerUser(ann(60000), results::add);
        assertEquals("Ann", lib.service.getLoggedInUser().getFirst());
        lib.service.updateUser(ann(62000), results::add);
        assertEquals(List.of(true, true), results);
        assertEquals("ann@example.org", lib.service.getLoggedInUser().getUserName());
        assertEquals(62000, lib.service.getLoggedInUser().getWeight());
    }

    @Test
    public void thePhonesStepsAndItsRecognizedActivityAreStoredInMinuteSlices() {
        // The outcome is not checked here; the first test covers it.
        lib.service.registerUser(ann(60000), registered -> { });
        assertTrue(lib.service.enableActivity(true));
        stepsSinceBoot(1000);
        // Advancing the looper clock by a minute lets the minute timer store a slice.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);

        // delivered as Play services hands a result to the subscribed PendingIntent
        Intent result = new Intent(app, UserActivityIntentService.class);
        // The service is built and its onHandleIntent called directly, with the result in the
        // extra it reads.
        result.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(
                new DetectedActivity(DetectedActivity.RUNNING, 80), ShadowSystem.currentTimeMillis(), SystemClock.elapsedRealtime()));
        Robolectric.buildService(UserActivityIntentService.class).create().get().onHandleIntent(result);
        stepsSinceBoot(1100);
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);

        // Two minutes were recorded: 100 steps, plus 60 s at rest and 60 s of high activity
        // between the two slices, with RUNNING at confidence 80 given before the second minute.
        assertEquals(List.of(100, 60, 0, 60), totals(activityData(0, 0)));
    }

    @Test
    public void watchReportsAreStoredReadBackForTheirPeriodAndTheDaysTotalsGoToTheWatch() {
        lib.service.registerUser(ann(60000), registered -> { });
        assertTrue(lib.service.enableActivity(true));
        StandInWatch watch = new StandInWatch(ADDRESS, "Cogito");
        watch.putInRange();
        lib.service.connectPeripheral(new CDPeripheral("Cogito", ADDRESS, false, false, false));
        // the watch is told to report every minute
        until(() -> watch.dataChannelWrites().stream().anyMatch(w -> hex(w).equals("C3073C0002")));
        watch.dataChannelWrites().clear();

        // Seconds since the epoch on the looper's clock, the unit that the reports and
        // getActivityData use here.
        int now = (int) (ShadowSystem.currentTimeMillis() / 1000);
        watch.sendLifestyleReport(now, 300, 40, 15, 5);
        until(() -> !watch.dataChannelWrites().isEmpty());
        // steps since midnight, then the percentages at rest, low and high activity
        assertEquals("120000012C431908", hex(watch.dataChannelWrites().get(0)));

        // A window ending at now holds the report, and its last item carries the report's
        // timestamp; the next minute's window holds nothing.
        List<CDUserActivityData> data = activityData(now - 60, now);
        assertEquals(List.of(300, 40, 15, 5), totals(data));
        assertEquals(now, data.get(data.size() - 1).getTimestamp());
        assertEquals(List.of(0, 0, 0, 0), totals(activityData(now + 60, now + 120)));

        // 26 days are 2,246,400,000 ms, above the largest int, 2,147,483,647.
        int old = now - 26 * 24 * 3600; // a report older than 2^31 ms
        watch.sendLifestyleReport(old, 300, 40, 15, 5);
        // The looper is idled once, rather than waiting on a write, before this period is read
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(300, 40, 15, 5), totals(activityData(old - 60, old)));
    }

    /**
     * Two upper-case hex digits per byte, with negative bytes read as unsigned.
     */
    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(String.format("%02X", b));
        return s.toString();
    }
}
