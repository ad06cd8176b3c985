/*
 * Interest bills against their loan bills: the write-off of a confirmed interest bill, and its
 * category.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class LoanBillHelper {

    /**
     * Runs the write-off of a confirmed interest bill that is not written off yet. The settle info
     * (JSON: interest bill number to whether its repayment settles the whole loan) goes with it.
     */
    public static void autoWriteOff(DynamicObject intBill, String settleInfo) {
        if (!ConfirmStatusEnum.YETCONFIRM.getValue().equals(intBill.getString("confirmstatus"))
                || WriteOffStatusEnum.WRITEOFF.getValue().equals(intBill.getString("writeoffstatus"))) {
            return;
        }
        OperateOption option = OperateOption.create();
        if (settleInfo != null) {
            option.setVariableValue("settleinfo", settleInfo);
        }
        TmcOperateServiceHelper.execOperate("writeoff", intBill.getDataEntityType().getName(), new Object[]{intBill.getPkValue()}, option);
    }

    /** Whether the category is pre-accrued interest. */
    public static boolean isPrePayint(String instBillCtg) {
        return InterestbillctgEnum.PREPAYINT.getValue().equals(instBillCtg);
    }
}
