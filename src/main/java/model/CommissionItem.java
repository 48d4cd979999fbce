/*
 * Immutable operator, commission and type triple. The commission stays the string given, with no
 * parsing or range check.
 */
package model;

/**
 * The commission of one operator.
 */
public class CommissionItem {

    private String operator;
    private String commission;
    /**
     * type is stored as given; nothing here limits it to a fixed set of values.
     */
    private String type;

    public CommissionItem(String operator, String commission, String type) {
        this.operator = operator;
        this.commission = commission;
        this.type = type;
    }

    public String getOperator() {
        return operator;
    }

    public String getCommission() {
        return commission;
    }

    public String getType() {
        return type;
    }

}
