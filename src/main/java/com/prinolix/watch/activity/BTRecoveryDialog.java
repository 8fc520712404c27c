package com.prinolix.watch.activity;

import com.prinolix.watch.R;

/**
 * Dialog shown when Bluetooth is busy: asks to switch it off and on again.
 */
public class BTRecoveryDialog extends MessageScreenActivity {

    @Override
    protected Integer message() {
        return R.string.bluetooth_off_on_message;
    }

    public static void closeScreen() {
        close(BTRecoveryDialog.class);
    }

    public static boolean isScreenUp() {
        return isUp(BTRecoveryDialog.class);
    }
}
