/*
 * Holds one received message: its title, its body, its arrival time in epoch milliseconds and an
 * optional link. It has getters only, so its values are fixed after construction.
 */
package com.jalsatix.jalsatix;

public class NotificationModel {
    private String title;
    private String message;
    private long timestamp;
    private String clickAction;

    public NotificationModel(String title, String message, long timestamp) {
        // Leaves clickAction null, which NotificationRepository then omits from the stored JSON.
        this(title, message, timestamp, null);
    }

    public NotificationModel(String title, String message, long timestamp, String clickAction) {
        this.title = title;
        this.message = message;
        this.timestamp = timestamp;
        this.clickAction = clickAction;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getClickAction() {
        return clickAction;
    }
}
