/*
 * Fields that a customer's own development adds to a bill: an operation variable "secdev_<field>"
 * carries the value of <field> onto the bill being made, when the bill's entity has that field.
 */
package kd.tmc.cfm.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CfmSecondFieldDevHelper {

    private static final String PREFIX = "secdev_";

    public static void dealTarBillSecondDev(DynamicObject targetBill, Map<String, Object> variables) {
        variables.forEach((name, value) -> {
            String field = name.substring(Math.min(name.length(), PREFIX.length()));
            if (name.startsWith(PREFIX) && targetBill.containsProperty(field)) {
                targetBill.set(field, value);
            }
        });
    }
}
