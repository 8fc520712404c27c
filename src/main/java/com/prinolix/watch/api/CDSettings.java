package com.prinolix.watch.api;

/**
 * Settings of the service.
 */
public class CDSettings {
    /**
     * A plain mutable holder with no validation. The flag can be changed after construction.
     */
    private boolean activityMonitorEnabled;

    /**
     * @param activityMonitorEnabled true if the activity monitor is enabled
     */
    public CDSettings(boolean activityMonitorEnabled) {
        this.activityMonitorEnabled = activityMonitorEnabled;
    }

    /**
     * Checks if the activity monitor is enabled.
     *
     * @return true if the activity monitor is enabled
     */
    public boolean isActivityMonitorEnabled() {
        return activityMonitorEnabled;
    }

    /**
     * Sets whether or not the activity monitor is enabled.
     *
     * @param monitor true if the activity monitor is enabled
     */
    public void setActivityMonitorEnabled(boolean monitor) {
        this.activityMonitorEnabled = monitor;
    }

}
