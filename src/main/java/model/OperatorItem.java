/*
 * Operator record filled either through the four-argument constructor or field by field after the
 * no-argument constructor. The single opId string backs getId, getOperatorId, getCode and
 * getProductCode, and name backs getName, getOperatorName and getProductName. Calling either
 * setter therefore changes every alias at once.
 */
package model;

/**
 * A service provider (operator) of the provider table. The id is the operator id sent with a
 * recharge.
 */
public class OperatorItem {

    private String opId;
    /**
     * An int kept apart from the opId string. Setting one does not update the other, and this one
     * stays 0 until setOpIdNumber is called.
     */
    private int opIdNumber;
    private String type;
    private String name;
    private String smsCode;

    public OperatorItem() {
    }

    public OperatorItem(String opId, String type, String name, String smsCode) {
        this.opId = opId;
        this.type = type;
        this.name = name;
        this.smsCode = smsCode;
    }

    public String getOpId() {
        return opId;
    }

    public void setOpId(String opId) {
        this.opId = opId;
    }

    public void setOpIdNumber(int opIdNumber) {
        this.opIdNumber = opIdNumber;
    }

    public String getId() {
        return opId;
    }

    public String getOperatorId() {
        return opId;
    }

    public String getCode() {
        return opId;
    }

    public String getProductCode() {
        return opId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperatorName() {
        return name;
    }

    public String getProductName() {
        return name;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

}
