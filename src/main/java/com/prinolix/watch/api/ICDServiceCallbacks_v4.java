/*
 * Declares one listener callback reporting whether the notification ringer is ringing.
 */
package com.prinolix.watch.api;

public interface ICDServiceCallbacks_v4 {
    interface OnNotificationRingerStatusChanged {
        void onNotificationRingerStatusChanged(boolean isRinging);
    }
}
