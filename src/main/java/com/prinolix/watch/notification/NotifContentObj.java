package com.prinolix.watch.notification;

/**
 * The text of one alert as the watch shows it: title, message, subtitle and date. Each stays null
 * until set.
 */
public class NotifContentObj {

    private String title;
    private String message;
    private String subtitle;
    private String date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "NotifContentObj{title='" + title + "', message='" + message + "', subtitle='" + subtitle
                + "', date='" + date + "'}";
    }
}
