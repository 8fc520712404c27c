/*
 * Both recovery screens go through one shared check, opensWithStepsAndCloses. It builds the
 * screen, confirms that the screen's static isScreenUp flag turns on, compares the first step
 * title with the step_1 string and a chosen step's text with an expected sentence, and saves a
 * screenshot. It then closes the screen twice: once with Back followed by pause, stop and destroy,
 * and once through the screen's static closeScreen method.
 */
package com.prinolix.watch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.prinolix.watch.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The recovery steps after a connection trouble and after a failed firmware update. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecoveryStepsTest {

    private static <T extends Activity> void opensWithStepsAndCloses(Class<T> screen, BooleanSupplier isScreenUp, Runnable closeScreen,
                                                                  int lastStep, String lastStepText) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        T steps = controller.get();
        // isScreenUp is read right after setup, so the flag must already be set by the end of the
        // start-up lifecycle.
        assertTrue(isScreenUp.getAsBoolean());
        assertEquals(steps.getString(R.string.step_1), ((TextView) steps.findViewById(R.id.step_1_title)).getText().toString());
        assertEquals(lastStepText, ((TextView) steps.findViewById(lastStep)).getText().toString());
        Screenshot.save(steps.getWindow().getDecorView(), screen.getSimpleName());
        steps.onBackPressed();
        assertTrue(steps.isFinishing());
        // The flag is checked after destroy, so the lifecycle is driven through pause, stop and
        // destroy rather than left at finish.
        controller.pause().stop().destroy();
        assertFalse(isScreenUp.getAsBoolean());

        T again = Robolectric.buildActivity(screen).setup().get();
        assertTrue(isScreenUp.getAsBoolean());
        // closeScreen is static and takes no activity, so it has to reach the open screen by
        // itself; afterwards the screen must be finishing and the flag cleared.
        closeScreen.run();
        assertTrue(again.isFinishing());
        assertFalse(isScreenUp.getAsBoolean());
    }

    @Test
    public void recoveryStepsOpenWithTheirStepsAndCloseByBackOrCloseScreen() throws Exception {
        opensWithStepsAndCloses(RecoveryStepsActivity.class, RecoveryStepsActivity::isScreenUp, RecoveryStepsActivity::closeScreen,
                R.id.step_3_details, "Reset the watch");
    }

    @Test
    public void oadRecoveryStepsOpenWithTheirStepsAndCloseByBackOrCloseScreen() throws Exception {
        opensWithStepsAndCloses(OADRecoveryStepsActivity.class, OADRecoveryStepsActivity::isScreenUp, OADRecoveryStepsActivity::closeScreen,
                R.id.step_3_details, "Restart your phone");
    }
}
