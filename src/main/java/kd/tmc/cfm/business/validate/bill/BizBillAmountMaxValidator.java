/*
 * Runs the amount-maximum check in CfmBillCommonHelper on each bill given to this validator, one
 * bill at a time. No message is added here, so whatever the check reports comes from that helper.
 */
package kd.tmc.cfm.business.validate.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 *
 * 借款单位金额校验
 */
public class BizBillAmountMaxValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // Iterates the validator's own dataEntities field; the array parameter is not read.
        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject bill = dataEntity.getDataEntity();
            //借款单位金额字段属性 最大值整数
            CfmBillCommonHelper.checkAmountMaxValue(bill);
        }

    }
}
