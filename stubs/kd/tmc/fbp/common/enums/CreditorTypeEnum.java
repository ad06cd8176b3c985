/*
 * Stand-in for the treasury framework's (kd.tmc.fbp) creditor type enum, which is neither here nor
 * served: bank, financial institution, inner unit, settlement center and other.
 */
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {
    BANK("bank"),
    FINORG("finorg"),
    INNERUNIT("innerunit"),
    SETTLECENTER("settlecenter"),
    OTHER("other");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSettleCenter(String value) {
        return SETTLECENTER.getValue().equals(value);
    }
}
