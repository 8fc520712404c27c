/*
 * Runs the app's start-up under Robolectric with CDApplication as the application. The first test
 * holds and then releases the SplashActivity pager, lets the looper carry it to its last page and
 * on to MainActivity, and then checks that a second SplashActivity forwards to home at once. The
 * second test seeds preferences as after a sign-up and puts a RegManagerRelease into the
 * ICDServiceImpl singleton by reflection. It then hands each RegManagerService intent to the
 * service by hand and checks what a local RegistrationServer received for the phone. Both tests
 * move time and queued work forward through the main looper's shadow.
 */
package com.prinolix.watch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.prinolix.watch.R;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.CDServicePreferences.PrefKey;
import com.prinolix.watch.api.registration.HttpQueue;
import com.prinolix.watch.api.registration.RegManagerRelease;
import com.prinolix.watch.api.registration.RegManagerService;
import com.prinolix.watch.application.CDApplication;
import com.prinolix.watch.host.RegistrationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/**
 * The app starts as Android starts it: CDApplication from the manifest, then the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstRunShowsTheOnboardingThenHome_laterStartsGoHome() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CDApplication);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewPager pager = (ViewPager) splash.findViewById(R.id.splash_pager);
        // The pager has five pages, indexed 0 to 4, so the later check for page 4 is the last
        // page.
        assertEquals(5, pager.getAdapter().getCount());

        // While the static pressed flag is set, four seconds of looper time leave the pager on
        // page 0.
        SplashActivity.pressed = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, pager.getCurrentItem());
        // The flag is static and outlives the activity, so it is cleared here before the rest of
        // the test runs.
        SplashActivity.pressed = false;
        // a touch on the first page that the pager cancels holds the pages no longer
        pager.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        pager.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // Four page turns, from page 0 to the last page 4, must fit into these 12 seconds of
        // looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(4, pager.getCurrentItem());
        // Three more seconds on the last page finish the splash and start MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // A second launch in the same test finishes during setup and forwards to MainActivity
        // without showing the pages.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(again.isFinishing());
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Builds home from the forwarded intent, so a failure to start from it fails this test.
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    @Test
    public void theStartRegistersThePhoneOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String phone = "11:22:33:44:55:66";
        RegistrationServer server = new RegistrationServer(0);
        // setProperty returns the previous value, which is kept in url and put back at the end so
        // the old base URL is restored.
        String url = System.setProperty(HttpQueue.BASE_URL_PROPERTY, server.getUrl());
        // AsyncTasks run inline on the calling thread, so HTTP work queued during registration
        // completes before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CDServicePreferences prefs = CDServicePreferences.getInstance(app); // a user signed up before
        // The registered state, a username and a phone address make the start behave as it does
        // after an earlier sign-up.
        prefs.putInt(PrefKey.REG_STATE, CDServicePreferences.STATE_USER_IS_REG);
        prefs.putString(PrefKey.USERNAME, "ann@example.org");
        prefs.putString(PrefKey.PHONE_DEVICE_ADDRESS, phone);
        shadowOf(Looper.getMainLooper()).runOneTask(); // MainService starts the library
        // the registration manager of the release mode, wired as startCDService wires it there
        RegManagerRelease regManager = new RegManagerRelease(app);
        // Reads the BluetoothService from a private static field and sets the private mRegManager,
        // so the library uses this manager.
        BluetoothService bluetooth = ReflectionHelpers.getStaticField(ICDServiceImpl.class, "mBluetoothLeService");
        ReflectionHelpers.setField(ICDServiceImpl.getInstance(), "mRegManager", regManager);
        regManager.setBluetoothService(bluetooth);
        // Created but never started: its onHandleIntent is called directly below for each matching
        // intent.
        RegManagerService service = Robolectric.buildService(RegManagerService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle(); // CDApplication gets the library
        // Drains every started service intent. The update step idles the main looper after each
        // one, so intents started while an earlier one is handled are picked up too. Intents for
        // other services are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
            if (i.getComponent().getClassName().equals(RegManagerService.class.getName()))
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, i));

        // The server keys what it stores by phone address, and the owner recorded is the seeded
        // username.
        assertEquals("ann@example.org", server.getObject(phone).getString("owner"));
        // Exactly one sample for the phone, even though several intents may have been handled.
        assertEquals(1, server.getSamples(phone).size());
        String samples = server.getSamples(phone).get(0).toString();
        assertTrue(samples, samples.contains("\"event\":\"use\""));
        server.stop();
        System.setProperty(HttpQueue.BASE_URL_PROPERTY, url);
    }
}
