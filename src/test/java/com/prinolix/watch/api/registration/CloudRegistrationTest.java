package com.prinolix.watch.api.registration;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.WatchLibrary;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.host.RegistrationServer;
import com.prinolix.watch.receivers.NetworkChangeReceiver;
import com.prinolix.watch.stubs.StandInWatch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Registration with the cloud (the release mode) through ICDServiceImpl, with a watch connected. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudRegistrationTest {
    private static final String PHONE = "11:22:33:44:55:66";
    private static final String WATCH = "C0:FF:EE:00:00:01";
    private static final String USER = "ann@example.org";
    private RegistrationServer server;
    private Application app;
    private WatchLibrary lib;
    private RegManagerService service;
    private final List<Boolean> results = new ArrayList<Boolean>();

    @Before
    public void start() throws Exception {
        // AsyncTasks run inline on the calling thread, so their work is done before the next
        // statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new RegistrationServer(0);
        // Set before WatchLibrary is built, whose newProcess drops the cached HttpQueue.
        System.setProperty(HttpQueue.BASE_URL_PROPERTY, server.getUrl());
        app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        StandInWatch watch = new StandInWatch(WATCH, "Cogito");
        lib = new WatchLibrary(app);
        // The server keys the phone's object by this address, which is where the owner checks read
        // it.
        CDServicePreferences.getInstance(app).putString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS, PHONE);
        // the registration manager of the release mode, wired as startCDService wires it there
        RegManagerRelease regManager = new RegManagerRelease(app);
        // The Bluetooth service and the manager are linked in both directions, since each holds
        // its own reference to the other.
        BluetoothService bluetooth = ReflectionHelpers.getStaticField(ICDServiceImpl.class, "mBluetoothLeService");
        ReflectionHelpers.setField(lib.service, "mRegManager", regManager);
        ((ServiceModel) ReflectionHelpers.getField(lib.service, "mServiceModel")).setRegManager(regManager);
        regManager.setBluetoothService(bluetooth);
        bluetooth.setRegManager(regManager);
        // Only created here; sendQueued calls its onHandleIntent directly.
        service = Robolectric.buildService(RegManagerService.class).create().get();

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        // Both clocks are stamped, so the fix carries the current wall and elapsed times.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        watch.putInRange();
        lib.service.connectPeripheral(new CDPeripheral("Cogito", WATCH, false, false, false));
        until(() -> lib.service.getConnectionState() == CDEnums.CDConnectionState.CONNECTED);
    }

    @After
    public void stop() {
        lib.stop();
        server.stop();
        // Cleared so later tests do not inherit this server's address.
        System.clearProperty(HttpQueue.BASE_URL_PROPERTY);
    }

    private void register(String user) {
        lib.service.registerUser(new CDUser(user, "secret", "Ann", "Lee", null, null, "female"), results::add);
        sendQueued();
        // Also fails if any query string the server received ends in ']', and the failure message
        // lists all the queries.
        assertTrue(server.getQueries().toString(), server.getQueries().stream().noneMatch(q -> q != null && q.endsWith("]")));
    }

    /** Hands RegManagerService what is sent to it, as the platform would, and delivers the broadcasts. */
    private void sendQueued() {
        shadowOf(Looper.getMainLooper()).idle();
        // After each handled intent the looper is idled again, so the broadcasts it sent and the
        // services it started are picked up. The loop ends when no started service is left, and
        // intents for other services are skipped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
            if (i.getComponent().getClassName().equals(RegManagerService.class.getName()))
                service.onHandleIntent(i);
    }

    @Test
    public void theUserThePhoneAndTheConnectedWatchReachTheServerWithTheirSamples() throws Exception {
        register(USER);

        assertEquals(List.of(true), results);
        assertEquals("Ann", server.getObject(USER).getString("firstname"));
        assertEquals(USER, server.getObject(PHONE).getString("owner"));
        JSONObject phoneSamples = server.getSamples(PHONE).get(0);
        assertTrue(phoneSamples.toString(), phoneSamples.getJSONArray("samples").toString().contains("\"event\":\"use\""));
        assertTrue(phoneSamples.toString(), phoneSamples.getJSONArray("samples").toString().contains("\"version\":\"1.0\""));
        // 52.52 is expected written with six decimals.
        assertEquals("52.520000", phoneSamples.getJSONObject("common").getString("latitude"));
        // The watch is registered under the md5 of the user name, a dash and its address, with one
        // samples upload.
        String trackerId = RegHelper.md5(USER + "-" + WATCH);
        assertEquals(USER, server.getObject(trackerId).getString("owner"));
        assertEquals(1, server.getSamples(trackerId).size());
        assertNull(RegDBHelper.getInstance(app).getNextEntry());
    }

    @Test
    public void withoutNetworkTheEntriesWaitAndAreSentWhenTheNetworkReturns() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the registration report false and leaves its entry queued in
        // RegDBHelper.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        register(USER);
        assertEquals(List.of(false), results);
        assertNotNull(RegDBHelper.getInstance(app).getNextEntry());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)); // as MainService does
        // The retry reports through the same callback, so results ends with true after the earlier
        // false, and the queue is empty.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        sendQueued();
        assertEquals(List.of(false, true), results);
        assertNull(RegDBHelper.getInstance(app).getNextEntry());
    }

    @Test
    public void aPhoneRegisteredBySomeoneElseIsHandedToTheUserWhoRegistersOnIt() throws Exception {
        register("bob@example.org");
        assertEquals("bob@example.org", server.getObject(PHONE).getString("owner"));
        // The second user takes over the phone's owner field, and both registrations report
        // success.
        register(USER);
        assertEquals(USER, server.getObject(PHONE).getString("owner"));
        assertEquals(List.of(true, true), results);
    }
}
