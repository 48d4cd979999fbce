/*
 * Holds one payment report row. WalletReportFragment builds it from a JSON object's transfer_id,
 * date, type, sub_type, amount, charges, before_bal, after_bal, status and comment, in that order.
 * Every value stays a string, so amounts and balances are shown exactly as the server sent them,
 * and any arithmetic must parse them first.
 */
package app.models;

/**
 * One entry of the payment report.
 */
public class LedgerItem {

    /**
     * subType alone is a public field with no getter, so readers access it directly and it can be
     * reassigned after construction.
     */
    public String subType;

    private String transferId;
    private String date;
    private String type;
    private String amount;
    private String charges;
    private String beforeBalance;
    private String afterBalance;
    private String status;
    private String comment;

    public LedgerItem(String transferId, String date, String type, String subType, String amount, String charges,
                      String beforeBalance, String afterBalance, String status, String comment) {
        this.transferId = transferId;
        this.date = date;
        this.type = type;
        this.subType = subType;
        this.amount = amount;
        this.charges = charges;
        this.beforeBalance = beforeBalance;
        this.afterBalance = afterBalance;
        this.status = status;
        this.comment = comment;
    }

    public String getTransferId() {
        return transferId;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }

    public String getCharges() {
        return charges;
    }

    public String getBeforeBalance() {
        return beforeBalance;
    }

    public String getAfterBalance() {
        return afterBalance;
    }

    public String getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }

}
