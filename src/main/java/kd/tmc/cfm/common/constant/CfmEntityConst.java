/*
 * Entity names of the financing bills that the plug-ins tell apart.
 */
package kd.tmc.cfm.common.constant;

public class CfmEntityConst {

    public static final String FL_LEASECONTRACTBILL = "fl_leasecontractbill";
    public static final String FL_LEASECONTRACTBILL_INIT = "fl_leasecontractbill_init";

    /** Whether the entity is a finance-lease contract, ordinary or initial. */
    public static boolean isLeaseContractBill(String entityName) {
        return FL_LEASECONTRACTBILL.equals(entityName) || FL_LEASECONTRACTBILL_INIT.equals(entityName);
    }
}
