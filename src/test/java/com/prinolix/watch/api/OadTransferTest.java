package com.prinolix.watch.api;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.prinolix.watch.stubs.StandInWatch;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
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
    public void theImageReachesTheWatchBlockByBlockEvenWhenABlockIsRequestedAgain() throws Exception {
        WatchLibrary.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        StandInWatch watch = new StandInWatch(ADDRESS, "Cogito Classic");
        WatchLibrary lib = new WatchLibrary(app);
        watch.putInRange();
        lib.bt.connect(ADDRESS);
        until(() -> lib.bt.isConnected());

        // Where the firmware check leaves a watch with an update downloaded (its server is not here yet)
        byte[] image = new byte[StandInWatch.OAD_IMAGE_SIZE];
        new Random(7).nextBytes(image);
        try (FileOutputStream out = app.openFileOutput("oad_temp_bin_file", Context.MODE_PRIVATE)) {
            out.write(image);
        }
        Field state = lib.oad.getClass().getDeclaredField("mState");
        state.setAccessible(true);
        state.set(lib.oad, CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);

        watch.repeatBlockOnce(5);
        lib.oad.startOad(null);
        until(() -> lib.saw("onOADStateUpdate_v2 [OAD_FINISHED]"));
        assertTrue(lib.events.toString(), lib.saw("onOADStateUpdate_v2 [OAD_DOWNLOADING]") && lib.saw("onOADPercentageUpdate_v2 [100]"));
        assertArrayEquals(image, watch.receivedImage());
        until(() -> lib.bt.isConnected() && !watch.isInOadMode());
        lib.stop();
    }
}
