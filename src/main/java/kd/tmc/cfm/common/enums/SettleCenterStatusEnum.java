/*
 * Status of a bill on the settlement center side: new, submitted or accepted.
 */
package kd.tmc.cfm.common.enums;

public enum SettleCenterStatusEnum {
    SUBMIT("submit"),
    ACCEPT("accept"),
    ADDNEW("addnew");

    private final String value;

    SettleCenterStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
