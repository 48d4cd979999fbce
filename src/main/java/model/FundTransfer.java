/*
 * Immutable record of a fund request. The twenty-argument constructor copies every value and the
 * class offers only getters, so no field changes after construction. Every value but paymentId is
 * a string taken as given. Amounts and balances are neither parsed nor checked against one
 * another.
 */
package model;

/**
 * A fund request between a user and the parent, with its status and the balances it moved.
 */
public class FundTransfer {

    /**
     * None of these values is validated. requestType, status and usrType may hold any string, and
     * a null or empty argument is kept as it is.
     */
    private String id;
    private String requestType;
    private String childId;
    /**
     * These are the deposit details. Any of them may be null, because the constructor takes its
     * arguments without checks.
     */
    private String depBank;
    private String depBranch;
    private String refId;
    private String paymentMode;
    private String rDate;
    /**
     * amount and trnsAmount are separate fields. The class keeps both and derives neither from the
     * other.
     */
    private String amount;
    private String apiRemark;
    private String trnsAmount;
    private String status;
    private String retUsername;
    private String transName;
    private String bank;
    private String usrType;
    /**
     * These are the balances before and after the request, stored as text. Nothing here checks
     * that the difference between them equals the amount.
     */
    private String retBfBalance;
    private String retAfterBalance;
    private String retMobileNumber;
    /**
     * paymentId is the only primitive field, so unlike the strings it is never null. A caller with
     * no id still has to pass some int, such as 0.
     */
    private int paymentId;

    public FundTransfer(String id, String requestType, String childId, String depBank,
                        String depBranch, String refId, String paymentMode, String rDate,
                        String amount, String apiRemark, String trnsAmount, String status,
                        String retUsername, String transName, String bank, String usrType,
                        String retBfBalance, String retAfterBalance, String retMobileNumber,
                        int paymentId) {
        this.id = id;
        this.requestType = requestType;
        this.childId = childId;
        this.depBank = depBank;
        this.depBranch = depBranch;
        this.refId = refId;
        this.paymentMode = paymentMode;
        this.rDate = rDate;
        this.amount = amount;
        this.apiRemark = apiRemark;
        this.trnsAmount = trnsAmount;
        this.status = status;
        this.retUsername = retUsername;
        this.transName = transName;
        this.bank = bank;
        this.usrType = usrType;
        this.retBfBalance = retBfBalance;
        this.retAfterBalance = retAfterBalance;
        this.retMobileNumber = retMobileNumber;
        this.paymentId = paymentId;
    }

    public String getId() {
        return id;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getChildId() {
        return childId;
    }

    public String getDepBank() {
        return depBank;
    }

    public String getDepBranch() {
        return depBranch;
    }

    public String getRefId() {
        return refId;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public String getRDate() {
        return rDate;
    }

    public String getAmount() {
        return amount;
    }

    public String getApiRemark() {
        return apiRemark;
    }

    public String getTrnsAmount() {
        return trnsAmount;
    }

    public String getStatus() {
        return status;
    }

    public String getRetUsername() {
        return retUsername;
    }

    public String getTransName() {
        return transName;
    }

    public String getBank() {
        return bank;
    }

    public String getUsrType() {
        return usrType;
    }

    public String getRetBfBalance() {
        return retBfBalance;
    }

    public String getRetAfterBalance() {
        return retAfterBalance;
    }

    public String getRetMobileNumber() {
        return retMobileNumber;
    }

    public int getPaymentId() {
        return paymentId;
    }

}
