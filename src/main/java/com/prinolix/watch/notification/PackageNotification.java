package com.prinolix.watch.notification;

/**
 * Represents a PackageNotification, which has the package name, an alert
 * category, mask etc. Notification packages can be set to a notification
 * type and then their behavior on the watch is controlled by a NotificationType.
 */
public class PackageNotification {

    private String packageName;

    private int titleStringId;

    private byte alertCategory;

    private int alertMask;

    private int alertIcon;

    private int seenIcon;

    private int color;

    /**
     * Copies every value from the type at construction. Later code reads these copies, not the
     * type.
     */
    public PackageNotification(String packageName, NotificationType notificationType) {
        this.packageName = packageName;
        this.alertCategory = notificationType.getAlertCategory();
        this.alertMask = notificationType.getAlertMask();
        this.alertIcon = notificationType.getAlertIcon();
        this.seenIcon = notificationType.getSeenIcon();
        this.color = notificationType.getColor();
        this.titleStringId = notificationType.getTitleStringId();
    }

    /**
     * The alert icon is the only value that can be changed per package after construction.
     */
    public void setAlertIcon(int alertIcon) {
        this.alertIcon = alertIcon;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getTitleStringId() {
        return titleStringId;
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
}
