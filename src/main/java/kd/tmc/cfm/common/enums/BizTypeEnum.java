/*
 * Business type a bill comes from. A bill's datasource holds it, which tells bond bills from loan
 * bills.
 */
package kd.tmc.cfm.common.enums;

public enum BizTypeEnum {
    BOND("bond");

    private final String value;

    BizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isBond(String datasource) {
        return BOND.getValue().equals(datasource);
    }
}
