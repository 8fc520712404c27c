/*
 * Runs on the IntentService worker thread for each delivered Intent. It drops intents without a
 * recognition result and republishes the top activity's type and confidence to receivers in the
 * same process only.
 */
package com.prinolix.watch.api.user_activity;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives the activity-recognition results that LocationService subscribed for and passes the most
 * probable activity on as the local ACTION_ACTIVITY_RECOGNITION_UPDATE broadcast.
 */
public class UserActivityIntentService extends IntentService {

    public UserActivityIntentService() {
        // The name given to the service's worker thread.
        super("UserActivityIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a result produce no broadcast at all.
        if (intent != null && ActivityRecognitionResult.hasResult(intent)) {
            DetectedActivity activity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
            Intent update = new Intent("com.prinolix.watch.api.UserActivityManager.ACTION_ACTIVITY_RECOGNITION_UPDATE");
            // Receivers must use these extra keys exactly as written. The type is an int constant
            // of DetectedActivity, such as DetectedActivity.WALKING.
            update.putExtra("com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_TYPE", activity.getType());
            update.putExtra("com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_CONFIDENCE", activity.getConfidence());
            LocalBroadcastManager.getInstance(this).sendBroadcast(update);
        }
    }
}
