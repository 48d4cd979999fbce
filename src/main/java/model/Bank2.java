/*
 * Bank id and name pair. The no-argument constructor plus setters let a row be filled field by
 * field. getId and getName return the same two fields as getBankId and getBankName, for callers
 * that use those names.
 */
package model;

/**
 * A company deposit bank of the local bank table, offered in the fund request form.
 */
public class Bank2 {

    private String bankId;
    private String bankName;

    public Bank2() {
    }

    public Bank2(String bankId, String bankName) {
        this.bankId = bankId;
        this.bankName = bankName;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getId() {
        return bankId;
    }

    public String getName() {
        return bankName;
    }

}
