/*
 * Exercises three stores directly, without starting the service: the user record, the peripheral
 * database opened over an older file, and the service preferences. Singletons that an earlier test
 * in the same JVM may still hold are set to null first, so getInstance builds them over this
 * test's files.
 */
package com.prinolix.watch.api.domain;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.prinolix.watch.api.peripheral.PeripheralDBHelper;
import com.prinolix.watch.api.user.CDUser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoredUserAndPeripheralsTest {

    @Test
    public void theStoredUserIsReadBackUnderItsUserName() {
        UserRegiInfoLocalDBHelper db = new UserRegiInfoLocalDBHelper(RuntimeEnvironment.getApplication());
        db.setUserInfo(new CDUser("ann@example.org", "secret", "Ann", "Lee", null, null, "female"));

        // getUserInfo takes no key, so it reads back the user just stored.
        CDUser user = db.getUserInfo();

        assertEquals("ann@example.org", user.getUserName());
        assertEquals("Ann", user.getFirst());
    }

    @Test
    public void peripheralsOfAVersion3DatabaseSurviveTheUpgrade() {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("com.prinolix.watch.api.PeripheralDBHelper");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Builds the file as a version 3 database would have it, with this table and its four
        // columns, under the name the helper opens.
        old.execSQL("CREATE TABLE table_peripheral_entries(key_address TEXT PRIMARY KEY, key_name TEXT, key_bond_state INTEGER, key_nordic_device INTEGER)");
        old.execSQL("INSERT INTO table_peripheral_entries VALUES('AA:BB:CC:DD:EE:FF', 'Watch', 2, 1)");
        // The stored version 3 makes the helper run its upgrade when it opens the file; the
        // assertion passes only if the row is still readable afterwards.
        old.setVersion(3);
        old.close();
        ReflectionHelpers.setStaticField(PeripheralDBHelper.class, "peripheralDBHelper", null); // another test's may be open

        assertEquals("Watch", PeripheralDBHelper.getInstance(app).getEntryForAddress("AA:BB:CC:DD:EE:FF").getName());
    }

    @Test
    public void anActiveWatchSetOnAFreshDatabaseIsKept() {
        ReflectionHelpers.setStaticField(CDServicePreferences.class, "servicePreferences", null);
        ReflectionHelpers.setStaticField(PreferenceInfoDBHelper.class, "databaseHelper", null);
        CDServicePreferences prefs = CDServicePreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.putString(CDServicePreferences.PrefKey.LAST_CONNECTED_DEVICE, "AA:BB:CC:DD:EE:FF");
        assertEquals("AA:BB:CC:DD:EE:FF", prefs.getString(CDServicePreferences.PrefKey.LAST_CONNECTED_DEVICE));
    }
}
