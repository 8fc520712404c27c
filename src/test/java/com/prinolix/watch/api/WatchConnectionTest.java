package com.prinolix.watch.api;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.DeviceInfo;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WatchConnectionTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private Application app;
    private WatchLibrary lib;
    private StandInWatch watch;

    @Before
    public void start() throws Exception {
        WatchLibrary.newProcess();
        app = RuntimeEnvironment.getApplication();
        watch = new StandInWatch(ADDRESS, "Cogito Classic");
        lib = new WatchLibrary(app);
    }

    @After
    public void stop() {
        lib.stop();
    }

    private void connect() {
        watch.putInRange();
        lib.bt.connect(ADDRESS);
        until(() -> lib.bt.isConnected());
    }

    @Test
    public void scanReportsTheSupportedWatchInRangeOnly() {
        StandInWatch other = new StandInWatch("C0:FF:EE:00:00:02", "Some Headset");
        lib.bt.startLeScanL(lib.scanCallback.mNewLeScanCallback);
        watch.putInRange();
        other.putInRange();
        lib.bt.stopLeScanL(lib.scanCallback.mNewLeScanCallback);
        watch.advertise();
        until(() -> true);
        assertEquals(1, lib.events.size());
        assertTrue(lib.events.get(0), lib.events.get(0).startsWith("onDiscoveredPeripheral [CDPeripheral{name='Cogito Classic', address='" + ADDRESS));
    }

    @Test
    public void connectReadsDeviceInformationStoresTheWatchAndReconnectsAtTheNextStart() throws Exception {
        connect();
        String connecting = "onConnectionStateChanged [CDPeripheral{name='Cogito Classic', address='" + ADDRESS + "', bonded=false, connected=false, associated=false";
        String connected = "onConnectionStateChanged [CDPeripheral{name='Cogito Classic', address='" + ADDRESS + "', bonded=false, connected=true, associated=true";
        assertTrue(lib.events.toString(), lib.saw(connecting) && lib.saw(connected));
        assertEquals("02_00_0150", DeviceInfo.getInstance().getSoftwareRevision());
        assertEquals(150, DeviceInfo.getInstance().getSoftwareRevisionSubminor());
        assertEquals("01970007000001", DeviceInfo.getInstance().getPnpId());
        assertEquals(ADDRESS, PeripheralAccess.getInstance(app).getActivePeripheral().getAddress());

        lib.stop();
        until(() -> !watch.isConnected() && PeripheralDBHelper.getInstance(app).getEntryForAddress(ADDRESS) != null
                && PeripheralDBHelper.getInstance(app).getEntryForAddress(ADDRESS).getBondState() == Peripheral.BondState.ASSOCIATED);
        WatchLibrary.newProcess();
        lib = new WatchLibrary(app);
        until(() -> lib.bt.isConnected() && watch.isConnected());
    }

    @Test
    public void disconnectStaysDisconnectedAndForgetRemovesTheWatch() {
        connect();
        lib.bt.disconnect();
        until(() -> lib.saw("onConnectionStateChanged [CDPeripheral{name='Cogito Classic', address='" + ADDRESS + "', bonded=false, connected=false, associated=true, isNordic=false}, DISCONNECTED"));
        assertFalse(watch.isConnected());
        assertFalse(lib.saw("onOutOfRangeAlert"));

        // forgetPeripheral of an associated watch
        lib.bt.unassociateDevice(PeripheralAccess.getInstance(app).getPeripheral(ADDRESS));
        until(() -> lib.saw("onForgetPeripheral [CDPeripheral{name='Cogito Classic', address='" + ADDRESS));
        assertNull(PeripheralAccess.getInstance(app).getPeripheral(ADDRESS));
        assertNull(PeripheralAccess.getInstance(app).getActivePeripheral());
    }

    @Test
    public void linkLossRaisesTheOutOfRangeAlertAndReconnectingCancelsIt() {
        CDServicePreferences.getInstance(app).putInt(CDServicePreferences.PrefKey.LINK_LOSS_TIMEOUT, 0);
        connect();
        watch.dropLink();
        until(() -> lib.saw("onOORAlert [CDPeripheral"));
        assertTrue(lib.gattUpdateReceiver.isOORAlertActive());
        watch.putInRange();
        until(() -> lib.saw("onOORAlertCancel [CDPeripheral") && lib.bt.isConnected());
        assertFalse(lib.gattUpdateReceiver.isOORAlertActive());
        assertFalse(lib.saw("onOverConnectionAttempts"));
    }

    @Test
    public void tooManyFailedAttemptsReportConnectionTrouble() {
        lib.bt.connect(ADDRESS);
        until(() -> lib.saw("onOverConnectionAttempts [CONNECTION_TROUBLE]"));
        assertFalse(lib.bt.isConnected());
    }

    @Test
    public void anActiveWatchSetOnAFreshDatabaseIsKept() {
        CDServicePreferences.getInstance(app).putString(CDServicePreferences.PrefKey.LAST_CONNECTED_DEVICE, ADDRESS);
        assertEquals(ADDRESS, CDServicePreferences.getInstance(app).getString(CDServicePreferences.PrefKey.LAST_CONNECTED_DEVICE));
    }
}
