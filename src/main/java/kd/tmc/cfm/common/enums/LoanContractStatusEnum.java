/*
 * Status of a loan contract: registered (not yet in force) or executing.
 */
package kd.tmc.cfm.common.enums;

public enum LoanContractStatusEnum {
    REGISTERED("registered"),
    EXECUTING("executing");

    private final String value;

    LoanContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isRegistered(String value) {
        return REGISTERED.getValue().equals(value);
    }

    public static boolean isExecuting(String value) {
        return EXECUTING.getValue().equals(value);
    }
}
