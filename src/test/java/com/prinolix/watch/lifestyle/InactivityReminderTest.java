/*
 * Drives InactivityReminderService with Robolectric's alarm, activity and service controllers. The
 * setup registers a user, turns the activity monitor on, stores a 1800-second interval and starts
 * the service with the enable action; armedIn then checks the next scheduled alarm. Firing that
 * alarm should start DialogNotification, whose buttons each send one started intent back, which
 * the test replays into the same service controller to see it rearm. With the monitor off or the
 * interval zero, the alarm instead ends with the service stopping.
 */
package com.prinolix.watch.lifestyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.prinolix.watch.R;
import com.prinolix.watch.activity.DialogNotification;
import com.prinolix.watch.api.ICDService;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.notification.AppServices;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The inactivity reminder as DevicePreferenceActivity enables it: its alarm, its screen, dismiss and snooze. */
@RunWith(RobolectricTestRunner.class)
public class InactivityReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private ServiceController<InactivityReminderService> service;

    @Before
    public void enable() {
        // Lets MainService bind and the library start before ICDServiceImpl is used.
        shadowOf(Looper.getMainLooper()).idle();
        ICDService lib = ICDServiceImpl.getInstance();
        lib.registerUser(new CDUser("ann@example.org", "secret", "Ann", "Lee", new GregorianCalendar(1990, 4, 1), null,
                "Female", 170, 60000, CDUser.CDLifestyle.ACTIVE), registered -> { });
        lib.enableActivity(true);
        // The stored preference and the EXTRA_TIMEOUT below carry the same 1800 seconds.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("inactivity_reminder", "1800").commit();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        service = Robolectric.buildService(InactivityReminderService.class, new Intent(app, InactivityReminderService.class)
                .setAction(InactivityReminderService.ACTION_ENABLE_INACTIVITY_REMINDER)
                .putExtra(InactivityReminderService.EXTRA_TIMEOUT, 1800)).create().startCommand(0, 1);
    }

    /**
     * Exact equality holds because Robolectric's clock does not move unless the test advances it,
     * so elapsedRealtime() still reads the time the alarm was set from.
     */
    private ShadowAlarmManager.ScheduledAlarm armedIn(long seconds) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + seconds * 1000, alarm.getTriggerAtMs());
        return alarm;
    }

    @Test
    public void theAlarmOpensTheReminderWithItsInterval_dismissAndSnoozeReachTheServiceAndRearmIt() {
        alarms.fireAlarm(armedIn(1800));
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogNotification.class.getName(), shown.getComponent().getClassName());
        armedIn(1800);

        // Both buttons go through the same checks: each must finish the screen and send exactly
        // one intent that, replayed into the service, arms a fresh 1800-second alarm.
        for (int button : new int[] {R.id.message_ok, R.id.message_snooze}) {
            DialogNotification reminder = Robolectric.buildActivity(DialogNotification.class, shown).setup().get();
            // 30 is the 1800-second interval in minutes.
            assertEquals(app.getString(R.string.inactivity_message, 30), ((TextView) reminder.findViewById(R.id.message_text)).getText().toString());
            // Clearing first means armedIn below sees only the alarm set in reply to this button.
            alarms.getScheduledAlarms().clear();
            reminder.findViewById(button).performClick();
            assertTrue(reminder.isFinishing());
            List<Intent> started = AppServices.deliver();
            assertEquals(1, started.size());
            // Start id 2, after the setup's 1, as Android would number a second start.
            service.withIntent(started.get(0)).startCommand(0, 2);
            armedIn(1800);
        }
    }

    @Test
    public void theAlarmStopsTheReminderWhenTheActivityMonitorIsOffOrTheIntervalIsZero() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = armedIn(1800);
        ICDServiceImpl.getInstance().enableActivity(false);
        alarms.fireAlarm(alarm);
        ICDServiceImpl.getInstance().enableActivity(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("inactivity_reminder", "0").commit();
        // Sends the same alarm's PendingIntent again, now with the monitor back on but the
        // interval zero.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Each of the two firings above is expected to have stopped the service.
        for (int i = 0; i < 2; i++)
            assertEquals(InactivityReminderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
