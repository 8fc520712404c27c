package com.prinolix.watch.api.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.PreferenceInfoDBHelper;
import com.prinolix.watch.api.domain.UserRegiInfoLocalDBHelper;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.host.RegistrationServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RegistrationQueueTest {

    private static final String PHONE = "11:22:33:44:55:66";
    private static final String WATCH = "AA:BB:CC:DD:EE:FF";
    private static final String USER = "ann@example.org";

    private RegistrationServer server;
    private Application app;
    private CDServicePreferences prefs;
    private RegManagerService service;
    private final List<Boolean> registered = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the singletons would keep the previous test's application
        ReflectionHelpers.setStaticField(RegDBHelper.class, "regDBHelper", null);
        ReflectionHelpers.setStaticField(HttpQueue.class, "sHttpQueue", null);
        ReflectionHelpers.setStaticField(CDServicePreferences.class, "servicePreferences", null);
        ReflectionHelpers.setStaticField(UserRegiInfoLocalDBHelper.class, "databaseHelper", null);
        ReflectionHelpers.setStaticField(PreferenceInfoDBHelper.class, "databaseHelper", null);
        server = new RegistrationServer(0);
        System.setProperty(HttpQueue.BASE_URL_PROPERTY, server.getUrl());
        app = RuntimeEnvironment.getApplication();
        prefs = CDServicePreferences.getInstance(app);
        prefs.putString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS, PHONE);
        prefs.setUser(new CDUser(USER, "secret", "Ann", "Lee", null, null, "female"));
        new LocationService(app);
        service = Robolectric.buildService(RegManagerService.class).create().get();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                registered.add(intent.getBooleanExtra("com.prinolix.watch.api.registration.RegManager.Result", false));
            }
        }, new IntentFilter("com.prinolix.watch.api.registration.RegManager.UserRegistered"));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(HttpQueue.BASE_URL_PROPERTY);
    }

    /** Queues the chain that RegManagerRelease builds for registerUser with a watch connected. */
    private void queueRegistration() {
        RegDBHelper db = RegDBHelper.getInstance(app);
        long user = db.createEntry(entry(1, new UserRegistrationBuilder(prefs.getUser()).createJSON(), "", 0));
        long phone = db.createEntry(entry(2, new PhoneRegistrationBuilder(app).createJSON(), "", user));
        PhoneSamplesBuilder phoneSamples = new PhoneSamplesBuilder(app);
        phoneSamples.addAppEvent("use");
        db.createEntry(entry(3, phoneSamples.createJSON(), "", phone));
        long watch = db.createEntry(entry(4, new WatchRegistrationBuilder(app, WATCH, USER, "Watch", "Maker", "M1", "S1", "01970007000001", "H1").createJSON(), "", phone));
        WatchSamplesBuilder watchSamples = new WatchSamplesBuilder(app, WATCH);
        watchSamples.setPhonePairing();
        db.createEntry(entry(5, watchSamples.createJSON(), RegHelper.md5(USER + "-" + WATCH), watch));
    }

    private static RegDBEntry entry(int type, String json, String deviceId, long associatedId) {
        RegDBEntry entry = new RegDBEntry(type, json, deviceId, 0);
        entry.setAssociatedId(associatedId);
        return entry;
    }

    /** Hands the service every intent sent to it, as the platform would, then delivers local broadcasts. */
    private void runService(String action) {
        for (Intent i = new Intent(action); i != null; i = shadowOf(app).getNextStartedService())
            service.onHandleIntent(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queuedRegistrationIsSentToTheServer() throws Exception {
        queueRegistration();
        runService(RegManagerService.ACTION_DB_ENTRY_ADDED);

        assertEquals("Ann", server.getObject(USER).getString("firstname"));
        assertEquals(USER, server.getObject(PHONE).getString("owner"));
        assertEquals("use", server.getSamples(PHONE).get(0).getJSONArray("samples").getJSONObject(0).getJSONObject("value").getString("event"));
        String trackerId = RegHelper.md5(USER + "-" + WATCH);
        assertEquals(USER, server.getObject(trackerId).getString("owner"));
        assertEquals(1, server.getSamples(trackerId).size());
        assertEquals(CDServicePreferences.STATE_USER_IS_REG, prefs.getInt(CDServicePreferences.PrefKey.REG_STATE));
        assertEquals(List.of(true), registered);
        assertNull(RegDBHelper.getInstance(app).getNextEntry());
    }

    @Test
    public void entriesQueuedOfflineAreSentWhenConnectivityIsRestored() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        queueRegistration();
        runService(RegManagerService.ACTION_DB_ENTRY_ADDED);

        assertEquals(List.of(false), registered);
        assertNull(server.getObject(USER));
        assertNotNull(RegDBHelper.getInstance(app).getNextEntry());

        shadowOf(cm).setActiveNetworkInfo(network);
        runService(RegManagerService.ACTION_CONNECTIVITY_RESTORED);

        assertEquals(List.of(false, true), registered);
        assertEquals(USER, server.getObject(PHONE).getString("owner"));
        assertNull(RegDBHelper.getInstance(app).getNextEntry());
    }

    @Test
    public void aPhoneOwnedBySomeoneElseIsHandedToTheUser() throws Exception {
        prefs.putString(CDServicePreferences.PrefKey.USERNAME, "bob@example.org");
        RegDBHelper.getInstance(app).createEntry(entry(2, new PhoneRegistrationBuilder(app).createJSON(), "", 0));
        runService(RegManagerService.ACTION_DB_ENTRY_ADDED);
        assertEquals("bob@example.org", server.getObject(PHONE).getString("owner"));

        prefs.putString(CDServicePreferences.PrefKey.USERNAME, USER);
        RegDBHelper.getInstance(app).createEntry(entry(2, new PhoneRegistrationBuilder(app).createJSON(), "", 0));
        runService(RegManagerService.ACTION_DB_ENTRY_ADDED);
        assertEquals(USER, server.getObject(PHONE).getString("owner"));
        assertNull(RegDBHelper.getInstance(app).getNextEntry());
    }
}
