/*
 * Exercises firmware updates from the release check to the upload. serve() writes the release list
 * and per-device zip files into the folder that lib's firmware server hands out. connect() links
 * the StandInWatch and lets the delayed check run, and runDfuService() takes the service Intent
 * the library started and runs DfuBaseService with it. Each test builds its own WatchLibrary in
 * start() and stops it in stop(). The tests compare the versions the watch reports through
 * setDeviceInfo with those served, then follow the library's OAD state, its events and the files
 * it hands to the DFU service.
 */
package com.prinolix.watch.api;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.host.FirmwareServer;
import com.prinolix.watch.stubs.StandInWatch;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Firmware updates of a Nordic watch, through ICDServiceImpl, the firmware server and the DFU stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FirmwareUpdateTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private static final String PNP = "01970010000001";
    private static final String FILE_PATH = "com.prinolix.watch.dfu.extra.EXTRA_FILE_PATH";
    private Application app;
    private StandInWatch watch;
    private WatchLibrary lib;

    @Before
    public void start() {
        // AsyncTasks then run at once on the calling thread instead of on a background executor,
        // so their results are in place when the test checks them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        watch = new StandInWatch(ADDRESS, "Cogito");
        // By default the watch reports bootloader 1.2.3 and application 5.0.10, in the same string
        // form the server's list uses.
        watch.setDeviceInfo("0080_01_02_0003", "05_00_0010", "ABCD_00_000_000", new byte[] {0x01, (byte) 0x97, 0x00, 0x10, 0x00, 0x00, 0x01});
        lib = new WatchLibrary(app);
    }

    @After
    public void stop() {
        lib.stop();
    }

    /** The release list names these versions, and a zip of each with its init packet and image. */
    public static void serve(File firmware, String application, String bootloader) throws Exception {
        // The list is a plist keyed by "0x" plus the PNP string, giving the application and
        // bootloader versions and a fixed softdevice entry.
        Files.write(new File(firmware, "firmware-android-release-v1.xml").toPath(), ("<plist><dict><key>0x" + PNP + "</key><dict>"
                + "<key>application</key><string>" + application + "</string><key>bootloader</key><string>" + bootloader
                + "</string><key>softdevice</key><string>0080</string></dict></dict></plist>").getBytes("UTF-8"));
        File folder = new File(firmware, "0x" + PNP);
        folder.mkdirs();
        // One zip per image, named by its kind and version, for example
        // application_05_00_0012.zip.
        for (String name : new String[] {"application_" + application, "bootloader_" + bootloader})
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, name + ".zip")))) {
                for (String entry : new String[] {"manifest.json", name + ".dat", name + ".bin"}) {
                    zip.putNextEntry(new ZipEntry(entry));
                    // Entries hold zero bytes only: 4000 for the .bin image and 14 for the
                    // manifest and the .dat file.
                    zip.write(new byte[entry.endsWith(".bin") ? 4000 : 14]);
                }
            }
    }

    /** Connects, then lets the watch's "ready" (2 s later) run the check. */
    private void connect() {
        watch.putInRange();
        lib.service.connectPeripheral(new CDPeripheral("Cogito", ADDRESS, false, false, false));
        until(() -> lib.service.getConnectionState() == CDEnums.CDConnectionState.CONNECTED);
        // Advancing the main looper clock by 2 s runs what the watch's ready signal scheduled, so
        // the check has happened when connect() returns.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    /** The DFU service that the library started, run as the platform would; its Intent. */
    private Intent runDfuService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DfuBaseService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(DfuBaseService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    @Test
    public void noUpdateIsOfferedWhenTheWatchIsNewerThanTheServersImages() throws Exception {
        // application 6.0.1 against 5.0.12, bootloader 2.0.1 against 1.9.5
        watch.setDeviceInfo("0080_02_00_0001", "06_00_0001", "ABCD_00_000_000", new byte[] {0x01, (byte) 0x97, 0x00, 0x10, 0x00, 0x00, 0x01});
        serve(lib.firmware, "05_00_0012", "01_09_0005");
        connect();
        // Served 5.0.12 and 1.9.5 are both older than the watch's versions, so the state stays
        // idle and no OAD state event is sent at all.
        assertEquals(CDEnums.CDOADState.OAD_IDLE, lib.service.getOADState());
        assertFalse(lib.events.toString(), lib.saw("onOADStateUpdate_v2"));
    }

    @Test
    public void theImagesGoToTheWatchInPriorityOrderOnceItsBatteryAllows() throws Exception {
        // Both served images are newer: bootloader 1.2.4 against the watch's 1.2.3, and
        // application 5.0.12 against 5.0.10.
        serve(lib.firmware, "05_00_0012", "01_02_0004");
        connect();
        assertTrue(lib.events.toString(), lib.saw("onOADStateUpdate_v2 [OAD_UPDATE_AVAILABLE]"));

        DeviceInfo.getInstance().setBatteryLevel(39);
        lib.service.startOAD(PNP);
        // At 39 % the library refuses the update and starts no service.
        assertEquals(CDEnums.CDOADState.BATTERY_LOW, lib.service.getOADState());
        assertNull(shadowOf(app).getNextStartedService());

        DeviceInfo.getInstance().setBatteryLevel(80);
        lib.service.startOAD(PNP);
        // With enough battery the bootloader image is sent first, ahead of the application.
        assertTrue(runDfuService().getStringExtra(FILE_PATH).endsWith("/bootloader_01_02_0004.bin"));
        // the bootloader gives the watch a new address, where the application follows
        until(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        new StandInWatch("C0:FF:EE:00:00:09", "Cogito").putInRange();
        // peek leaves the Intent in place for runDfuService to take.
        until(() -> shadowOf(app).peekNextStartedService() != null);
        Intent second = runDfuService();
        assertTrue(second.getStringExtra(FILE_PATH).endsWith("/application_05_00_0012.bin"));
        assertEquals("C0:FF:EE:00:00:09", second.getStringExtra("com.prinolix.watch.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        until(() -> lib.saw("onOADStateUpdate_v2 [OAD_FINISHED]"));
        // the new application comes back under yet another address, found by the library's search
        watch.dropLink();
        StandInWatch updated = new StandInWatch("C0:FF:EE:00:00:0A", "Cogito");
        updated.setDeviceInfo("0080_01_02_0004", "05_00_0012", "ABCD_00_000_000", new byte[] {0x01, (byte) 0x97, 0x00, 0x10, 0x00, 0x00, 0x01});
        until(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        updated.putInRange();
        // The library connects by itself to the watch at the third address, and both sides must
        // agree that it is connected.
        until(() -> lib.service.getConnectionState() == CDEnums.CDConnectionState.CONNECTED && updated.isConnected());
        assertEquals("C0:FF:EE:00:00:0A", PeripheralAccess.getInstance(app).getActivePeripheral().getAddress());

        List<Integer> percentages = new ArrayList<Integer>();
        for (String event : new ArrayList<String>(lib.events))
            if (event.startsWith("onOADPercentageUpdate_v2"))
                percentages.add(Integer.valueOf(event.replaceAll("\\D", "").substring(1)));
        // Progress must include 50, start below it, end at 100 and never go down, which holds when
        // sorting leaves the list unchanged.
        assertTrue(percentages.toString(), lib.saw("onOADStateUpdate_v2 [OAD_DOWNLOADING]") && percentages.contains(50)
                && percentages.get(0) < 50 && percentages.get(percentages.size() - 1) == 100 && percentages.stream().sorted().toList().equals(percentages));
    }

    @Test
    public void aWatchFoundInItsBootloaderGetsTheUpdateAgainOnceTheServerIsReachable() throws Exception {
        // This first connection stores the watch, so the restarted library below reconnects to it
        // without a connect call.
        connect(); // a Nordic watch
        lib.stop();
        watch.setBootloader(true); // where an interrupted update left it
        lib = new WatchLibrary(app);
        // The port is noted before the server stops, so a new server can later take its place at
        // the same address.
        int port = URI.create(lib.firmwareServer.baseUrl()).getPort();
        lib.firmwareServer.stop();
        until(() -> lib.service.getConnectionState() == CDEnums.CDConnectionState.CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(lib.events.toString(), lib.saw("onOADStateUpdate_v2 [OAD_UPDATE_REQUIRED_INTERNET]"));
        assertEquals(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK, lib.service.getAllActiveErrors().get(0).getType());

        // The served bootloader is the same 1.2.3 the watch reports, and the watch found in its
        // bootloader still receives it.
        serve(lib.firmware, "05_00_0012", "01_02_0003");
        FirmwareServer server = new FirmwareServer(lib.firmware, port).start();
        try {
            // Dropping and restoring the link makes the library connect afresh and run the check
            // again, now against a reachable server.
            watch.dropLink();
            until(() -> lib.service.getConnectionState() == CDEnums.CDConnectionState.DISCONNECTED);
            watch.putInRange();
            until(() -> lib.service.getConnectionState() == CDEnums.CDConnectionState.CONNECTED);
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            assertTrue(runDfuService().getStringExtra(FILE_PATH).endsWith("/bootloader_01_02_0003.bin"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop();
        }
    }
}
