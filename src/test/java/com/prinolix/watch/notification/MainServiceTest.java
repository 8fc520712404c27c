package com.prinolix.watch.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;

import com.prinolix.watch.application.TestCDApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainService as the app starts it: bound by CDApplication, holding the watch library. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    @Test
    public void theAppBindsMainServiceWhoseNotificationFollowsTheWatch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("No watch connected", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());
        TestCDApplication.connectWatch();
        assertEquals("Cogito Classic is connected", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());
    }
}
