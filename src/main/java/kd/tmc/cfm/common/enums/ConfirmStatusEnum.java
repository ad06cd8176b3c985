/*
 * Business confirmation status of a bill: waiting for confirmation or already confirmed.
 */
package kd.tmc.cfm.common.enums;

public enum ConfirmStatusEnum {
    WAITCONFIRM("waitconfirm"),
    YETCONFIRM("yetconfirm");

    private final String value;

    ConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isWaitconfirm(String value) {
        return WAITCONFIRM.getValue().equals(value);
    }
}
