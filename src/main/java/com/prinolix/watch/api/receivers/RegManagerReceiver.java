/*
 * Forwards the user-registration result broadcast to the ServiceModel's RegManager. On the
 * UserRegistered action, the boolean result extra goes to registerUserFinished. Other actions, or
 * a missing manager, are ignored.
 */
package com.prinolix.watch.api.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.registration.RegManager;

public class RegManagerReceiver extends BroadcastReceiver {

    private ServiceModel mServiceModel = null;

    public RegManagerReceiver(ServiceModel serviceModel) {
        mServiceModel = serviceModel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Looked up on each broadcast, so a manager set after construction is used.
        RegManager regManager = mServiceModel.getRegManager();

        if(regManager != null) {
            if("com.prinolix.watch.api.registration.RegManager.UserRegistered".equals(action)) {
                // A missing result extra counts as a failed registration.
                final boolean result = intent.getBooleanExtra("com.prinolix.watch.api.registration.RegManager.Result", false);
                regManager.registerUserFinished(result);
            }
        }

    }
}
