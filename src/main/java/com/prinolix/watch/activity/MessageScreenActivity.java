package com.prinolix.watch.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prinolix.watch.R;
import com.prinolix.watch.application.CDApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen with one message and an OK button that closes it. The shown instance of each screen
 * class is kept so that other code can close it or ask whether it is up.
 */
public abstract class MessageScreenActivity extends Activity implements View.OnClickListener {

    private static final Map<Class<?>, Activity> shown = new HashMap<Class<?>, Activity>();

    /** The message, or null to set it in the subclass. */
    protected abstract Integer message();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_screen);
        if (message() != null) {
            ((TextView) findViewById(R.id.message_text)).setText(message());
        }
        findViewById(R.id.message_ok).setOnClickListener(this);
        shown.put(getClass(), this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shown.remove(getClass(), this);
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

    /** Does nothing when the screen is not up. */
    static void close(Class<? extends MessageScreenActivity> screen) {
        Activity activity = shown.remove(screen);
        if (activity != null) {
            activity.finish();
        }
    }

    static boolean isUp(Class<? extends MessageScreenActivity> screen) {
        return shown.containsKey(screen);
    }
}
