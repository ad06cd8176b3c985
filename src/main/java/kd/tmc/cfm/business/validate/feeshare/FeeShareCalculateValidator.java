/*
 * Blocks recalculating a fee amortisation bill unless it is still in the saved (draft) state and
 * its day value is not positive. getSelector names the fields the framework should load for each
 * bill, and validate then checks each bill on its own. The two checks are independent and neither
 * skips the other, so one bill can collect both error messages.
 */
package kd.tmc.cfm.business.validate.feeshare;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @Description 费用摊销-重新计算-校验器
 **/
public class FeeShareCalculateValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list rather than replacing it, so any fields the base validator
     * loads stay available. The entry fields and "entryentity.seq" are included as well, although
     * validate only reads "billstatus", "day" and "billno".
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("irr");
        selector.add("sourcebillid");
        selector.add("sharefrequency");
        selector.add("bizdate");
        selector.add("expiredate");
        selector.add("currency");
        selector.add("loanrate");
        selector.add("day");
        selector.add("entryentity");
        selector.add("e_period");
        selector.add("e_startdate");
        selector.add("e_enddate");
        selector.add("e_day");
        selector.add("e_accrualinterest");
        selector.add("e_payinterest");
        selector.add("e_shareamount");
        selector.add("e_actualamount");
        selector.add("amount");
        selector.add("basis");
        selector.add("feeamount");
        selector.add("freesharetype");
        selector.add("e_isvoucher");
        selector.add("e_islock");
        selector.add("interesttype");
        selector.add("entryentity.seq");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billStatus = bill.getString("billstatus");
            // Any status other than the SAVE value fails, including a null status. The loop does
            // not continue after this error, so the day check below still runs.
            if (!BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有单据状态为暂存时才能计算费用摊销。", "FeeShareCalculateValidator_0", "tmc-cfm-business"));
            }
            // A positive day value rejects the bill, and the bill number is put into the message;
            // zero or a negative day passes.
            int day = bill.getInt("day");
            if (day > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("银行提款单“%s”，存在已审核的费用摊销单据，不支持重新计算。", "FeeShareCalculateValidator_1", "tmc-cfm-business", bill.getString("billno")));
            }
        }
    }
}
