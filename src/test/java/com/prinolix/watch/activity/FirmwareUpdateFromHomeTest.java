/*
 * Runs a whole firmware update, started from home, against a local FirmwareServer. The test writes
 * firmware files into the cache directory, points BuildConfig.FIRMWARE_BASE_URL at the server and
 * connects a StandInWatch whose reported versions lead home to offer an update. It accepts the
 * offer, runs the DfuBaseService intent that home started, and waits for the offer, progress and
 * finish dialogs. It then waits for the library and the watch to be connected again. The finally
 * block stops the server even when an assertion fails.
 */
package com.prinolix.watch.activity;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.prinolix.watch.R;
import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.FirmwareUpdateTest;
import com.prinolix.watch.api.ICDService;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.api.utilities.BuildConfig;
import com.prinolix.watch.host.FirmwareServer;
import com.prinolix.watch.stubs.StandInWatch;

import java.io.File;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Home offers the firmware update that the server has for the connected watch, shows its progress and connects the watch again. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateFromHomeTest {

    @Test
    public void homeOffersTheUpdateAndShowsItsProgressToTheEnd() throws Exception {
        // AsyncTask work in the update flow runs inline on the calling thread, so it finishes as
        // soon as it is started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        File firmware = new File(app.getCacheDir(), "firmware");
        firmware.mkdirs();
        FirmwareUpdateTest.serve(firmware, "05_00_0012", "01_02_0003"); // a newer application only
        FirmwareServer server = new FirmwareServer(firmware, 0).start();
        BuildConfig.FIRMWARE_BASE_URL = server.baseUrl();
        try {
            // Home is built before the watch connects, so it exists when the connection comes up
            // and can show the offer.
            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            StandInWatch watch = new StandInWatch("C0:FF:EE:00:00:01", "Cogito");
            watch.setDeviceInfo("0080_01_02_0003", "05_00_0010", "ABCD_00_000_000",
                    new byte[] {0x01, (byte) 0x97, 0x00, 0x10, 0x00, 0x00, 0x01});
            watch.putInRange();
            ICDService lib = ICDServiceImpl.getInstance();
            lib.connectPeripheral(new CDPeripheral("Cogito", "C0:FF:EE:00:00:01", false, false, false));
            until(() -> lib.getConnectionState() == CDEnums.CDConnectionState.CONNECTED);
            // Two seconds of looper time let delayed main-thread work run, after which the offer
            // is the latest dialog.
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.oad_available), shadowOf(offer).getMessage().toString());
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Other started services are skipped until the DfuBaseService intent. Robolectric only
            // records that start, so the service is created and started here.
            Intent dfu = shadowOf(app).getNextStartedService();
            while (!dfu.getComponent().getClassName().equals(DfuBaseService.class.getName()))
                dfu = shadowOf(app).getNextStartedService();
            Robolectric.buildService(DfuBaseService.class, dfu).create().startCommand(0, 1);
            // Dialogs are counted in the order shown: index 0 is the offer, 1 the progress and 2
            // the end.
            until(() -> ShadowDialog.getShownDialogs().size() == 3); // the offer, the progress, the end
            assertEquals(100, ((ProgressDialog) ShadowDialog.getShownDialogs().get(1)).getProgress());
            AlertDialog finished = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(finished.isShowing());
            assertEquals(app.getString(R.string.oad_finished), shadowOf(finished).getMessage().toString());
            until(() -> lib.getConnectionState() == CDEnums.CDConnectionState.CONNECTED && watch.isConnected()); // the watch again
        } finally {
            server.stop();
        }
    }
}
