/*
 * Role of a bank in a bank syndicate: managing bank (mb) or participating bank (pb).
 */
package kd.tmc.cfm.common.enums;

public enum SlBankRoleEnum {
    MB("mb"),
    PB("pb");

    private final String value;

    SlBankRoleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isMb(String value) {
        return MB.getValue().equals(value);
    }

    public static boolean isPb(String value) {
        return PB.getValue().equals(value);
    }
}
