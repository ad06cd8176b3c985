/*
 * Stand-in for the treasury framework's (kd.tmc.fbp) application enum, which is neither here nor
 * served: only the financing application, whose id is used to read its parameters.
 */
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    CFM("cfm", "cfm");

    private final String value;
    private final String id;

    TmcAppEnum(String value, String id) {
        this.value = value;
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public String getId() {
        return id;
    }
}
