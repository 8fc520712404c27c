/*
 * Reuses the message screen layout for the reminder: it fills the text and buttons itself and
 * shows a snooze button. On a click it starts InactivityReminderService with an action and the
 * interval it was given, then closes.
 */
package com.prinolix.watch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prinolix.watch.R;
import com.prinolix.watch.lifestyle.InactivityReminderService;

/**
 * The inactivity reminder: tells how long no activity was counted, and sends dismiss or snooze
 * to InactivityReminderService with the same interval.
 */
public class DialogNotification extends MessageScreenActivity {

    private int mTimeout;

    @Override
    protected Integer message() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra the interval is 0; the text shows it divided by 60 with integer
        // division, so 3600 shows 60 and 90 shows 1.
        mTimeout = getIntent().getIntExtra(InactivityReminderService.EXTRA_TIMEOUT, 0);
        ((TextView) findViewById(R.id.message_text)).setText(getString(R.string.inactivity_message, mTimeout / 60));
        ((Button) findViewById(R.id.message_ok)).setText(R.string.inactivity_dismiss);
        View snooze = findViewById(R.id.message_snooze);
        snooze.setVisibility(View.VISIBLE);
        snooze.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, InactivityReminderService.class);
        // Any view other than the snooze button that reaches this handler sends dismiss.
        intent.setAction(v.getId() == R.id.message_snooze ? InactivityReminderService.ACTION_SNOOZE_INACTIVITY_REMINDER
                : InactivityReminderService.ACTION_DISMISS_INACTIVITY_REMINDER);
        intent.putExtra(InactivityReminderService.EXTRA_TIMEOUT, mTimeout);
        startService(intent);
        finish();
    }
}
