/*
 * Stand-in for the treasury framework's (kd.tmc.fbp) enable-state enum, which is neither here nor
 * served: only the disabled state that the bond limit check compares with.
 */
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {
    DISABLE("0");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
