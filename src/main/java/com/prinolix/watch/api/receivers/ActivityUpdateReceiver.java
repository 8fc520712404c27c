/*
 * Passes activity-recognition broadcasts to the UserActivityManager held by the ServiceModel. An
 * update intent forwards its activity type and confidence, and a not-supported intent reports that
 * the phone lacks support. Every intent is dropped while the service model has no manager.
 */
package com.prinolix.watch.api.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.user_activity.UserActivityManager;

public class ActivityUpdateReceiver extends BroadcastReceiver {

    private ServiceModel mServiceModel = null;

    public ActivityUpdateReceiver(ServiceModel serviceModel) {
        mServiceModel = serviceModel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // The manager is looked up on each broadcast rather than kept, so one created or cleared
        // after construction is seen.
        UserActivityManager userActivityManager = mServiceModel.getUserActivityManager();

        if(userActivityManager != null) {
            if("com.prinolix.watch.api.UserActivityManager.ACTION_ACTIVITY_RECOGNITION_UPDATE".equals(action)) {
                // default activity type 4 is "unknown"
                int activityType = intent.getIntExtra("com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_TYPE",
                                                      4);
                // A missing confidence extra becomes 0.
                int activityConfidence = intent.getIntExtra("com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_CONFIDENCE", 0);
                userActivityManager.androidActivityUpdate(activityType, activityConfidence);
            } else if("com.prinolix.watch.api.UserActivityManager.ACTION_ACTIVITY_RECOGNITION_NOT_SUPPORTED".equals(action)) {
                userActivityManager.phoneReportsNotSupported();
            }
        }

    }
}
