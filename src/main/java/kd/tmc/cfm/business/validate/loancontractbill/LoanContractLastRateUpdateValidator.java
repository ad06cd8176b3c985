/*
 * Checks contracts before their latest rate adjustment is edited. Each bill must be audited and
 * already confirmed, and unless its interest type is floating it must have a start interest rate.
 * A failure of either of the first two checks ends that bill's checks with one message, so the
 * rate check runs only when both pass.
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 修改生效合同最近调整日利率校验
 */
public class LoanContractLastRateUpdateValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // These six fields are all the checks read; the list is built here rather than taken from
        // the parent's selector.
        List<String> selectors = new ArrayList<>(10);
        selectors.add("billstatus");
        selectors.add("contractstatus");
        selectors.add("datasource");
        selectors.add("interesttype");
        selectors.add("confirmstatus");
        selectors.add("startinterestrate");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject contractBill = dataEntity.getDataEntity();
            // Message texts come from a resource chosen by the bill's datasource value.
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(contractBill.getString("datasource"));
            // 判断单据状态
            String billStatus = contractBill.getString("billstatus");
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                addErrorMessage(dataEntity, bizResource.getUnRateAdjustByStatusOp());
                continue;
            }

            String confirmStatus = contractBill.getString("confirmstatus");
            if (!ConfirmStatusEnum.YETCONFIRM.getValue().equals(confirmStatus)) {
                addErrorMessage(dataEntity, bizResource.getConfirmStatusError());
                continue;
            }

            // 判断利率是否为零
            String interestType = contractBill.getString("interesttype");
            // Floating-rate contracts are exempt. For every other interest type, a start rate that
            // EmptyUtil.isEmpty reports as empty gets the zero-rate message.
            if (!InterestTypeEnum.FLOAT.getValue().equals(interestType) && EmptyUtil.isEmpty(contractBill.getBigDecimal("startinterestrate"))) {
                addErrorMessage(dataEntity, bizResource.getZoreRateError());
            }
        }
    }
}
