package com.prinolix.watch.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.bt_service.ScanCallbackL;
import com.prinolix.watch.api.btdevice.OadManager;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.domain.PreferenceInfoDBHelper;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.peripheral.PeripheralDBHelper;
import com.prinolix.watch.api.receivers.ActivityUpdateReceiver;
import com.prinolix.watch.api.receivers.GattUpdateReceiver;
import com.prinolix.watch.api.receivers.RegManagerReceiver;
import com.prinolix.watch.api.registration.LocationService;
import com.prinolix.watch.api.registration.RegManager;
import com.prinolix.watch.api.registration.RegManagerMock;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.api.user_activity.UserActivityManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The library wired as ICDServiceImpl.startCDService wires it (which cannot compile yet), with
 * every callback and listener recorded in events. The activity manager records the watch's
 * reports in place of UserActivityManagerRelease.
 */
public class WatchLibrary {
    public final List<String> events = new ArrayList<String>();
    public final List<CDUserActivityData> watchReports = new ArrayList<CDUserActivityData>();
    public final ServiceModel model;
    public final BluetoothService bt;
    public final ScanCallbackL scanCallback;
    public final OadManager oad;
    public final GattUpdateReceiver gattUpdateReceiver;
    private final Context context;
    private final RegManagerMock regManager;
    private final ActivityUpdateReceiver activityReceiver;
    private final RegManagerReceiver regReceiver;

    public WatchLibrary(Context context) {
        this.context = context;
        // No network: the firmware check on each connection stays off the internet.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ICDServiceCallbacks callbacks = recorder(ICDServiceCallbacks.class);
        model = new ServiceModel(context);
        model.setCallBack(callbacks);
        model.setOnAcknowledgeListeners(new ArrayList<>(Arrays.asList(recorder(ICDServiceCallbacks_v2.OnAcknowledgeListener.class))));
        model.setOnConnectionStateChangeListeners(new ArrayList<>(Arrays.asList(recorder(ICDServiceCallbacks_v2.OnConnectionStateChangeListener.class))));
        model.setOADCallbacks(new ArrayList<>(Arrays.asList(recorder(ICDServiceCallbacks_v2.OADCallbacks.class))));
        model.setOnOORAlertChangeListener(new ArrayList<>(Arrays.asList(recorder(ICDServiceCallbacks_v2.OnOORAlertChangeListener.class))));
        model.setOnBluetoothResponseListener(new ArrayList<>(Arrays.asList(recorder(ICDServiceCallbacks_v2.OnBluetoothResponseListener.class))));
        model.setmOnNotificationRingerStatusChangeListener(new ArrayList<>(Arrays.asList(recorder(ICDServiceCallbacks_v4.OnNotificationRingerStatusChanged.class))));
        bt = new BluetoothService(context, model);
        scanCallback = new ScanCallbackL(bt);
        regManager = new RegManagerMock(context);
        oad = new OadManager(context, model);
        UserActivityManager activity = new RecordingActivityManager();
        model.setBluetoothService(bt);
        model.setRegManager(regManager);
        model.setUserActivityManager(activity);
        activityReceiver = new ActivityUpdateReceiver(model);
        regReceiver = new RegManagerReceiver(model);
        gattUpdateReceiver = new GattUpdateReceiver(model);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.registerReceiver(activityReceiver, UserActivityManager.getIntentFilter());
        lbm.registerReceiver(regReceiver, RegManager.getIntentFilter());
        lbm.registerReceiver(gattUpdateReceiver, BluetoothService.getGattUpdateIntentFilter());
        regManager.setBluetoothService(bt);
        oad.setBluetoothService(bt);
        bt.setRegManager(regManager);
        bt.setUserActivityManager(activity);
        bt.setIcdServiceCallback(callbacks);
    }

    /** As stopCDService. */
    public void stop() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.unregisterReceiver(regReceiver);
        lbm.unregisterReceiver(gattUpdateReceiver);
        lbm.unregisterReceiver(activityReceiver);
        bt.stop();
        oad.stopOadManager();
    }

    public boolean saw(String eventStart) {
        for (String event : events)
            if (event.startsWith(eventStart))
                return true;
        return false;
    }

    /** Runs the main looper until the condition holds; the library's timers run on real time. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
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

    /** The process-wide singletons start afresh, as in a new process. */
    public static void newProcess() throws Exception {
        for (Object[] f : new Object[][] {{PeripheralAccess.class, "mInstance"}, {CDServicePreferences.class, "servicePreferences"},
                {PreferenceInfoDBHelper.class, "databaseHelper"}, {PeripheralDBHelper.class, "peripheralDBHelper"},
                {LocalBroadcastManager.class, "mInstance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        DeviceInfo.reset();
        BluetoothService.oadReconnectFail = false;
    }

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getSimpleName();
            events.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
            return null;
        });
    }

    private class RecordingActivityManager extends UserActivityManager {
        @Override public void watchActivityUpdate(CDUserActivityData report) { watchReports.add(report); }
        @Override public void setConnected(boolean connected) { events.add("setConnected " + connected); }
        @Override public void stop() { }
        @Override public void setLocationService(LocationService locationService) { }
        @Override public void setBluetoothService(BluetoothService bluetoothService) { }
        @Override public boolean hasRequiredUserInfo(CDUser user) { return true; }
        @Override public boolean enableActivity(boolean enable) { return true; }
        @Override public void androidActivityUpdate(int activityType, int activityConfidence) { }
        @Override public void phoneReportsNotSupported() { }
        @Override public ArrayList<CDUserActivityData> getAllEntries() { return null; }
        @Override public ArrayList<CDUserActivityData> getAllEntriesFromStartDate(int startDate) { return null; }
        @Override public ArrayList<CDUserActivityData> getAllEntriesForPeriod(int startDate, int endDate) { return null; }
    }
}
