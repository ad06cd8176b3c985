/*
 * Loan type of a financing bill: ordinary loan, syndicated loan, financial lease or bond issue, with
 * tests for the syndicated and lease types and the localized name of a type.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum LoanTypeEnum {
    LOAN("loan", "普通贷款", "LoanTypeEnum_0"),
    BANKSLOAN("sl", "银团贷款", "LoanTypeEnum_1"),
    FINLEASE("finlease", "融资租赁", "LoanTypeEnum_2"),
    BOND("bond", "债券发行", "LoanTypeEnum_3");

    private final String value;
    private final String text;
    private final String key;

    LoanTypeEnum(String value, String text, String key) {
        this.value = value;
        this.text = text;
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public static boolean isBanksLoan(String value) {
        return BANKSLOAN.getValue().equals(value);
    }

    public static boolean isFinLease(String value) {
        return FINLEASE.getValue().equals(value);
    }

    /** The localized name of the loan type with this value, or "" when there is none. */
    public static String getName(String value) {
        for (LoanTypeEnum type : values()) {
            if (type.getValue().equals(value)) {
                return ResManager.loadKDString(type.text, type.key, "tmc-cfm-common");
            }
        }
        return "";
    }
}
