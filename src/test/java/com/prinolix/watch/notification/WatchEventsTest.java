/*
 * Checks what the watch's button presses, link loss and connection trouble make the phone do.
 * Sounds are tracked through Robolectric's media-player shadow, which records each player created
 * so that cookooPlaying can look for a playing one from the cookoo resource. Trouble reports go
 * straight to the BackgroundInterfaceHandler held by MainService, and the screens they start are
 * built with nextScreen so they can later be checked for finishing. The foreground trouble test
 * sets up MainActivity first; the background one sets up no screen, and there a busy error appears
 * as notification 2015.
 */
package com.prinolix.watch.notification;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.prinolix.watch.R;
import com.prinolix.watch.activity.BTRecoveryDialog;
import com.prinolix.watch.activity.BluetoothDeactivatedActivity;
import com.prinolix.watch.activity.ConnectionTroubleMessageActivity;
import com.prinolix.watch.activity.MainActivity;
import com.prinolix.watch.activity.OADRecoveryStepsActivity;
import com.prinolix.watch.activity.RecoveryStepsActivity;
import com.prinolix.watch.api.CDEnums.CDConnectionTrouble;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.application.TestCDApplication;
import com.prinolix.watch.stubs.StandInWatch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** What the watch's buttons, its link loss and connection trouble do on the phone. */
@RunWith(RobolectricTestRunner.class)
public class WatchEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    /**
     * Copy-on-write, so cookooPlaying can walk the list while the create listener adds a player.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();

    @Before
    public void sounds() {
        // Robolectric's media player needs info registered for a data source before it can play
        // it: here a 3000 ms sound with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.cookoo),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Records every player the app creates, for cookooPlaying to inspect.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private boolean cookooPlaying() {
        // Only a player on the cookoo resource counts, and only while it is playing.
        for (MediaPlayer player : players)
            if (shadowOf(player).getSourceResId() == R.raw.cookoo && player.isPlaying())
                return true;
        return false;
    }

    private static BackgroundInterfaceHandler handler() {
        // Reaches MainService's handler by reflection to report troubles as the library would.
        return ReflectionHelpers.getField(AppServices.mainService(), "mBackgroundInterfaceHandler");
    }

    @Test
    public void findMyPhonePlaysTheCookooAtFullVolumeThenRestoresTheVolume() {
        StandInWatch watch = TestCDApplication.connectWatch();
        // Volume starts at 3, below the maximum, so both the raise and the restore are visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // With music control off, button 2 is find-my-phone.
        watch.pressButton(2);
        until(() -> cookooPlaying() && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        until(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 3);
        // The restore is checked along with the abandoned audio focus.
        assertTrue(shadowOf(audio).getLastAbandonedAudioFocusListener() != null);
    }

    @Test
    public void musicControlTurnsTheButtonsIntoMediaKeys() {
        StandInWatch watch = TestCDApplication.connectWatch();
        // Without set_music_control, a press sends no media key.
        watch.pressButton(1);
        until(() -> true);
        assertTrue(shadowOf(audio).getDispatchedMediaKeyEvents().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("set_music_control", true).commit();
        watch.pressButton(1);
        shadowOf(audio).setIsMusicActive(true);
        watch.pressButton(2);
        // Two presses give four events, two per press: play-pause for button 1, next for button 2.
        until(() -> shadowOf(audio).getDispatchedMediaKeyEvents().size() == 4);
        int[] keys = new int[4];
        for (int i = 0; i < 4; i++)
            keys[i] = shadowOf(audio).getDispatchedMediaKeyEvents().get(i).getKeyCode();
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_NEXT), List.of(keys[0], keys[1], keys[2], keys[3]));
        // With music control on, button 2 no longer starts the cookoo.
        assertFalse(cookooPlaying());
    }

    @Test
    public void linkLossLoopsTheAlertUntilTheWatchIsBack() {
        shadowOf(Looper.getMainLooper()).idle();
        // A zero link-loss timeout lets the alert start as soon as the link drops.
        ICDServiceImpl.getInstance().setLinkLossTimeoutForPeripheral(0);
        StandInWatch watch = TestCDApplication.connectWatch();
        watch.dropLink();
        until(this::cookooPlaying);
        // The alert loops, so it only ends when the app stops it on reconnection.
        assertTrue(players.get(players.size() - 1).isLooping());
        watch.putInRange();
        until(() -> !cookooPlaying() && watch.isConnected());
    }

    private Activity nextScreen(Class<? extends Activity> screen) {
        // Waits for a screen to start, then builds it from the started intent so it runs as
        // Android would open it.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void inTheForegroundEachTroubleOpensItsScreen_aTimeoutNoneOverARecoveryScreen_reconnectingClosesThem() {
        shadowOf(Looper.getMainLooper()).idle();
        // A set-up MainActivity puts the app in the foreground; its own starts are cleared so only
        // trouble screens are seen.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        List<Activity> shown = new ArrayList<Activity>();
        StandInWatch silent = new StandInWatch("C0:FF:EE:00:00:01", "Cogito");
        // A watch in range that never answers, so the connection setup cannot complete.
        silent.stopAnswering();
        silent.putInRange();
        ICDServiceImpl.getInstance().connectPeripheral(new CDPeripheral("Cogito", "C0:FF:EE:00:00:01", false, false, false));
        shown.add(nextScreen(ConnectionTroubleMessageActivity.class)); // its setup times out after 15 s
        silent.dropLink(); // the retries fail
        shown.add(nextScreen(RecoveryStepsActivity.class));
        // Each remaining trouble is paired with the screen it must open.
        Object[][] screens = {{CDConnectionTrouble.BLUETOOTH_OFF, BluetoothDeactivatedActivity.class},
                {CDConnectionTrouble.OAD_RECONNECTION_FAILED, OADRecoveryStepsActivity.class},
                {CDConnectionTrouble.GATT_BUSY_ERROR, BTRecoveryDialog.class}};
        for (Object[] screen : screens) {
            handler().onOverConnectionAttempts((CDConnectionTrouble) screen[0]); // as the library reports it
            shown.add(nextScreen(((Class<?>) screen[1]).asSubclass(Activity.class)));
        }
        // A timeout while the recovery screens are up opens nothing more.
        handler().onOverConnectionAttempts(CDConnectionTrouble.CONNECTION_TIMEOUT);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Connecting must finish every screen opened above and leave none reporting itself up.
        TestCDApplication.connectWatch();
        for (Activity screen : shown)
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
        assertFalse(RecoveryStepsActivity.isScreenUp() || BluetoothDeactivatedActivity.isScreenUp()
                || OADRecoveryStepsActivity.isScreenUp() || BTRecoveryDialog.isScreenUp());
    }

    /** As Android turns the phone's Bluetooth off or on. */
    private void bluetooth(boolean on) {
        // The adapter state is set as well as broadcast, then the main looper runs the receivers.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inTheBackgroundOnlyABusyBluetoothShows_asANotificationThatOpensItsDialog_BluetoothOffAndOnReconnects() {
        StandInWatch watch = TestCDApplication.connectWatch();
        // In the background, every trouble but a busy GATT opens nothing, as checked below.
        for (CDConnectionTrouble trouble : CDConnectionTrouble.values())
            if (trouble != CDConnectionTrouble.GATT_BUSY_ERROR)
                handler().onOverConnectionAttempts(trouble);
        // From here the watch answers busy, so the reconnect after Bluetooth off and on hits a
        // busy error.
        watch.answerBusy(true);
        bluetooth(false);
        bluetooth(true); // connects again, to a busy watch
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        until(() -> shadowOf(notifications).getNotification(2015) != null);
        // Still no screen: in the background the busy error is a notification instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        Notification busy = shadowOf(notifications).getNotification(2015);
        assertEquals(app.getString(R.string.bluetooth_off_on_message), shadowOf(busy).getContentText());
        // Tapping the notification would open BTRecoveryDialog.
        assertEquals(BTRecoveryDialog.class.getName(), shadowOf(busy.contentIntent).getSavedIntent().getComponent().getClassName());

        watch.answerBusy(false);
        bluetooth(false); // as the dialog asks
        bluetooth(true);
        // With the watch answering normally, another off and on reconnects and clears the
        // notification.
        until(() -> watch.isConnected() && shadowOf(notifications).getNotification(2015) == null);
    }
}
