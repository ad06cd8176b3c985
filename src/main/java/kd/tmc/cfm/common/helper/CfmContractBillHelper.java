/*
 * Rules of the loan contracts that the loan bills drawn on them follow.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class CfmContractBillHelper {

    /** Whether the loan bill pays its interest on the dates of its repayment plan. */
    public static boolean isPayIntByPlan(DynamicObject loanBill) {
        return loanBill.getBoolean("payintbyplan");
    }
}
