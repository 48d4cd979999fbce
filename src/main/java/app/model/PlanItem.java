/*
 * Holds one plan as strings. The four-argument constructor leaves opId as an empty string rather
 * than null, and getOpId and getOperatorCode return that same field, so both give an empty string
 * for plans built that way.
 */
package app.model;

/**
 * A recharge plan: amount, validity, description and talktime, and for searched plans the
 * operator code.
 */
public class PlanItem {

    private String amount;
    private String validity;
    private String description;
    private String talktime;
    private String opId = "";

    public PlanItem(String amount, String validity, String description, String talktime) {
        this.amount = amount;
        this.validity = validity;
        this.description = description;
        this.talktime = talktime;
    }

    /**
     * Chains to the four-argument form, then replaces the empty default with the given code, which
     * may itself be null.
     */
    public PlanItem(String amount, String validity, String description, String talktime, String opId) {
        this(amount, validity, description, talktime);
        this.opId = opId;
    }

    public String getAmount() {
        return amount;
    }

    public String getValidity() {
        return validity;
    }

    public String getDescription() {
        return description;
    }

    public String getTalktime() {
        return talktime;
    }

    public String getOpId() {
        return opId;
    }

    public String getOperatorCode() {
        return opId;
    }

}
