package com.prinolix.watch.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prinolix.watch.R;
import com.prinolix.watch.application.CDApplication;

/**
 * Shown when the watch could not be reached in time. The shown instance is kept so that other code can close it or ask whether it is up.
 */
public class ConnectionTroubleMessageActivity extends Activity {

    private static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_screen);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.connection_trouble_message);
        findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        activity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activity == this) {
            activity = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CDApplication.onActivityResumed();
        CDApplication.foregroundOrBackground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CDApplication.onActivityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        CDApplication.foregroundOrBackground();
    }

    /**
     * Does nothing when the screen is not up.
     */
    public static void closeScreen() {
        if (activity != null) {
            activity.finish();
            activity = null;
        }
    }

    public static boolean isScreenUp() {
        return activity != null;
    }
}
