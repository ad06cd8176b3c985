/*
 * Guarantee ways of a financing scheme: none (credit), ensure, mortgage, pledge and other. A scheme
 * holds several as a comma-separated value that is tested with contains, so no value contains
 * another.
 */
package kd.tmc.cfm.common.enums;

public enum GuaranteeEnum {
    NONE("none"),
    ENSURE("ensure"),
    MORTGAGE("mortgage"),
    PLEDGE("pledge"),
    OTHER("other");

    private final String value;

    GuaranteeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
