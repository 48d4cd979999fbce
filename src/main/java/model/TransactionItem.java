/*
 * One class serves several report rows. Each constructor copies its reply values into a shared set
 * of fields. Some values are written to two fields, so that getters written for another shape
 * still find them. Fields a constructor does not set stay null, so whether a getter returns null
 * depends on which constructor built the item. Several getters are aliases that return the same
 * field.
 */
package model;

/**
 * One row of a transaction report. The screens build it from four reply shapes: recent recharges
 * (7 values), money transfers (15), electricity bills (16) and recharge/bill reports (17).
 */
public class TransactionItem {

    private String id;
    private String reportType;
    private String complaintStatus;
    private String service;
    private String number;
    private String amount;
    private String date;
    private String status;
    private String successCode;
    private String username;
    private String mobileNumber;
    private String retBalance;
    private String paymentMode;
    private String ebName;
    private String ebZone;
    private String transId;
    private String apiRemark;
    private String bank;
    private String ifsc;
    private String refId;
    private String deductedAmount;
    private String beforeBalance;
    private String afterBalance;

    /**
     * A recent recharge.
     */
    public TransactionItem(String id, String type, String serviceProvider, String number,
                           String amount, String date, String status) {
        // serviceProvider fills both service and bank, and number fills both number and
        // paymentMode. getBank and getPaymentMode therefore return the provider and the number for
        // this shape. mobileNumber, username and all balances stay null.
        this.id = id;
        this.reportType = type;
        this.service = serviceProvider;
        this.bank = serviceProvider;
        this.number = number;
        this.paymentMode = number;
        this.amount = amount;
        this.date = date;
        this.status = status;
    }

    /**
     * A money transfer.
     */
    public TransactionItem(String id, String username, String mobileNumber, String beneficiaryName,
                           String accountNumber, String ifsc, String amount, String status,
                           String batchId, String remark, String commission, String deductedAmount,
                           String date, String beforeBalance, String afterBalance) {
        // The beneficiary name goes into bank and the account number into number. batchId goes
        // into successCode, remark into apiRemark and commission into refId. Read them back
        // through getBank, getNumber, getSuccessCode, getApiRemark and getRefId. reportType and
        // service stay null for this shape.
        this.id = id;
        this.username = username;
        this.mobileNumber = mobileNumber;
        this.bank = beneficiaryName;
        this.number = accountNumber;
        this.ifsc = ifsc;
        this.amount = amount;
        this.status = status;
        this.successCode = batchId;
        this.apiRemark = remark;
        this.refId = commission;
        this.deductedAmount = deductedAmount;
        this.date = date;
        this.beforeBalance = beforeBalance;
        this.afterBalance = afterBalance;
    }

    /**
     * An electricity bill payment.
     */
    public TransactionItem(String username, String mobileNumber, String beforeBalance, String id,
                           String ebName, String regionCode, String number, String amount,
                           String date, String status, String deductedAmount, String batchId,
                           String commission, String afterBalance, String remark, String reportType) {
        // This argument order starts with username and puts id fourth, unlike the other
        // constructors. ebName is copied into both bank and ebName, and regionCode into both
        // paymentMode and ebZone. For example, regionCode "Z1" makes getPaymentMode() and
        // getEbZone() both return "Z1". batchId goes to successCode, commission to refId and
        // remark to apiRemark.
        this.username = username;
        this.mobileNumber = mobileNumber;
        this.beforeBalance = beforeBalance;
        this.id = id;
        this.bank = ebName;
        this.ebName = ebName;
        this.paymentMode = regionCode;
        this.ebZone = regionCode;
        this.number = number;
        this.amount = amount;
        this.date = date;
        this.status = status;
        this.deductedAmount = deductedAmount;
        this.successCode = batchId;
        this.refId = commission;
        this.afterBalance = afterBalance;
        this.apiRemark = remark;
        this.reportType = reportType;
    }

    /**
     * A recharge or bill payment of the reports.
     */
    public TransactionItem(String id, String type, String ticket, String serviceProvider,
                           String number, String amount, String date, String status,
                           String authCode, String retUsername, String retMobile, String retBalance,
                           String rechargeNumber, String ebName, String ebZone, String transId,
                           String remark) {
        // ticket becomes complaintStatus and authCode becomes successCode. retUsername and
        // retMobile fill username and mobileNumber, and rechargeNumber fills paymentMode, so what
        // getPaymentMode holds differs between shapes. Only this shape sets complaintStatus,
        // retBalance and transId. bank, ifsc, refId and the before and after balances stay null.
        this.id = id;
        this.reportType = type;
        this.complaintStatus = ticket;
        this.service = serviceProvider;
        this.number = number;
        this.amount = amount;
        this.date = date;
        this.status = status;
        this.successCode = authCode;
        this.username = retUsername;
        this.mobileNumber = retMobile;
        this.retBalance = retBalance;
        this.paymentMode = rechargeNumber;
        this.ebName = ebName;
        this.ebZone = ebZone;
        this.transId = transId;
        this.apiRemark = remark;
    }

    public String getId() {
        return id;
    }

    public String getReportType() {
        return reportType;
    }

    public String getComplaintStatus() {
        return complaintStatus;
    }

    public String getService() {
        return service;
    }

    public String getNumber() {
        return number;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Returns the amount field; no deposit bank is stored separately.
     */
    public String getDepositBank() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public String getDepositDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public String getSuccessCode() {
        return successCode;
    }

    public String getUsername() {
        return username;
    }

    public String getRetUsername() {
        return username;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getRetMobile() {
        return mobileNumber;
    }

    public String getRetBalance() {
        return retBalance;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public String getEbName() {
        return ebName;
    }

    public String getEbZone() {
        return ebZone;
    }

    public String getTransId() {
        return transId;
    }

    public String getApiRemark() {
        return apiRemark;
    }

    /**
     * Returns apiRemark, the same value as getApiRemark.
     */
    public String getStatusMessage() {
        return apiRemark;
    }

    public String getBank() {
        return bank;
    }

    public String getIfsc() {
        return ifsc;
    }

    public String getRefId() {
        return refId;
    }

    public String getDeductedAmount() {
        return deductedAmount;
    }

    /**
     * Returns deductedAmount, the same field as getDeductedAmount. It is null for the
     * recent-recharge and report shapes, which never set it.
     */
    public String getTransAmount() {
        return deductedAmount;
    }

    public String getBeforeBalance() {
        return beforeBalance;
    }

    public String getBfBalance() {
        return beforeBalance;
    }

    public String getAfterBalance() {
        return afterBalance;
    }

}
