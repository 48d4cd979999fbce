/*
 * Read-only recipient record built by one of two constructors. The shorter one leaves bankId and
 * bankCode null. Several getters are aliases of one field: getBid returns id, and getAccount,
 * getAccountNo and getAccountNumber all return the account number.
 */
package model;

/**
 * A money transfer recipient (beneficiary) of a remitter.
 */
public class Beneficiary {

    private String id;
    private String name;
    private String accountNumber;
    private String ifsc;
    private String address;
    private String mobile;
    private String bankId;
    private String bankCode;

    public Beneficiary(String id, String name, String accountNumber, String ifsc, String address,
                       String mobile) {
        this.id = id;
        this.name = name;
        this.accountNumber = accountNumber;
        this.ifsc = ifsc;
        this.address = address;
        this.mobile = mobile;
    }

    public Beneficiary(String id, String name, String accountNumber, String ifsc, String address,
                       String mobile, String bankId, String bankCode) {
        // Chains to the six-argument constructor first, so the shared fields are set in one place.
        // Only then are the two bank fields added.
        this(id, name, accountNumber, ifsc, address, mobile);
        this.bankId = bankId;
        this.bankCode = bankCode;
    }

    public String getId() {
        return id;
    }

    public String getBid() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAccount() {
        return accountNumber;
    }

    public String getAccountNo() {
        return accountNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getIfsc() {
        return ifsc;
    }

    public String getAddress() {
        return address;
    }

    public String getBankId() {
        return bankId;
    }

    public String getBankCode() {
        return bankCode;
    }

}
