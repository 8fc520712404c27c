/*
 * Opens DemoModeActivity from home with a StandInWatch connected through
 * TestCDApplication.connectWatch, and checks the bytes each toggle writes to the watch. Two tables
 * map toggle view ids to the second byte of their data-channel write. The helpers click and idle,
 * read the last write and read a view's background colour. The test turns every toggle on and
 * checks each write and the gray colour, then presses clearAll and checks the off writes, in table
 * order, with every toggle black again.
 */
package com.prinolix.watch.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.prinolix.watch.R;
import com.prinolix.watch.application.CDApplication;
import com.prinolix.watch.application.TestCDApplication;
import com.prinolix.watch.stubs.StandInWatch;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Demo mode, opened from the home screen with the stand-in watch connected. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoModeActivityTest {
    /** Each category toggle and the alert it sends on (its category, count 1) and off (count 0). */
    private static final int[][] ALERTS = {{R.id.privateNotif, 5}, {R.id.social, 9}, {R.id.alarm, -4}, {R.id.calendar, 7},
            {R.id.email, 1}, {R.id.call, 3}, {R.id.missedCall, 4}};
    /**
     * Battery toggle id and the level sent after 0x20 when it is turned on.
     */
    private static final int[][] BATTERY = {{R.id.batteryLow, 20}, {R.id.batteryCritical, 10}};

    /**
     * Throws IndexOutOfBoundsException on an empty list, so a toggle that wrote nothing fails the
     * test here.
     */
    private static byte[] last(List<byte[]> writes) {
        return writes.get(writes.size() - 1);
    }

    /**
     * Works only for a view whose background is a ColorDrawable; any other drawable throws
     * ClassCastException.
     */
    private static int color(DemoModeActivity demo, int id) {
        return ((ColorDrawable) demo.findViewById(id).getBackground()).getColor();
    }

    private static void click(DemoModeActivity demo, int id) {
        // Idling runs what the click posted to the main looper, so its write is recorded before
        // the caller checks it.
        demo.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachToggleSendsItsAlertAndTurnsGrey_clearAllTurnsEveryOneOff() throws Exception {
        StandInWatch watch = TestCDApplication.connectWatch();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.main_demo).performClick();
        // Home is paused before demo mode is built and stopped after it, the order Android uses
        // when one activity starts another.
        home.pause();
        DemoModeActivity demo = Robolectric.buildActivity(DemoModeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        home.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CDApplication.isAppForegrounded()); // home paused and stopped, demo mode open
        int gray = demo.getResources().getColor(R.color.gray);
        int black = demo.getResources().getColor(R.color.black);

        click(demo, R.id.notif);
        assertArrayEquals(new byte[] {1}, last(watch.alertLevelWrites()));
        click(demo, R.id.notifHigh);
        assertArrayEquals(new byte[] {2}, last(watch.alertLevelWrites()));
        for (int[] battery : BATTERY) {
            click(demo, battery[0]);
            // Turning a battery toggle on writes 0x20 and its level: {0x20, 20} for low and {0x20,
            // 10} for critical.
            assertArrayEquals(new byte[] {0x20, (byte) battery[1]}, last(watch.dataChannelWrites()));
        }
        for (int[] alert : ALERTS) {
            click(demo, alert[0]);
            // Turning an alert on writes 9, its category and 1; the cast turns -4 into the byte
            // 0xFC.
            assertArrayEquals(new byte[] {9, (byte) alert[1], 1}, last(watch.dataChannelWrites()));
        }
        for (int id : new int[] {R.id.notif, R.id.notifHigh, R.id.batteryLow, R.id.batteryCritical})
            assertEquals(gray, color(demo, id));
        for (int[] alert : ALERTS)
            assertEquals(gray, color(demo, alert[0]));
        Screenshot.save(demo.getWindow().getDecorView(), "DemoModeActivity");

        // Counting the writes first makes the subList below hold only what clearAll wrote.
        int writes = watch.dataChannelWrites().size();
        click(demo, R.id.clearAll);
        assertArrayEquals(new byte[] {0}, last(watch.alertLevelWrites()));
        List<byte[]> off = watch.dataChannelWrites().subList(writes, watch.dataChannelWrites().size());
        List<byte[]> batteryOff = off.stream().filter(w -> w[0] == 0x20).collect(Collectors.toList());
        List<byte[]> alertsOff = off.stream().filter(w -> w[0] == 9).collect(Collectors.toList());
        // Both battery toggles write on clearAll, and the second of the two is {0x20, 99}.
        assertEquals(2, batteryOff.size());
        assertArrayEquals(new byte[] {0x20, 99}, batteryOff.get(1));
        assertEquals(ALERTS.length, alertsOff.size());
        // The off writes follow ALERTS order: index i is {9, category of row i, 0}.
        for (int i = 0; i < ALERTS.length; i++)
            assertArrayEquals(new byte[] {9, (byte) ALERTS[i][1], 0}, alertsOff.get(i));
        for (int id : new int[] {R.id.notif, R.id.notifHigh, R.id.batteryLow, R.id.batteryCritical})
            assertEquals(black, color(demo, id));
        for (int[] alert : ALERTS)
            assertEquals(black, color(demo, alert[0]));
    }
}
