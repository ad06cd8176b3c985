/*
 * Checks a draw application on submit against its linked contract. The requested amount must not
 * exceed the contract's remaining undrawn amount, and the expected draw date must be present and
 * fall between the contract start date and its effective end date. When no contract is linked,
 * none of these checks run. A missing date stops only the date checks for that bill.
 */
package kd.tmc.cfm.business.validate.drawapply;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Desc: 提款申请单校验器
 *
 */
public class DrawApplyBillSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loancontractbill");
        selector.add("predrawdate");
        selector.add("predrawamount");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject drawApplyBill = dataEntity.getDataEntity();
            DynamicObject contractBill = drawApplyBill.getDynamicObject("loancontractbill");
            // Every rule below needs the contract's amounts and dates, so applications without a
            // contract pass this validator untouched.
            if (!EmptyUtil.isEmpty(contractBill)) {

                //提款金额校验-申请提款金额小于等于剩余未提款金额
                BigDecimal preDrawAmount = drawApplyBill.getBigDecimal("predrawamount");
                BigDecimal notDrawAmount = contractBill.getBigDecimal("notdrawamount");
                // Only a strictly greater amount fails. With notdrawamount 500,000, a request of
                // 500,000 passes and 500,000.01 is rejected.
                if (preDrawAmount.compareTo(notDrawAmount) > 0) {
                    //申请提款金额必须小于等于剩余未提款金额。
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("申请提款金额必须小于等于剩余未提款金额。", "DrawApplyBillSubmitValidator_1",
                                    "tmc-cfm-business"));
                }

                Date preDrawDate = drawApplyBill.getDate("predrawdate");
                if (EmptyUtil.isEmpty(preDrawDate)) {
                    //预计提款日期不能为空。
                    addErrorMessage(dataEntity, ResManager.loadKDString("预计提款日期不能为空。",
                            "DrawApplyBillSubmitValidator_4", "tmc-cfm-business"));
                    // Skips the remaining date checks for this bill, since they compare against
                    // the date. Any amount error already recorded stays.
                    continue;
                }

                //预计提款日期校验
                Date contractEndDate = contractBill.getDate("enddate");
                Date renewalExpiredate = contractBill.getDate("renewalexpiredate");
                // A non-empty renewal expiry date replaces the original end date. For example, a
                // draw date after enddate but before renewalexpiredate passes.
                if (EmptyUtil.isNoEmpty(renewalExpiredate)) {//若已展期，使用展期后到期日期
                    contractEndDate = renewalExpiredate;
                }
                if (EmptyUtil.isNoEmpty(contractEndDate)) {
                    // after() is strict, so a draw on the end date itself is allowed. If neither
                    // end date is set, there is no upper bound.
                    if (preDrawDate.after(contractEndDate)) {
                        //预计提款日期不能晚于合同结束日期或展期后到期日期
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("预计提款日期不能晚于合同结束日期或展期后到期日期。",
                                        "DrawApplyBillSubmitValidator_2", "tmc-cfm-business"));
                    }
                }
                Date contractStartDate = contractBill.getDate("startdate");
                if (EmptyUtil.isNoEmpty(contractStartDate)) {
                    // before() is strict, so the start date itself is allowed. An empty start date
                    // means there is no lower bound.
                    if (preDrawDate.before(contractStartDate)) {
                        //预计提款日期不能早于合同开始日期
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("预计提款日期不能早于合同开始日期。", "DrawApplyBillSubmitValidator_3",
                                        "tmc-cfm-business"));
                    }
                }
            }
        }
    }
}
