/*
 * Checks pairing from the scan screen to a live connection. Once the scan activity is up, a
 * StandInWatch comes into range and the test waits for the list to show it. It then taps the row
 * and waits until the library reports a connection and posts its notification.
 */
package com.prinolix.watch.activity;

import static com.prinolix.watch.api.WatchLibrary.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.prinolix.watch.R;
import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.stubs.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pairing: the scan screen lists the watch in range, and a tap on it connects it. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @Test
    public void theScanListsTheWatchAndTappingItConnects() {
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        new StandInWatch("C0:FF:EE:00:00:01", "Cogito").putInRange();
        ListView list = (ListView) scan.findViewById(R.id.device_list);
        until(() -> list.getAdapter().getCount() == 1);
        // Each list row is the name, a newline, then the address.
        assertEquals("Cogito\nC0:FF:EE:00:00:01", list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(0);
        // Tapping a row closes the scan screen straight away; the connection completes afterwards,
        // hence the wait below.
        assertTrue(scan.isFinishing());
        until(() -> ICDServiceImpl.getInstance().getConnectionState() == CDEnums.CDConnectionState.CONNECTED);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The connected notification is looked up by its id, 2014, and its text names the watch.
        assertEquals("Cogito is connected",
                shadowOf(manager).getNotification(2014).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
