/*
 * Write-off status of an interest bill; writeoff means it has been written off.
 */
package kd.tmc.cfm.common.enums;

public enum WriteOffStatusEnum {
    WRITEOFF("writeoff");

    private final String value;

    WriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
