/*
 * Tests the library's Bluetooth connection handling against a StandInWatch at a fixed address. It
 * covers discovery during a scan, connecting and reading version data, storing the watch so a new
 * library reconnects, deliberate disconnect and forget, link loss with its out-of-range alert, and
 * retry polling after repeated failures. start() makes a fresh WatchLibrary and watch for each
 * test, and stop() stops the library. connect() puts the watch in range, asks for a connection and
 * waits for CONNECTED. Results are read from the library's recorded callback events, its service,
 * the peripheral store and the Bluetooth shadows.
 */
package com.prinolix.watch.api;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.peripheral.PeripheralDBHelper;
import com.prinolix.watch.stubs.StandInWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WatchConnectionTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private Application app;
    private WatchLibrary lib;
    private StandInWatch watch;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        watch = new StandInWatch(ADDRESS, "Cogito");
        lib = new WatchLibrary(app);
    }

    @After
    public void stop() {
        lib.stop();
    }

    private void connect() {
        watch.putInRange();
        lib.service.connectPeripheral(new CDPeripheral("Cogito", ADDRESS, false, false, false));
        until(() -> lib.service.getConnectionState() == CDEnums.CDConnectionState.CONNECTED);
    }

    @Test
    public void scanReportsTheSupportedWatchInRangeOnly() {
        // A device the library does not support, used to show that it is left out of discoveries.
        StandInWatch other = new StandInWatch("C0:FF:EE:00:00:02", "Some Headset");
        lib.service.startScan(5000);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        watch.putInRange(); // not found with the phone's Bluetooth off
        until(() -> true);
        // Nothing is reported while Bluetooth is off, even with the watch in range.
        assertTrue(lib.events.isEmpty());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Advertising again after Bluetooth comes back is what gets the watch discovered.
        watch.advertise();
        other.putInRange();
        lib.service.stopScan();
        // This advertisement comes after stopScan and must not add an event.
        watch.advertise();
        until(() -> true);
        assertEquals(1, lib.events.size());
        assertTrue(lib.events.get(0), lib.events.get(0).startsWith("onDiscoveredPeripheral [CDPeripheral{name='Cogito', address='" + ADDRESS));
    }

    @Test
    public void connectReadsDeviceInformationStoresTheWatchAndReconnectsAtTheNextStart() {
        connect();
        String connecting = "onConnectionStateChanged [CDPeripheral{name='Cogito', address='" + ADDRESS + "', bonded=false, connected=false, associated=false";
        // The connected entry differs from the connecting one only in connected and associated
        // both turning true.
        String connected = "onConnectionStateChanged [CDPeripheral{name='Cogito', address='" + ADDRESS + "', bonded=false, connected=true, associated=true";
        assertTrue(lib.events.toString(), lib.saw(connecting) && lib.saw(connected));
        CDPeripheralVersion version = lib.service.getVersionForConnectedPeripheral();
        assertEquals("02_00_0150", version.getSWRevision());
        // The subminor is the last field of the revision string, 0150 read as 150.
        assertEquals(150, version.getSWRevisionSubminor());
        assertEquals("01970007000001", version.getPNPID());
        assertEquals(ADDRESS, lib.service.getActivePeripheral().getAddress());

        lib.stop();
        // Waits until the link is closed and the stored entry is ASSOCIATED before the next
        // library is started.
        until(() -> !watch.isConnected() && PeripheralDBHelper.getInstance(app).getEntryForAddress(ADDRESS) != null
                && PeripheralDBHelper.getInstance(app).getEntryForAddress(ADDRESS).getBondState() == Peripheral.BondState.ASSOCIATED);
        lib = new WatchLibrary(app);
        // No connectPeripheral call is made here: the new library reconnects to the stored watch
        // by itself.
        until(() -> lib.service.getConnectionState() == CDEnums.CDConnectionState.CONNECTED && watch.isConnected());
    }

    @Test
    public void disconnectStaysDisconnectedAndForgetRemovesTheWatch() {
        connect();
        lib.service.disconnectPeripheral(lib.service.getConnectedPeripheral());
        // After a deliberate disconnect the watch stays associated, and no out-of-range alert
        // follows.
        until(() -> lib.saw("onConnectionStateChanged [CDPeripheral{name='Cogito', address='" + ADDRESS + "', bonded=false, connected=false, associated=true, isNordic=false}, DISCONNECTED"));
        assertFalse(watch.isConnected());
        assertFalse(lib.saw("onOutOfRangeAlert"));

        lib.service.forgetPeripheral(new CDPeripheral("Cogito", ADDRESS, false, false, true));
        until(() -> lib.saw("onForgetPeripheral [CDPeripheral{name='Cogito', address='" + ADDRESS));
        // Forgetting removes the watch from storage and clears the active peripheral.
        assertNull(PeripheralAccess.getInstance(app).getPeripheral(ADDRESS));
        assertNull(PeripheralAccess.getInstance(app).getActivePeripheral());
    }

    @Test
    public void linkLossRaisesTheOutOfRangeAlertAndReconnectingCancelsIt() {
        lib.service.setLinkLossTimeoutForPeripheral(0);
        connect();
        watch.dropLink();
        until(() -> lib.saw("onOORAlert [CDPeripheral"));
        // The alert stays active while the watch is away; reconnecting cancels it and must not
        // count as too many attempts.
        assertTrue(lib.service.isOORAlertActive());
        watch.putInRange();
        until(() -> lib.saw("onOORAlertCancel [CDPeripheral") && lib.service.getConnectionState() == CDEnums.CDConnectionState.CONNECTED);
        assertFalse(lib.service.isOORAlertActive());
        assertFalse(lib.saw("onOverConnectionAttempts"));
    }

    @Test
    public void tooManyFailedAttemptsReportConnectionTrouble_thenOnePollTimerTriesAgainAfter10Seconds() {
        connect();
        watch.dropLink();
        until(() -> lib.service.getConnectionState() == CDEnums.CDConnectionState.DISCONNECTED);
        // The connect request is made while the watch is out of range, so its attempts fail until
        // the library gives up with CONNECTION_TROUBLE.
        lib.service.connectPeripheral(new CDPeripheral("Cogito", ADDRESS, false, false, true));
        until(() -> lib.saw("onOverConnectionAttempts [CONNECTION_TROUBLE]"));
        assertEquals(CDEnums.CDConnectionState.DISCONNECTED, lib.service.getConnectionState());

        long failed = System.currentTimeMillis();
        // The poll timer is a private field of the static mBluetoothLeService, read by reflection
        // so its identity can be compared later.
        Object poll = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ICDServiceImpl.class, "mBluetoothLeService"), "mDisconnectPollTimer");
        // Each connection attempt leaves one more BluetoothGatt on the device's shadow, so the
        // count measures attempts.
        int attempts = gatts();
        until(() -> gatts() > attempts && lib.service.getConnectionState() == CDEnums.CDConnectionState.DISCONNECTED);
        // At least 9 s must pass between giving up and the next attempt.
        assertTrue(System.currentTimeMillis() - failed >= 9000);
        assertEquals(attempts + 1, gatts());
        // The same timer object afterwards shows that no second poll timer was made.
        assertSame(poll, ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ICDServiceImpl.class, "mBluetoothLeService"), "mDisconnectPollTimer"));
    }

    private int gatts() {
        // Number of GATT connections the Bluetooth shadow has recorded for the watch's address.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().size();
    }
}
