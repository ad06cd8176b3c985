/*
 * Stand-in for the treasury framework's (kd.tmc.fbp) interest bill category enum, which is neither
 * here nor served: pay interest (付息), pay principal and interest (还本付息) and pre-accrued
 * interest (预提利息).
 */
package kd.tmc.fbp.common.enums;

public enum InterestbillctgEnum {
    PAYINTERST("payinterst"),
    PAYPRINANDINTE("payprinandinte"),
    PREPAYINT("prepayint");

    private final String value;

    InterestbillctgEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isPayinterst(String value) {
        return PAYINTERST.getValue().equals(value);
    }

    public static boolean isPayprinandinte(String value) {
        return PAYPRINANDINTE.getValue().equals(value);
    }
}
