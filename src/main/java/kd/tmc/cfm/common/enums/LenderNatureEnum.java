/*
 * Nature of the lender of a bill; out-of-group lenders do not take part in in-group confirmation.
 */
package kd.tmc.cfm.common.enums;

public enum LenderNatureEnum {
    OUTGROUP("outgroup");

    private final String value;

    LenderNatureEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
