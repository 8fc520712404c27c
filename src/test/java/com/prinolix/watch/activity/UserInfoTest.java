/*
 * Checks the profile screen end to end. save() fills every field, picks spinner positions and
 * presses Save. resave() opens the screen already filled from the stored user and saves it
 * untouched. The test then reads back the library's logged-in user and the METRIC preference. As
 * the assertions show, gender 1 is Female and 0 Male, units 0 are metric and 1 imperial, and
 * lifestyle 2 is RELAXED and 0 SPORTY.
 */
package com.prinolix.watch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.prinolix.watch.R;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.utilities.Preferences;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The profile entered on the screen becomes the library's user, and the units chosen are remembered. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    /** Fills the screen in and saves it; the screen's result. */
    private static UserInfoActivity save(int gender, int units, int lifestyle, String height, String weight) {
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) screen.findViewById(R.id.user_gender)).setSelection(gender);
        ((Spinner) screen.findViewById(R.id.user_units)).setSelection(units);
        ((Spinner) screen.findViewById(R.id.user_lifestyle)).setSelection(lifestyle);
        ((DatePicker) screen.findViewById(R.id.user_dob)).updateDate(1985, Calendar.MAY, 20);
        ((EditText) screen.findViewById(R.id.user_height)).setText(height);
        ((EditText) screen.findViewById(R.id.user_weight)).setText(weight);
        screen.findViewById(R.id.user_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Opens the screen and saves it with no edit; the weight stored. */
    private static int resave() {
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.user_save).performClick();
        // No looper idle follows this click, so the weight is read as soon as the click returns.
        return ICDServiceImpl.getInstance().getLoggedInUser().getWeight();
    }

    @Test
    public void theProfileReachesTheLibrarysUserInTheUnitsChosen() {
        Preferences prefs = Preferences.getInstance(RuntimeEnvironment.getApplication());
        UserInfoActivity metric = save(1, 0, 2, "172", "68.5");
        assertTrue(metric.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(metric).getResultCode());
        CDUser user = ICDServiceImpl.getInstance().getLoggedInUser();
        assertEquals("Female", user.getGender());
        assertEquals(172, user.getHeight());
        // 68.5 kg is stored as 68500, thousandths of a kilogram.
        assertEquals(68500, user.getWeight());
        assertEquals(CDUser.CDLifestyle.RELAXED, user.getLifestyle());
        assertEquals(1985, user.getDob().get(Calendar.YEAR));
        assertEquals(Calendar.MAY, user.getDob().get(Calendar.MONTH));
        assertEquals(20, user.getDob().get(Calendar.DAY_OF_MONTH));
        assertTrue(prefs.getBoolean(Preferences.PrefKey.METRIC));
        assertEquals(68500, resave()); // shown as 68.5 kg, saved again unchanged
        // With METRIC off the screen converts the stored weight to pounds and back again on save,
        // and that round trip must still land on 68500.
        prefs.putBoolean(Preferences.PrefKey.METRIC, false);
        assertEquals(68500, resave()); // and as 151.017 lb

        save(0, 1, 0, "70", "150");
        user = ICDServiceImpl.getInstance().getLoggedInUser();
        assertEquals("Male", user.getGender());
        // 70 inches × 2.54 = 177.8 cm, rounded to 178.
        assertEquals(178, user.getHeight());
        // 150 lb × 0.453592 kg = 68.0388 kg, stored as 68039 after rounding.
        assertEquals(68039, user.getWeight());
        assertEquals(CDUser.CDLifestyle.SPORTY, user.getLifestyle());
        // Choosing imperial units turns the METRIC preference off.
        assertFalse(prefs.getBoolean(Preferences.PrefKey.METRIC));

        UserInfoActivity empty = save(0, 0, 0, "", "80");
        // An empty height blocks the save: the screen stays open and shows its error view.
        assertFalse(empty.isFinishing());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.user_error).getVisibility());
    }
}
