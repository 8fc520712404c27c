/*
 * Drives the camera flow from the watch's button and from a MainActivity intent. The first test
 * grants the camera permission, registers a camera with the CameraManager shadow and connects a
 * StandInWatch through the ICDServiceImpl singleton. It presses button 1 twice: the first press
 * starts MainActivity with the camera fragment active, and the second saves a 1280 by 960 image
 * into the app's external Pictures directory. The second test leaves the permission ungranted and
 * counts the camera permission requests that remain after setup, a pause and a resume.
 */
package com.prinolix.watch.activity;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ICDService;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.fragment.Camera2Fragment;
import com.prinolix.watch.stubs.StandInCamera;
import com.prinolix.watch.stubs.StandInWatch;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The watch's button 1 opens home with the camera; pressed again, it takes a picture. Without the permission, the camera asks for it once. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.Session.class, StandInCamera.Frame.class})
public class CameraTest {

    @Test
    public void buttonOneOpensTheCameraAndASecondPressSavesAPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers camera "0" with default characteristics so the CameraManager shadow lists it.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(Looper.getMainLooper()).idle();
        StandInWatch watch = new StandInWatch("C0:FF:EE:00:00:04", "Watch V4");
        watch.putInRange();
        ICDService lib = ICDServiceImpl.getInstance();
        // Name and address match the StandInWatch, so the connection reaches it.
        lib.connectPeripheral(new CDPeripheral("Watch V4", "C0:FF:EE:00:00:04", false, false, false));
        until(() -> lib.getConnectionState() == CDEnums.CDConnectionState.CONNECTED);

        watch.pressButton(1);
        // peek leaves the intent queued, so checking the condition does not consume it;
        // getNextStartedActivity then takes it.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Robolectric only records the start, so the activity is built here from the recorded
        // intent.
        Robolectric.buildActivity(MainActivity.class, home).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Camera2Fragment.CameraIsActive);

        watch.pressButton(1);
        // The second press saves into the app's external files directory for pictures, and the
        // test waits for exactly one file there.
        File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        until(() -> pictures.list().length == 1);
        BufferedImage picture = ImageIO.read(new File(pictures, pictures.list()[0]));
        assertEquals(1280, picture.getWidth());
        assertEquals(960, picture.getHeight());
    }

    @Test
    public void withTheCameraDeniedItIsAskedForOnceAndNotAgainOnEachResume() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // EXTRA_TAKE_PICTURE asks home to open the camera at once; the camera permission is never
        // granted in this test.
        Intent home = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_TAKE_PICTURE, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, home).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume(); // as the permission dialog leaves it
        shadowOf(Looper.getMainLooper()).idle();

        int cameraRequests = 0;
        // Robolectric records requestPermissions as a started-for-result activity with
        // ACTION_REQUEST_PERMISSIONS. The loop drains all of them and counts those that name
        // CAMERA.
        for (IntentForResult request; (request = shadowOf(controller.get()).getNextStartedActivityForResult()) != null; )
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()) && Arrays.asList(
                    request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)).contains(Manifest.permission.CAMERA))
                cameraRequests++;
        // One request across setup, pause and resume; a second request would mean the resume asked
        // again.
        assertEquals(1, cameraRequests);
    }
}
