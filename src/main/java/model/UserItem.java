/*
 * Downline user record, filled either all at once by the constructor or after the no-argument
 * constructor. In the second case only setUserId, setUid and setAgencyName are available, so the
 * other fields stay null. All values, including the balance and the join date, stay unparsed
 * strings.
 */
package model;

/**
 * A downline user of the user list.
 */
public class UserItem {

    private String userId;
    private String type;
    private String name;
    private String agencyName;
    private String username;
    private String mobile;
    private String balance;
    private String joinedDate;

    public UserItem() {
    }

    public UserItem(String userId, String type, String name, String agencyName, String username,
                    String mobile, String balance, String joinedDate) {
        this.userId = userId;
        this.type = type;
        this.name = name;
        this.agencyName = agencyName;
        this.username = username;
        this.mobile = mobile;
        this.balance = balance;
        this.joinedDate = joinedDate;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Writes the same userId field as setUserId, so whichever of the two runs last wins.
     */
    public void setUid(String uid) {
        this.userId = uid;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Alias of getName, returning the same name field.
     */
    public String getDisName() {
        return name;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public void setAgencyName(String agencyName) {
        this.agencyName = agencyName;
    }

    public String getUsername() {
        return username;
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * The balance is supplied text; parse it before comparing or adding.
     */
    public String getBalance() {
        return balance;
    }

    public String getJoinedDate() {
        return joinedDate;
    }

}
