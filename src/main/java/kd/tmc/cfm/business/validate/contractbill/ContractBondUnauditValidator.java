/*
 * Rejects un-auditing of a contract bill in two independent steps, both run for every bill. If the
 * contract status is not registered, the error uses a message from the resource chosen by the
 * bill's datasource. Separately, any non-blank message from BusinessHelper.checkTargetBills for
 * this entity and id is added. A single bill can therefore receive both errors.
 */
package kd.tmc.cfm.business.validate.contractbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ContractBondUnauditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> selector = new ArrayList<>();
        selector.add("billstatus");
        selector.add("contractstatus");
        selector.add("datasource");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Each bill is checked on its own, so errors on one bill do not stop the others from being
        // checked.
        for(ExtendedDataEntity dataEntity : dataEntities){
            validate(dataEntity);
        }
    }
    private void validate(ExtendedDataEntity dataEntity) {
        DynamicObject contractBill = dataEntity.getDataEntity();
        // The resource is picked by datasource, so the same status rule is reported with
        // source-specific wording.
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(contractBill.getString("datasource"));
        String contractStatus = contractBill.getString("contractstatus");
        if(!LoanContractStatusEnum.isRegistered(contractStatus)){
            addErrorMessage(dataEntity, bizResource.getCbUnauditContractStatus());
        }

        // Uses the two-argument helper form. The blocking condition is whatever message it
        // returns, and a blank result means nothing blocks.
        String checkTargetBillsMsg = BusinessHelper.checkTargetBills(contractBill.getDataEntityType().getName(),contractBill.getLong("id"));
        if(EmptyUtil.isNotBlank(checkTargetBillsMsg)){
            addErrorMessage(dataEntity, checkTargetBillsMsg);
        }
    }
}
