package com.prinolix.watch.application;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prinolix.watch.activity.DeviceScanActivity;
import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ICDService;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.api.WatchLibrary;
import com.prinolix.watch.domain.DatabaseHelper;
import com.prinolix.watch.fragment.Camera2Fragment;
import com.prinolix.watch.fragment.CameraFragment;
import com.prinolix.watch.notification.NotifCategories;
import com.prinolix.watch.service.PhoneStateReceiver;
import com.prinolix.watch.uasdk.UASdkDbHelper;
import com.prinolix.watch.uasdk.UASdkUtil;
import com.prinolix.watch.utilities.FontManager;
import com.prinolix.watch.stubs.StandInWatch;
import com.prinolix.watch.utilities.Preferences;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's own CDApplication, started as in a new process: Robolectric keeps static fields from
 * one test to the next, so the singletons a process holds are dropped before the app starts.
 * robolectric.properties makes it the application of every test that names none.
 */
public class TestCDApplication extends CDApplication {
    @Override
    public void onCreate() {
        WatchLibrary.newProcess();
        Object[][] fields = {{Preferences.class, "preferences"}, {DatabaseHelper.class, "databaseHelper"},
                {UASdkDbHelper.class, "databaseHelper"}, {UASdkUtil.class, "mLoggedInUser"}, {NotifCategories.class, "notifCategories"},
                {FontManager.class, "fontManager"}, {CDApplication.class, "mCDLib"},
                {Camera2Fragment.class, "sShown"}, {CameraFragment.class, "sShown"}, {DeviceScanActivity.class, "activity"}};
        for (Object[] f : fields)
            ReflectionHelpers.setStaticField((Class<?>) f[0], (String) f[1], null);
        ReflectionHelpers.setStaticField(CDApplication.class, "mBound", false);
        ReflectionHelpers.setStaticField(CDApplication.class, "lifecycleCounter", 0);
        ReflectionHelpers.setStaticField(CDApplication.class, "inForeground", false);
        Camera2Fragment.CameraIsActive = CameraFragment.CameraIsActive = false;
        ReflectionHelpers.setStaticField(PhoneStateReceiver.class, "isAlreadyListening", false);
        super.onCreate();
    }

    /** A supported watch put in range and connected through the library that the app started. */
    public static StandInWatch connectWatch() {
        shadowOf(Looper.getMainLooper()).idle(); // MainService binds and starts the library
        StandInWatch watch = new StandInWatch("C0:FF:EE:00:00:01", "Cogito");
        watch.putInRange();
        ICDService lib = ICDServiceImpl.getInstance();
        lib.connectPeripheral(new CDPeripheral("Cogito", "C0:FF:EE:00:00:01", false, false, false));
        WatchLibrary.until(() -> lib.getConnectionState() == CDEnums.CDConnectionState.CONNECTED);
        return watch;
    }
}
