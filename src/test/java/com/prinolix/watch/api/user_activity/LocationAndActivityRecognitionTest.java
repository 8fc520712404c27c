package com.prinolix.watch.api.user_activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.prinolix.watch.api.registration.LocationService;
import com.prinolix.watch.api.registration.PhoneSamplesBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationAndActivityRecognitionTest {

    @Test
    public void withoutPlayServicesSamplesCarryTheNetworkProvidersLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        new LocationService(app);

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAltitude(34);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject common = new JSONObject(new PhoneSamplesBuilder(app).createJSON()).getJSONObject("common");
        assertEquals("52.520000", common.getString("latitude"));
        assertEquals("13.405000", common.getString("longitude"));
        assertEquals("34.000000", common.getString("elevation"));
    }

    @Test
    public void aRecognizedActivityIsBroadcastWithItsTypeAndConfidence() {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getIntExtra("com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_TYPE", -1));
                received.add(intent.getIntExtra("com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_CONFIDENCE", -1));
            }
        }, new IntentFilter("com.prinolix.watch.api.UserActivityManager.ACTION_ACTIVITY_RECOGNITION_UPDATE"));

        // delivered the way Play services hands a result to the subscribed PendingIntent
        Intent result = new Intent(app, UserActivityIntentService.class);
        result.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.RUNNING, 80), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        Robolectric.buildService(UserActivityIntentService.class).create().get().onHandleIntent(result);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(DetectedActivity.RUNNING, 80), received);
    }
}
