package com.prinolix.watch.notification;

/**
 * Represents a NotificationType, which has an alert category, mask etc.
 * Notification packages can be set to a notification type and then their
 * behavior on the watch is controlled by a NotificationType.
 */
public class NotificationType {

    private int titleStringId;

    private byte alertCategory;

    private int alertMask;

    private int alertIcon;

    private int seenIcon;

    private int color;

    /**
     * Immutable set of watch alert settings: category, mask, icons, color and title resource.
     */
    public NotificationType(byte alertCategory, int alertMask, int alertIcon, int seenIcon, int color, int titleStringId) {
        this.alertCategory = alertCategory;
        this.alertMask = alertMask;
        this.alertIcon = alertIcon;
        this.seenIcon = seenIcon;
        this.color = color;
        this.titleStringId = titleStringId;
    }

    public byte getAlertCategory() {
        return alertCategory;
    }

    public int getAlertMask() {
        return alertMask;
    }

    public int getAlertIcon() {
        return alertIcon;
    }

    public int getSeenIcon() {
        return seenIcon;
    }

    public int getColor() {
        return color;
    }

    public int getTitleStringId() {
        return titleStringId;
    }
}
