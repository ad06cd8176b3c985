/*
 * Stand-in for the treasury framework's (kd.tmc.fbp) financial institution type enum, which is
 * neither here nor served: only the bank type, whose number is that of the bank type record.
 */
package kd.tmc.fbp.common.enums;

public enum FinOrgTypeEnum {
    BANK("0", "bank");

    private final String value;
    private final String number;

    FinOrgTypeEnum(String value, String number) {
        this.value = value;
        this.number = number;
    }

    public String getValue() {
        return value;
    }

    /** The number of the institution-type record of this type. */
    public String getNumber() {
        return number;
    }
}
