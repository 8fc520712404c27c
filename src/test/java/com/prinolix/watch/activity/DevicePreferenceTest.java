/*
 * Tests DevicePreferenceActivity as the user reaches it, through the settings button of
 * MainActivity, with a StandInWatch connected before each test. Helpers find preferences in the
 * PreferenceFragment that fills android.R.id.content, tap their list rows, pick list-dialog items
 * and confirm the newest dialog. They idle the main looper after each step so the resulting work
 * runs. The tests check the effect in three places: the watch's last data-channel write, the
 * library's settings or user through ICDServiceImpl, and the default SharedPreferences. Screens
 * that settings starts for result are built by hand, and their results are fed back with
 * receiveResult.
 */
package com.prinolix.watch.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.ListView;

import com.prinolix.watch.R;
import com.prinolix.watch.api.CDEnums.CDTimeFormat;
import com.prinolix.watch.api.ICDService;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.application.TestCDApplication;
import com.prinolix.watch.lifestyle.InactivityReminderService;
import com.prinolix.watch.stubs.StandInWatch;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The device settings, opened from the home screen with the stand-in watch connected. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevicePreferenceTest {
    private Application app;
    private StandInWatch watch;
    private ICDService lib;
    private DevicePreferenceActivity settings;
    /**
     * For-result intent of the sign-up screen, set by openSignUp and needed later to hand the
     * sign-up result back to settings.
     */
    private Intent signUp;

    @Before
    public void connect() {
        app = RuntimeEnvironment.getApplication();
        watch = TestCDApplication.connectWatch();
        lib = ICDServiceImpl.getInstance();
    }

    /**
     * Builds home, clicks its settings button and builds the activity that home asked for; every
     * other helper reads the settings field set here.
     */
    private void open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.main_settings).performClick();
        settings = Robolectric.buildActivity(DevicePreferenceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferenceFragment fragment() {
        // The preference screen is a framework PreferenceFragment placed in the content view,
        // found by that container id.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(String key) {
        return fragment().findPreference(key);
    }

    /** Taps the preference's row, as the user does. */
    private void tap(String key) {
        // Clicking the list row goes through the same item-click path as a user's tap, which
        // setChecked does not.
        ListView list = (ListView) fragment().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == pref(key)) {
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        fail(key);
    }

    /** Taps the preference, then the item of its list dialog. */
    private void choose(String key, int item) {
        tap(key);
        // clickOnItem picks the row by its position in the latest AlertDialog's list.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String stored(String key) {
        // getAll returns the value in whatever type it was stored. String.valueOf gives "null" for
        // an absent key, so a missing key fails the equality check instead of throwing.
        return String.valueOf(PreferenceManager.getDefaultSharedPreferences(app).getAll().get(key));
    }

    private byte[] lastWrite() {
        // Throws on an empty list, so callers rely on at least one write having been made.
        List<byte[]> writes = watch.dataChannelWrites();
        return writes.get(writes.size() - 1);
    }

    @Test
    public void alertSwitchAndTimeFormatSwitchesGoToTheWatch() throws Exception {
        open();
        Screenshot.save(settings.getWindow().getDecorView(), "DevicePreferenceActivity");
        tap("set_on_alarm_social");
        assertArrayEquals(new byte[] {0x0C, 2, 9}, lastWrite());

        ((SwitchPreference) pref("hour_format")).setChecked(true);
        ((SwitchPreference) pref("time_format")).setChecked(true);
        // Each tap toggles one switch. From both on: time_format off with hour_format on gives
        // MILITARY, both off gives STANDARD, and time_format on with hour_format off gives
        // INTERNATIONAL.
        tap("time_format");
        assertEquals(CDTimeFormat.MILITARY, lib.getSettingsForConnectedPeripheral().getTimeFormat());
        tap("hour_format");
        assertEquals(CDTimeFormat.STANDARD, lib.getSettingsForConnectedPeripheral().getTimeFormat());
        tap("time_format");
        assertEquals(CDTimeFormat.INTERNATIONAL, lib.getSettingsForConnectedPeripheral().getTimeFormat());
        // The chosen format reaches the watch as 0xC3, 1 and the enum's ordinal.
        assertArrayEquals(new byte[] {(byte) 0xC3, 1, (byte) CDTimeFormat.INTERNATIONAL.ordinal()}, lastWrite());
    }

    @Test
    public void timeZonePickerFiltersByTypingAndSetsTheTappedZoneOnTheWatch() throws Exception {
        open();
        tap("set_time_mode"); // the watch keeps network time: GMT mode on
        assertTrue(((SwitchPreference) pref("set_time_mode")).isChecked());
        // Opens the time zone dialog; typing in its search field filters the list down to one
        // zone.
        tap("time_zones");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.search)).setText("toky");
        idle();
        ListView zones = (ListView) dialog.findViewById(R.id.listview);
        assertEquals(1, zones.getAdapter().getCount());
        Screenshot.save(dialog.getWindow().getDecorView(), "TimeZonePicker");
        // Clicking the one row stores the zone, closes the dialog and sends the time to the watch.
        zones.getChildAt(0).performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertEquals("Asia/Tokyo", stored("time_zones"));
        assertEquals("Asia/Tokyo", lib.getSettingsForConnectedPeripheral().getTimezoneId());
        byte[] time = lastWrite(); // its time, in Tokyo
        assertEquals(0x10, time[0]);
        // Bytes 1 and 2 hold the year, low byte first. The low byte is masked because Java bytes
        // are signed, so 0xD0 reads as 208 rather than -48. Bytes 3 to 7 are read as month 1 to
        // 12, day, hour, minute and second.
        LocalDateTime sent = LocalDateTime.of((time[1] & 0xFF) | time[2] << 8, time[3], time[4], time[5], time[6], time[7]);
        // Allows 60 seconds between the time sent and the current time in Tokyo, for the time the
        // test takes between write and check.
        assertTrue(sent.toString(), Math.abs(Duration.between(sent, LocalDateTime.now(ZoneId.of("Asia/Tokyo"))).getSeconds()) < 60);
    }

    /** Turns the activity monitor on with no user registered: the sign-up screen, for result. */
    private NewUserActivity openSignUp() {
        open();
        tap("set_on_lifestyle");
        ok(); // battery warning
        ok(); // no user yet: register
        // Settings starts sign-up for result; the intent is kept in the field so a test can later
        // feed the result back to settings.
        signUp = shadowOf(settings).getNextStartedActivityForResult().intent;
        NewUserActivity newUser = Robolectric.buildActivity(NewUserActivity.class, signUp).setup().get();
        idle();
        return newUser;
    }

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void signUpNeedsAFirstName_aFullFormRegistersTheUserAndReturnsOk() throws Exception {
        NewUserActivity newUser = openSignUp();
        fill(newUser, R.id.lastName, "Lee");
        fill(newUser, R.id.email, "ann@example.org");
        // Without a first name, the click sets an error on that field and registers nobody.
        newUser.findViewById(R.id.signUp).performClick();
        assertEquals(newUser.getString(R.string.firstname_required), ((EditText) newUser.findViewById(R.id.firstName)).getError());
        assertNull(lib.getLoggedInUser());
        Screenshot.save(newUser.getWindow().getDecorView(), "NewUserActivity");

        fill(newUser, R.id.firstName, "Ann");
        newUser.findViewById(R.id.signUp).performClick();
        ok(); // registered
        assertEquals("Ann", lib.getLoggedInUser().getFirst());
        assertEquals("ann@example.org", lib.getLoggedInUser().getUserName());
        assertTrue(newUser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(newUser).getResultCode());
    }

    @Test
    public void activityMonitorLeadsThroughSignUpAndProfileToTheCharts() {
        NewUserActivity newUser = openSignUp();
        fill(newUser, R.id.firstName, "Ann");
        fill(newUser, R.id.lastName, "Lee");
        fill(newUser, R.id.email, "ann@example.org");
        newUser.findViewById(R.id.signUp).performClick();
        ok();
        // Robolectric does not pass results between activities built separately, so the sign-up
        // result is handed to settings by hand; settings then starts the profile screen.
        shadowOf(settings).receiveResult(signUp, shadowOf(newUser).getResultCode(), shadowOf(newUser).getResultIntent());

        Intent profile = shadowOf(settings).getNextStartedActivityForResult().intent;
        UserInfoActivity userInfo = Robolectric.buildActivity(UserInfoActivity.class, profile).setup().get();
        idle();
        fill(userInfo, R.id.user_height, "170");
        fill(userInfo, R.id.user_weight, "60");
        // Saving the entered height and weight ends the profile screen with a result, which is
        // passed to settings in the same way.
        userInfo.findViewById(R.id.user_save).performClick();
        shadowOf(settings).receiveResult(profile, shadowOf(userInfo).getResultCode(), shadowOf(userInfo).getResultIntent());

        // With sign-up and profile done, settings opens the charts, turns the switch on and
        // enables the monitor in the library.
        assertEquals(LifeStyleActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(((SwitchPreference) pref("set_on_lifestyle")).isChecked());
        assertTrue(lib.getSettings().isActivityMonitorEnabled());
    }

    @Test
    public void inactivityReminderChoiceStartsAndStopsTheReminderService() {
        open();
        // Item 1 yields an enable intent with EXTRA_TIMEOUT 1800; item 0 later yields a disable
        // intent.
        choose("inactivity_reminder", 1);
        Intent enable = nextReminderIntent();
        assertEquals(InactivityReminderService.ACTION_ENABLE_INACTIVITY_REMINDER, enable.getAction());
        assertEquals(1800, enable.getIntExtra(InactivityReminderService.EXTRA_TIMEOUT, 0));
        ok(); // the reminder's info
        // Robolectric only records the start, so the service is built and started here with
        // startId 1, and the enable schedules one alarm.
        InactivityReminderService service = Robolectric.buildService(InactivityReminderService.class, enable).create().startCommand(0, 1).get();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        choose("inactivity_reminder", 0);
        Intent disable = nextReminderIntent();
        assertEquals(InactivityReminderService.ACTION_DISABLE_INACTIVITY_REMINDER, disable.getAction());
        // The disable intent goes to the same instance with startId 2, so it acts on the alarm
        // that this instance scheduled and stops the service.
        service.onStartCommand(disable, 0, 2);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private Intent nextReminderIntent() {
        // Drains the started-service queue and drops other services' intents, so each call sees
        // only the starts that come after those already taken.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
            if (InactivityReminderService.class.getName().equals(i.getComponent().getClassName()))
                return i;
        throw new AssertionError("reminder service not started");
    }

    @Test
    public void watchButtonCommandIsStoredAsItsValue() {
        // Stores the command's label, not its value, before settings opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("set_command_1", "Find my phone").commit();
        open();
        // Opening settings replaces the stored label with the value "1" and shows the label as the
        // summary.
        assertEquals("1", stored("set_command_1"));
        assertEquals("Find my phone", pref("set_command_1").getSummary());

        // Item 0 stores "0", shown as Not assigned.
        choose("set_command_1", 0);
        assertEquals("0", stored("set_command_1"));
        assertEquals("Not assigned", pref("set_command_1").getSummary());
    }
}
