/*
 * Extension status a loan contract gets from its extension bill: saved or submitted.
 */
package kd.tmc.cfm.common.enums;

public enum ContractExtendStatusEnum {
    SAVE("save"),
    SUBMIT("submit");

    private final String value;

    ContractExtendStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
