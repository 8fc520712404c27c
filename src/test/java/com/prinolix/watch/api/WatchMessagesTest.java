package com.prinolix.watch.api;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.stubs.StandInWatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Commands to the watch, as ICDServiceImpl issues them, and what the watch sends back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WatchMessagesTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private Application app;
    private WatchLibrary lib;
    private StandInWatch watch;

    @Before
    public void connect() throws Exception {
        WatchLibrary.newProcess();
        app = RuntimeEnvironment.getApplication();
        watch = new StandInWatch(ADDRESS, "Cogito Classic");
        lib = new WatchLibrary(app);
        watch.putInRange();
        lib.bt.connect(ADDRESS);
        until(() -> lib.bt.isConnected() && watch.dataChannelWrites().size() == 14);
        watch.dataChannelWrites().clear();
        lib.events.clear();
    }

    @After
    public void stop() {
        lib.stop();
    }

    private static List<String> hex(List<byte[]> messages) {
        List<String> list = new ArrayList<String>();
        for (byte[] message : messages) {
            StringBuilder s = new StringBuilder();
            for (byte b : message)
                s.append(String.format("%02X", b));
            list.add(s.toString());
        }
        return list;
    }

    @Test
    public void settingsAndAlertsReachTheDataChannelInOrder() {
        CDServicePreferences prefs = CDServicePreferences.getInstance(app);
        // setTimeSource(GMT, "Europe/Paris")
        CDPeripheralSettings settings = prefs.getPeripheralSettings(ADDRESS);
        settings.setTimeSource(CDEnums.CDTimeSource.GMT);
        settings.setTimezoneId("Europe/Paris");
        prefs.setPeripheralSettings(ADDRESS, settings);
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        lib.bt.setSelectedTimezoneTime("Europe/Paris", null);
        // setTimeFormat(MILITARY)
        settings.setTimeFormat(CDEnums.CDTimeFormat.MILITARY);
        prefs.setPeripheralSettings(ADDRESS, settings);
        lib.bt.refreshTimeFormat();
        // setAlertConfig(MISSED_CALL_ALERT, false), setLinkLossTimeoutForPeripheral(30),
        // setActivityLevelSensitivity(70), setIdleScanTimeout(40)
        lib.bt.updateAlertSourceMask(new Byte[] {3, 4}, new boolean[] {false, false});
        lib.bt.writeLinkLossConfigurationTime(30);
        lib.bt.setActivityLevelSensitivity(70);
        lib.bt.setIdleScanTimeout(40 * 1000);
        // sendAlertToPeripheral(EMAIL_ALERT, "Hello", 2, "Ann", "10:00", null), then
        // sendBatteryPercentageToPeripheral(80) and sendImmediateAlertToPeripheral(HIGH)
        lib.bt.sendAlert((byte) 1, "Hello", 2, "Ann", "10:00", null);
        lib.bt.sendBatteryAlert((byte) 80);
        lib.bt.triggerImmediateAlertFindMe();
        until(() -> watch.dataChannelWrites().size() == 12 && watch.alertLevelWrites().size() == 1);

        List<String> written = hex(watch.dataChannelWrites());
        assertEquals(String.format("10%02X%02X%02X%02X%02X", gmt.get(Calendar.YEAR) & 0xFF, gmt.get(Calendar.YEAR) >> 8,
                gmt.get(Calendar.MONTH) + 1, gmt.get(Calendar.DAY_OF_MONTH), gmt.get(Calendar.HOUR_OF_DAY)),
                written.get(0).substring(0, 12));
        assertEquals(Arrays.asList("C30101", "0C0203", "0C0204", "C3022C01", "C30646", "C3052800",
                "CD0048656C6C6F", "CD01416E6E", "CD0231303A3030", "090102", "2050"), written.subList(1, 12));
        assertEquals("02", hex(watch.alertLevelWrites()).get(0));
    }

    @Test
    public void theWatchsConfirmReachesTheEncryptionListenerAndItsErrorDoesNot() {
        watch.answerWithError(true);
        lib.bt.writeEncryptionLevel((byte) 6);
        until(() -> watch.dataChannelWrites().size() == 1);
        watch.answerWithError(false);
        lib.bt.sendBatteryAlert((byte) 50);
        until(() -> watch.dataChannelWrites().size() == 2);
        assertFalse(lib.saw("onEncryptionLevelChanged"));

        lib.bt.writeEncryptionLevel((byte) 6);
        until(() -> lib.saw("onEncryptionLevelChanged [PAIR_BOND]"));
        assertEquals(Arrays.asList("C30306", "2032", "C30306"), hex(watch.dataChannelWrites()));
    }

    @Test
    public void buttonsAcknowledgesRingerAndLifestyleReportsReachTheirListeners() {
        watch.pressButton(2);
        watch.acknowledgeAlert();
        watch.sendRingerControl(1);
        watch.sendLifestyleReport(1700000000, 300, 40, 15, 5);
        until(() -> lib.watchReports.size() == 1);
        assertEquals(Arrays.asList("onCommand [COMMAND_2]", "onAcknowledge", "onAcknowledge",
                "onNotificationRingerStatusChanged [false]"), lib.events);
        CDUserActivityData report = lib.watchReports.get(0);
        assertEquals(1700000000, report.getTimestamp());
        assertEquals(300, report.getSteps());
        assertEquals(40, report.getSecRest());
        assertEquals(15, report.getSecMediumActivity());
        assertEquals(5, report.getSecHighActivity());
        assertEquals(ADDRESS, report.getWatchAddress());
    }
}
