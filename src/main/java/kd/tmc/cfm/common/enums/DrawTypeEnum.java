/*
 * Draw status of a loan bill: drawn, partly repaid or fully repaid.
 */
package kd.tmc.cfm.common.enums;

public enum DrawTypeEnum {
    DRAWED("drawed"),
    PARTPAYMENT("partpayment"),
    ALLPAYMENT("allpayment");

    private final String value;

    DrawTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
