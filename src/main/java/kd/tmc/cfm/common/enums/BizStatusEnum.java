/*
 * Business status of a financing scheme: accepted (chosen for the application) or abandoned.
 */
package kd.tmc.cfm.common.enums;

public enum BizStatusEnum {
    ACCEPT("accept"),
    ABANDONED("abandoned");

    private final String value;

    BizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
