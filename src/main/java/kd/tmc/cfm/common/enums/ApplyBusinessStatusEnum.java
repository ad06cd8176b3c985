/*
 * Business handling status of an application bill, such as an extension application once its
 * extension bill has handled it.
 */
package kd.tmc.cfm.common.enums;

public enum ApplyBusinessStatusEnum {
    HANDED("handed");

    private final String value;

    ApplyBusinessStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
