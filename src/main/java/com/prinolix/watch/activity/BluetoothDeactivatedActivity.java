/*
 * Supplies the Bluetooth-off text, and static helpers that close this screen or ask whether it is
 * showing, through MessageScreenActivity's helpers that take this class.
 */
package com.prinolix.watch.activity;

import com.prinolix.watch.R;

/**
 * Shown when Bluetooth is switched off.
 */
public class BluetoothDeactivatedActivity extends MessageScreenActivity {

    @Override
    protected Integer message() {
        return R.string.bluetooth_deactivated_message;
    }

    public static void closeScreen() {
        close(BluetoothDeactivatedActivity.class);
    }

    public static boolean isScreenUp() {
        return isUp(BluetoothDeactivatedActivity.class);
    }
}
