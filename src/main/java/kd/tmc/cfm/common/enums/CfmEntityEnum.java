/*
 * Entity numbers of the financing bills.
 */
package kd.tmc.cfm.common.enums;

public enum CfmEntityEnum {
    LOANBILL("cfm_loanbill");

    private final String value;

    CfmEntityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
