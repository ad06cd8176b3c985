/*
 * Kind of write-back made to a loan bill from its downstream bills.
 */
package kd.tmc.cfm.common.enums;

public enum LoanWBTypeEnum {
    INTEREST("interest");

    private final String value;

    LoanWBTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
