/*
 * How a floating rate is adjusted; cycle means periodically, by a cycle type and length.
 */
package kd.tmc.cfm.common.enums;

public enum RateAdjustStyleEnum {
    CYCLE("cycle");

    private final String value;

    RateAdjustStyleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
