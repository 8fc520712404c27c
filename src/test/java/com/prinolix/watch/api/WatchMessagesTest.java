package com.prinolix.watch.api;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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
    public void connect() {
        app = RuntimeEnvironment.getApplication();
        watch = new StandInWatch(ADDRESS, "Cogito");
        lib = new WatchLibrary(app);
        watch.putInRange();
        lib.service.connectPeripheral(new CDPeripheral("Cogito", ADDRESS, false, false, false));
        until(() -> lib.service.getConnectionState() == CDEnums.CDConnectionState.CONNECTED && watch.dataChannelWrites().size() == 14);
        watch.dataChannelWrites().clear();
        lib.events.clear();
    }

    @After
    public void stop() {
        lib.stop();
    }

    /**
     * Each byte becomes two hex digits, with negative bytes read as unsigned, so (byte) -1 gives
     * "FF" and 10 gives "0A".
     */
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
        Calendar paris = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
        lib.service.setTimeSource(CDEnums.CDTimeSource.GMT, "Europe/Paris");
        lib.service.setTimeFormat(CDEnums.CDTimeFormat.MILITARY);
        lib.service.setAlertConfig(CDEnums.CDAlertType.MISSED_CALL_ALERT, false);
        lib.service.setLinkLossTimeoutForPeripheral(30);
        lib.service.setActivityLevelSensitivity(70);
        lib.service.setIdleScanTimeout(30);
        lib.service.sendAlertToPeripheral(CDEnums.CDAlertType.EMAIL_ALERT, "Hello", 2, "Ann", "10:00", null);
        lib.service.sendBatteryPercentageToPeripheral(80);
        lib.service.sendImmediateAlertToPeripheral(CDEnums.CDImmediateAlertLevel.IMMEDIATE_ALERT_HIGH_ALERT);
        // Eight data-channel calls are expected to produce 12 writes in all, while the immediate
        // alert goes to the separate alert-level channel as one write.
        until(() -> watch.dataChannelWrites().size() == 12 && watch.alertLevelWrites().size() == 1);

        List<String> written = hex(watch.dataChannelWrites());
        // Only the first write depends on the clock, so only its first six bytes are compared.
        // After the leading 10 comes the year, low byte first, so a year of 0x0102 would read
        // 0201. Then come the month counted from 1, the day and the hour in the Paris zone;
        // minutes are left out.
        assertEquals(String.format("10%02X%02X%02X%02X%02X", paris.get(Calendar.YEAR) & 0xFF, paris.get(Calendar.YEAR) >> 8,
                paris.get(Calendar.MONTH) + 1, paris.get(Calendar.DAY_OF_MONTH), paris.get(Calendar.HOUR_OF_DAY)),
                written.get(0).substring(0, 12));
        assertEquals(Arrays.asList("C30101", "0C0203", "0C0204", "C3022C01", "C30646", "C3051E00",
                "CD0048656C6C6F", "CD01416E6E", "CD0231303A3030", "090102", "2050"), written.subList(1, 12));
        assertEquals("02", hex(watch.alertLevelWrites()).get(0));
    }

    @Test
    public void theWatchsConfirmReachesTheEncryptionListenerAndItsErrorDoesNot() {
        // The first encryption request is answered with an error. Waiting for the battery message
        // sent after it gives the watch's answer time to be handled before the test checks that no
        // onEncryptionLevelChanged was recorded.
        watch.answerWithError(true);
        lib.service.setEncryptionLevel(CDEnums.CDEncryptionLevel.PAIR_BOND);
        until(() -> watch.dataChannelWrites().size() == 1);
        watch.answerWithError(false);
        lib.service.sendBatteryPercentageToPeripheral(50);
        until(() -> watch.dataChannelWrites().size() == 2);
        assertFalse(lib.saw("onEncryptionLevelChanged"));

        lib.service.setEncryptionLevel(CDEnums.CDEncryptionLevel.PAIR_BOND);
        until(() -> lib.saw("onEncryptionLevelChanged [PAIR_BOND]"));
        // Both encryption requests write the same message, with the battery message between them.
        assertEquals(Arrays.asList("C30306", "2032", "C30306"), hex(watch.dataChannelWrites()));
    }

    @Test
    public void buttonsAcknowledgesAndRingerControlReachTheirListeners() {
        watch.pressButton(2);
        watch.acknowledgeAlert();
        watch.sendRingerControl(1);
        // The single acknowledge is expected twice, since events keep only method names and
        // arguments, not which registered recorder was called.
        until(() -> lib.events.size() == 4);
        assertEquals(Arrays.asList("onCommand [COMMAND_2]", "onAcknowledge", "onAcknowledge",
                "onNotificationRingerStatusChanged [false]"), lib.events);
    }
}
