/*
 * Immutable holder for one ledger row. The constructor fixes all nine values and only getters
 * follow, so a row never changes after it is built. Every amount and the date stay as the strings
 * supplied, so callers must parse them before doing any arithmetic.
 */
package model;

/**
 * One ledger entry of a downline account (credit given and paid back).
 */
public class AccountItem {

    /**
     * name, agencyName and mobileNumber identify the account holder, while accountId and ledgerId
     * tie the row to its account and to this entry.
     */
    private String name;
    private String agencyName;
    private String mobileNumber;
    private String accountId;
    private String ledgerId;
    private String ledgerDate;
    /**
     * totalDue, receivedAmount and transAmount are kept as text. Nothing here checks that they are
     * numeric or that totalDue agrees with the other two.
     */
    private String totalDue;
    private String receivedAmount;
    private String transAmount;

    public AccountItem(String name, String agencyName, String mobileNumber, String accountId,
                       String ledgerId, String ledgerDate, String totalDue, String receivedAmount,
                       String transAmount) {
        this.name = name;
        this.agencyName = agencyName;
        this.mobileNumber = mobileNumber;
        this.accountId = accountId;
        this.ledgerId = ledgerId;
        this.ledgerDate = ledgerDate;
        this.totalDue = totalDue;
        this.receivedAmount = receivedAmount;
        this.transAmount = transAmount;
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

    public String getAccountId() {
        return accountId;
    }

    public String getLedgerId() {
        return ledgerId;
    }

    public String getLedgerDate() {
        return ledgerDate;
    }

    public String getTotalDue() {
        return totalDue;
    }

    public String getReceivedAmount() {
        return receivedAmount;
    }

    public String getTransAmount() {
        return transAmount;
    }

}
