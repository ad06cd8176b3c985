/*
 * Stand-in for the treasury framework's (kd.tmc.fbp) repayment way enum, which is neither here nor
 * served. The constants keep the lower-case names the callers use; debj, debx and dbdx are the
 * amortised ways, where interest is paid with each instalment.
 */
package kd.tmc.fbp.common.enums;

public enum RepaymentWayEnum {
    bqhblsbq("bqhblsbq"),
    bqhbdqhx("bqhbdqhx"),
    debj("debj"),
    debx("debx"),
    dbdx("dbdx"),
    dqhblsbq("dqhblsbq");

    private final String value;

    RepaymentWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isBqhblsbq(String value) {
        return bqhblsbq.getValue().equals(value);
    }

    public static boolean isDqhblsbq(String value) {
        return dqhblsbq.getValue().equals(value);
    }

    /** True for the amortised ways: debj, debx and dbdx. */
    public static boolean isHbfx(String value) {
        return debj.getValue().equals(value) || debx.getValue().equals(value) || dbdx.getValue().equals(value);
    }
}
