/*
 * Mutable holder for a notification text and its row id. The text can be read under three names,
 * getNotification, getMessage and getText, which all return the same field.
 */
package model;

/**
 * A ticker notification text of the local notification table.
 */
public class NotificationItem {

    /**
     * Defaults to 0 until setId is called.
     */
    private int id;
    private String notification;

    public NotificationItem() {
    }

    public NotificationItem(String notification) {
        this.notification = notification;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public String getMessage() {
        return notification;
    }

    public String getText() {
        return notification;
    }

}
