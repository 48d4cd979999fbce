/*
 * Immutable summary of one account for a list row. It is set once by the constructor and read
 * through getters, and its amounts stay unparsed strings.
 */
package model;

/**
 * A downline account with its dues, in the accounts list.
 */
public class AccountListItem {

    private String name;
    private String agencyName;
    private String mobileNumber;
    private String transAmount;
    private String receivedAmount;
    private String totalDue;
    private String id;

    /**
     * The argument order differs from AccountItem: transAmount, receivedAmount and totalDue come
     * before the name of the id, and id comes last. Positional calls must follow this order.
     */
    public AccountListItem(String name, String agencyName, String mobileNumber, String transAmount,
                           String receivedAmount, String totalDue, String id) {
        this.name = name;
        this.agencyName = agencyName;
        this.mobileNumber = mobileNumber;
        this.transAmount = transAmount;
        this.receivedAmount = receivedAmount;
        this.totalDue = totalDue;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * Returns the same field as getMobileNumber, for callers that use the shorter name.
     */
    public String getMobile() {
        return mobileNumber;
    }

    public String getTransAmount() {
        return transAmount;
    }

    public String getReceivedAmount() {
        return receivedAmount;
    }

    public String getTotalDue() {
        return totalDue;
    }

    public String getId() {
        return id;
    }

}
