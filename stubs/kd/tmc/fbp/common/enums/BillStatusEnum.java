/*
 * Stand-in for the treasury framework's (kd.tmc.fbp) bill status enum, which is neither here nor
 * served: saved, submitted and audited, with an audited test and the localized name of a status.
 */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BillStatusEnum {
    SAVE("A", "暂存", "BillStatusEnum_0"),
    SUBMIT("B", "已提交", "BillStatusEnum_1"),
    AUDIT("C", "已审核", "BillStatusEnum_2");

    private final String value;
    private final String text;
    private final String key;

    BillStatusEnum(String value, String text, String key) {
        this.value = value;
        this.text = text;
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public static boolean isAudit(String value) {
        return AUDIT.getValue().equals(value);
    }

    /** The localized name of the status with this value, or "" when there is none. */
    public static String getName(String value) {
        for (BillStatusEnum status : values()) {
            if (status.getValue().equals(value)) {
                return ResManager.loadKDString(status.text, status.key, "tmc-fbp-common");
            }
        }
        return "";
    }
}
