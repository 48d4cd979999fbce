/*
 * Mutable row for the signed-in user. The constructor or the setters fill uid, name, username,
 * type and password. Several getters are aliases: getRetailerCode returns uid, getUserName and
 * getMobile return username, and getUserType and getRole return type. The constructor stores its
 * mobile argument in username, so the mobile number and the user name are one value.
 */
package model;

/**
 * The signed-in user as kept in the local user table. The user name is the registered mobile
 * number; the password is kept hashed.
 */
public class UserRecord {

    /**
     * Row id; it stays 0 until setId is called, because the constructor never sets it.
     */
    private int id;
    private String uid;
    private String name;
    private String username;
    private String type;
    private String password;

    public UserRecord() {
    }

    public UserRecord(String uid, String name, String mobile, String type, String password) {
        this.uid = uid;
        this.name = name;
        this.username = mobile;
        this.type = type;
        // Stored exactly as passed; nothing here hashes it, so the caller must supply the form to
        // be stored.
        this.password = password;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getRetailerCode() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserName() {
        return username;
    }

    public String getMobile() {
        return username;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserType() {
        return type;
    }

    public String getRole() {
        return type;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
