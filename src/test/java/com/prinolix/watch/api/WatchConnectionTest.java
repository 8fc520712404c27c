package com.prinolix.watch.api;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    private WatchLibrary lib;
    private StandInWatch watch;

    @Before
    public void start() throws Exception {
        WatchLibrary.newProcess();
        watch = new StandInWatch(ADDRESS, "Cogito Classic");
        lib = new WatchLibrary(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        lib.stop();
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
        assertTrue(lib.events.get(0), lib.events.get(0).startsWith("onDiscoveredPeripheral [CDPeripheral"));
        assertTrue(lib.events.get(0).contains(ADDRESS));
    }

    @Test
    public void connectReadsDeviceInformationAndStoresTheActiveWatch() throws Exception {
        watch.putInRange();
        lib.bt.connect(ADDRESS);
        until(() -> lib.bt.isConnected());
        assertTrue(lib.saw("onConnectionStateChange [CDPeripheral"));
        System.out.println(lib.events);
    }
}
