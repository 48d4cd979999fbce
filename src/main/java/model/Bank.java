/*
 * Mutable bank record. Four values come in through the constructor and can later be replaced
 * through setters. bankKey is the one value kept outside the constructor.
 */
package model;

/**
 * A bank of the money transfer bank lists.
 */
public class Bank {

    private String bankCode;
    private String bankName;
    private String ifsc;
    private String bankId;
    private String bankKey;

    /**
     * bankKey is not a constructor argument, so it stays null until setBankKey is called.
     */
    public Bank(String bankCode, String bankName, String ifsc, String bankId) {
        this.bankCode = bankCode;
        this.bankName = bankName;
        this.ifsc = ifsc;
        this.bankId = bankId;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getIfsc() {
        return ifsc;
    }

    public void setIfsc(String ifsc) {
        this.ifsc = ifsc;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getBankKey() {
        return bankKey;
    }

    public void setBankKey(String bankKey) {
        this.bankKey = bankKey;
    }

}
