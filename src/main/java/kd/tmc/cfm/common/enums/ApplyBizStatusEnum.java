/*
 * Business status of a contract application; an application is done once its change has been
 * carried out.
 */
package kd.tmc.cfm.common.enums;

public enum ApplyBizStatusEnum {
    DONE("done");

    private final String value;

    ApplyBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
