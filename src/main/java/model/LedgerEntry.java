/*
 * Immutable wallet ledger row, set wholly by the constructor. credit, debit and balance are
 * separate strings, so the balance is taken as supplied rather than computed from credit and
 * debit.
 */
package model;

/**
 * One entry of a wallet ledger.
 */
public class LedgerEntry {

    private String transferId;
    private String ledgerDate;
    private String type;
    private String balance;
    private String comment;
    /**
     * Credit and debit are both stored. Nothing here requires either one to be empty or zero.
     */
    private String credit;
    private String debit;

    public LedgerEntry(String transferId, String ledgerDate, String type, String balance,
                       String comment, String credit, String debit) {
        this.transferId = transferId;
        this.ledgerDate = ledgerDate;
        this.type = type;
        this.balance = balance;
        this.comment = comment;
        this.credit = credit;
        this.debit = debit;
    }

    public String getTransferId() {
        return transferId;
    }

    public String getLedgerDate() {
        return ledgerDate;
    }

    public String getType() {
        return type;
    }

    public String getBalance() {
        return balance;
    }

    public String getComment() {
        return comment;
    }

    public String getCredit() {
        return credit;
    }

    public String getDebit() {
        return debit;
    }

}
