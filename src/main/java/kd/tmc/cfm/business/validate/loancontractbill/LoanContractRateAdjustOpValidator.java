/*
 * Checks that a contract can have its interest rate adjusted: it must be audited, and its contract
 * status must be executing. Only the first entity of the batch is read, and both checks always
 * run, so one contract can receive two messages.
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @description: 调整生效合同利率校验类
 */
public class LoanContractRateAdjustOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the fields read below to the parent's selector list, so that list must be mutable.
        List<String> selectors = super.getSelector();

        selectors.add("productfactory");
        selectors.add("billstatus");
        selectors.add("contractstatus");
        selectors.add("interesttype");
        selectors.add("datasource");
        selectors.add("interestrate");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Reads element zero, so the batch must not be empty.
        ExtendedDataEntity extendedDataEntity = extendedDataEntities[0];
        DynamicObject contract = extendedDataEntity.getDataEntity();

        // 单据状态校验
        if (!BillStatusEnum.isAudit(contract.getString("billstatus"))) {
            addErrorMessage(extendedDataEntity, new BizResourceFactory().getBizResource(contract.getString("datasource")).getCbStatusError());
        }
        // 合同生效中才可以变更利率
        String contractStatus = contract.getString("contractstatus");
        // Runs even when the bill-status check failed; both messages come from the resource chosen
        // by the bill's datasource.
        if (!LoanContractStatusEnum.isExecuting(contractStatus)) {
            addErrorMessage(extendedDataEntity, new BizResourceFactory().getBizResource(contract.getString("datasource")).getCbContractStatusIngError());
        }
    }
}
