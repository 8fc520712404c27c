/*
 * Starts the watch library for a Robolectric test the way an app would, and records everything it
 * reports back. The constructor clears the static state a process would hold, starts a local
 * firmware server on a cache folder and points BuildConfig.FIRMWARE_BASE_URL at it, then registers
 * a recording proxy for the callback and each listener before startCDService. Tests then drive the
 * service, pump the main looper with until and check events with saw, and must call stop to shut
 * down the service and the server.
 */
package com.prinolix.watch.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.btdevice.DFUManager;
import com.prinolix.watch.api.btdevice.OadManager;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.domain.PreferenceInfoDBHelper;
import com.prinolix.watch.api.domain.UserRegiInfoLocalDBHelper;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.peripheral.PeripheralDBHelper;
import com.prinolix.watch.api.registration.HttpQueue;
import com.prinolix.watch.api.registration.LocationService;
import com.prinolix.watch.api.registration.RegDBHelper;
import com.prinolix.watch.api.utilities.BuildConfig;
import com.prinolix.watch.api.utilities.ZipExtractor;
import com.prinolix.watch.host.FirmwareServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/**
 * The library as the app starts it: ICDServiceImpl.getInstance(), registerCallback, the listeners,
 * startCDService. Every callback and listener call is recorded in events.
 */
public class WatchLibrary {
    /**
     * Shared by every recorder proxy; each entry is the method name, plus a space and
     * Arrays.toString of the arguments when there are any, for example "onCommand [COMMAND_2]".
     */
    public final List<String> events = new ArrayList<String>();
    public final ICDService service;
    /** The folder that the firmware server serves, at BuildConfig.FIRMWARE_BASE_URL. */
    public final File firmware;
    public final FirmwareServer firmwareServer;

    /** Starts the library afresh, as in a new process. */
    public WatchLibrary(Context context) {
        // Must come before getInstance so that a fresh ICDServiceImpl is built, not one left by an
        // earlier test in the same JVM.
        newProcess();
        firmware = new File(context.getCacheDir(), "firmware");
        firmware.mkdirs();
        try {
            firmwareServer = new FirmwareServer(firmware, 0).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Set before getInstance and startCDService, so the library's firmware downloads go to the
        // local server.
        BuildConfig.FIRMWARE_BASE_URL = firmwareServer.baseUrl();
        service = ICDServiceImpl.getInstance();
        // Listeners are registered before startCDService, so nothing reported during start-up is
        // missed; events do not record which interface a call came through.
        service.registerCallback(recorder(ICDServiceCallbacks.class));
        service.registerOnAcknowledgeListener(recorder(ICDServiceCallbacks_v2.OnAcknowledgeListener.class));
        service.registerOnConnectionStateChangeListener(recorder(ICDServiceCallbacks_v2.OnConnectionStateChangeListener.class));
        service.registerOADCallbacks(recorder(ICDServiceCallbacks_v2.OADCallbacks.class));
        service.registerOnOORListener(recorder(ICDServiceCallbacks_v2.OnOORAlertChangeListener.class));
        service.registerOnBleStateChangeListener(recorder(ICDServiceCallbacks_v2.OnBluetoothResponseListener.class));
        service.registerOnNotificationRingerStatusChangeListener(recorder(ICDServiceCallbacks_v4.OnNotificationRingerStatusChanged.class));
        service.registerOnErrorChangeListener(recorder(ICDServiceCallbacks_v2.OnErrorChangeListener.class));
        service.startCDService(context);
        events.clear();
    }

    public void stop() {
        service.stopCDService();
        firmwareServer.stop();
    }

    public boolean saw(String eventStart) {
        // Scans a copy, so an event added during the scan does not disturb the loop; matching a
        // prefix lets callers ignore trailing arguments.
        for (String event : new ArrayList<String>(events))
            if (event.startsWith(eventStart))
                return true;
        return false;
    }

    /** Runs the main looper until the condition holds; the library's timers run on real time. */
    public static void until(BooleanSupplier condition) {
        // At most 1500 rounds with a 20 ms sleep each, about 30 seconds plus idling, before the
        // test fails. Each round runs what is due on the main looper before checking, so a
        // condition that already holds costs no sleep.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met");
    }

    /** The static state that a process keeps, dropped. */
    public static void newProcess() {
        // Each pair is an owning class, or a nested class's binary name with '$' loaded through
        // this class loader, and a static field that is set to null; the counters and flags below
        // are set to their start values instead.
        Object[][] fields = {{ICDServiceImpl.class, "instance"}, {ICDServiceImpl.class, "mBluetoothLeService"},
                {ICDServiceImpl.class, "mLocationService"}, {ICDServiceImpl.class, "mOadManager"}, {ICDServiceImpl.class, "mDfuManager"},
                {PeripheralAccess.class, "mInstance"}, {PeripheralDBHelper.class, "peripheralDBHelper"},
                {CDServicePreferences.class, "servicePreferences"}, {PreferenceInfoDBHelper.class, "databaseHelper"},
                {UserRegiInfoLocalDBHelper.class, "databaseHelper"}, {RegDBHelper.class, "regDBHelper"},
                {HttpQueue.class, "sHttpQueue"}, {LocationService.class, "mLocationService"}, {ZipExtractor.class, "zipExtractor"},
                {LocalBroadcastManager.class, "mInstance"}, {DFUManager.class.getName() + "$DFUTrack", "dfuTrack"},
                {DFUManager.class.getName() + "$OADTrack", "oadTrack"}, {OadManager.class.getName() + "$OADTrack", "oadTrack"}};
        for (Object[] f : fields)
            ReflectionHelpers.setStaticField(f[0] instanceof Class ? (Class<?>) f[0] : ReflectionHelpers.loadClass(
                    WatchLibrary.class.getClassLoader(), (String) f[0]), (String) f[1], null);
        ReflectionHelpers.setStaticField(DFUManager.class, "mPercentage", 0);
        ReflectionHelpers.setStaticField(DFUManager.class, "noOfSoftwareForUpdate", 0);
        ReflectionHelpers.setStaticField(DFUManager.class, "dfuSecondTry", false);
        ReflectionHelpers.setStaticField(BluetoothService.class, "mInServiceMode", false);
        BluetoothService.oadReconnectFail = false;
        DeviceInfo.reset();
    }

    /**
     * Builds a dynamic proxy of the interface whose methods append to events and return null. For
     * Object's methods, equals compares identity, hashCode is 0 and toString gives the interface's
     * simple name, so these are never recorded.
     */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getSimpleName();
            events.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
            return null;
        });
    }
}
