/*
 * Covers the over-the-air update path for first-generation watches. Their release entry maps the
 * device key straight to a version string and a plain .bin image, rather than to a dict of zip
 * files. The first test checks that a watch on an older application version receives every byte of
 * the listed image, even when it asks for one block twice, and then returns connected. The second
 * test leaves a watch waiting in OAD mode, restarts the library with its server down, and checks
 * the single no-network error that remains after the watch is forgotten.
 */
package com.prinolix.watch.api;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prinolix.watch.stubs.StandInWatch;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OadTransferTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    @Test
    public void aFirstGenerationWatchPast1_2_10GetsTheNewerImageBlockByBlockEvenWhenABlockIsRequestedAgain() throws Exception {
        StandInWatch watch = new StandInWatch(ADDRESS, "Cogito");
        watch.setDeviceInfo("0080_01_02_0003", "01_03_0005", "01_00_0002", new byte[] {0x01, (byte) 0x97, 0x00, 0x07, 0x00, 0x00, 0x01});
        WatchLibrary lib = new WatchLibrary(RuntimeEnvironment.getApplication());
        byte[] image = new byte[StandInWatch.OAD_IMAGE_SIZE];
        // A fixed seed gives the same random image on every run, so any mismatch is repeatable.
        new Random(7).nextBytes(image);
        Files.write(new File(lib.firmware, "firmware-android-release-v1.xml").toPath(),
                "<plist><dict><key>0x01970007000001</key><string>01_03_0009</string></dict></plist>".getBytes("UTF-8"));
        new File(lib.firmware, "0x01970007000001").mkdir();
        Files.write(new File(lib.firmware, "0x01970007000001/01_03_0009.bin").toPath(), image);

        // A first-generation watch on this phone is updated as soon as the image is in
        watch.repeatBlockOnce(5);
        // repeatBlockOnce(5) above makes the watch ask for block 5 a second time, and the library
        // must answer it without corrupting the image.
        watch.putInRange();
        lib.service.connectPeripheral(new CDPeripheral("Cogito", ADDRESS, false, false, false));
        until(() -> lib.saw("onOADStateUpdate_v2 [OAD_FINISHED]"));
        assertTrue(lib.events.toString(), lib.saw("onOADStateUpdate_v2 [OAD_DOWNLOADING]") && lib.saw("onOADPercentageUpdate_v2 [100]"));
        // Byte-for-byte equality shows the repeated block was neither lost nor written twice.
        assertArrayEquals(image, watch.receivedImage());
        // Afterwards the watch leaves OAD mode and the link comes back connected.
        until(() -> lib.service.getConnectionState() == CDEnums.CDConnectionState.CONNECTED && !watch.isInOadMode());
        lib.stop();
    }

    @Test
    public void aWatchLeftInOadModeWithoutTheServerAndThenForgottenKeepsTheNoNetworkErrorWithoutAWatch() throws Exception {
        StandInWatch watch = new StandInWatch(ADDRESS, "Cogito");
        watch.setDeviceInfo("0080_01_02_0003", "01_03_0005", "01_00_0002", new byte[] {0x01, (byte) 0x97, 0x00, 0x07, 0x00, 0x00, 0x01});
        WatchLibrary lib = new WatchLibrary(RuntimeEnvironment.getApplication());
        Files.write(new File(lib.firmware, "firmware-android-release-v1.xml").toPath(),
                "<plist><dict><key>0x01970007000001</key><string>01_03_0009</string></dict></plist>".getBytes("UTF-8"));
        new File(lib.firmware, "0x01970007000001").mkdir();
        Files.write(new File(lib.firmware, "0x01970007000001/01_03_0009.bin").toPath(), new byte[StandInWatch.OAD_IMAGE_SIZE]);
        watch.putInRange();
        lib.service.connectPeripheral(new CDPeripheral("Cogito", ADDRESS, false, false, false));
        // Waits until the transfer has put the watch into OAD mode, then abandons the transfer
        // there.
        until(() -> watch.isInOadMode());

        // the app starts again while the watch waits in OAD mode, and the server is out of reach
        lib.stop();
        WatchLibrary restarted = new WatchLibrary(RuntimeEnvironment.getApplication());
        // Stopping the new library's server leaves the waiting watch with no source for its image.
        restarted.firmwareServer.stop();
        until(() -> restarted.saw("onErrorTriggered"));
        // Forgetting the watch removes it from the library but leaves the error in place.
        restarted.service.forgetPeripheral(new CDPeripheral("Cogito", ADDRESS, false, false, false));
        List<CDErrorObject> errors = restarted.service.getAllActiveErrors();
        assertEquals(1, errors.size());
        assertEquals(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK, errors.get(0).getType());
        assertNull(errors.get(0).getInfo()); // the watch it named is no longer known
        restarted.stop();
    }
}
