package com.prinolix.watch.activity;

import com.prinolix.watch.R;

/**
 * Shown when the watch could not be reached in time.
 */
public class ConnectionTroubleMessageActivity extends MessageScreenActivity {

    @Override
    protected Integer message() {
        return R.string.connection_trouble_message;
    }

    public static void closeScreen() {
        close(ConnectionTroubleMessageActivity.class);
    }
}
