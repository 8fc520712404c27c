package com.prinolix.watch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prinolix.watch.R;
import com.prinolix.watch.application.CDApplication;
import com.prinolix.watch.lifestyle.InactivityReminderService;

/**
 * The inactivity reminder: tells how long no activity was counted, and sends dismiss or snooze
 * to InactivityReminderService with the same interval.
 */
public class DialogNotification extends Activity implements View.OnClickListener {

    private int mTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_screen);
        mTimeout = getIntent().getIntExtra(InactivityReminderService.EXTRA_TIMEOUT, 0);
        ((TextView) findViewById(R.id.message_text)).setText(getString(R.string.inactivity_message, mTimeout / 60));
        Button dismiss = (Button) findViewById(R.id.message_ok);
        dismiss.setText(R.string.inactivity_dismiss);
        dismiss.setOnClickListener(this);
        View snooze = findViewById(R.id.message_snooze);
        snooze.setVisibility(View.VISIBLE);
        snooze.setOnClickListener(this);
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

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, InactivityReminderService.class);
        intent.setAction(v.getId() == R.id.message_snooze ? InactivityReminderService.ACTION_SNOOZE_INACTIVITY_REMINDER
                : InactivityReminderService.ACTION_DISMISS_INACTIVITY_REMINDER);
        intent.putExtra(InactivityReminderService.EXTRA_TIMEOUT, mTimeout);
        startService(intent);
        finish();
    }
}
