/*
 * Holds one complaint as eight strings that only the constructor sets and only getters read, so
 * nothing can change them afterwards. The constructor's argument order (id, date, title,
 * description, status, type, replyDate, reply) must match every call site, because all parameters
 * are Strings and a swapped pair would still compile.
 */
package app.model;

/**
 * A complaint raised by the user, with the reply once there is one.
 */
public class ComplaintItem {

    private String id;
    private String date;
    private String title;
    private String description;
    private String status;
    private String type;
    private String replyDate;
    private String reply;

    public ComplaintItem(String id, String date, String title, String description, String status,
                         String type, String replyDate, String reply) {
        this.id = id;
        this.date = date;
        this.title = title;
        this.description = description;
        this.status = status;
        this.type = type;
        this.replyDate = replyDate;
        this.reply = reply;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getReplyDate() {
        return replyDate;
    }

    public String getReply() {
        return reply;
    }

}
