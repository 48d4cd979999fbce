/*
 * Immutable notice built in one step. Title, message, link and image can be read back, and any of
 * them may be null because the constructor does not check its arguments.
 */
package model;

/**
 * A notice of the notification list, with an optional image and link.
 */
public class NotificationItem2 {

    private String id;
    private String title;
    private String message;
    private String date;
    /**
     * linkUrl and imageUrl are optional, so readers should check them for null or empty before
     * opening or loading them.
     */
    private String linkUrl;
    private String imageUrl;

    public NotificationItem2(String id, String title, String message, String date, String linkUrl,
                             String imageUrl) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.date = date;
        this.linkUrl = linkUrl;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

}
