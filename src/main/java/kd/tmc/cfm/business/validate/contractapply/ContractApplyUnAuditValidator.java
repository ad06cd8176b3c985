/*
 * Blocks un-auditing of a contract application unless it is the one to be reversed next on its
 * contract. The "back" option variable skips every check. For settle-center creditors, a blocking
 * message from BusinessHelper.checkTargetBills ends the checks for that bill. Otherwise the
 * contract must have no application in a non-DONE business status, and this bill must be the
 * contract's most recently modified application. If it is, validateChgAmtScene then compares its
 * amount with the contract's last change-history snapshot. Errors build up per bill, so one bill
 * can get more than one message.
 */
package kd.tmc.cfm.business.validate.contractapply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.ApplyBizStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 合同申请反审核校验
 *
 */
public class ContractApplyUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the parent's selector list so the contract reference, creditor type and amount
        // are loaded for the checks below.
        List<String> selector = super.getSelector();
        selector.add("loancontractbill");
        selector.add("creditortype");
        selector.add("amount");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // When the operation carries variable "back" with value "back", the loop is skipped and no
        // bill gets an error.
        if ("back".equals(getOption().getVariables().get("back"))) {
            return;
        }

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject applyBill = extendedDataEntity.getDataEntity();
            long applyBillId = applyBill.getLong("id");
            DynamicObject loanContractF7 = applyBill.getDynamicObject("loancontractbill");
            // checkTargetBills returns true only after it has added its own error, so the ordering
            // and amount checks run only when it found nothing blocking.
            if (!checkTargetBills(extendedDataEntity, applyBill)) {
                //1、存在多张申请单，必须按倒序顺序依次反审核
                String filterName = "loancontractbill";
                // 筛选出合同下未完结的申请单
                if (QueryServiceHelper.exists("cfm_contract_apply", new QFilter[]{new QFilter(filterName, "=", loanContractF7.getPkValue())
                        .and("bizstatus", "!=", ApplyBizStatusEnum.DONE.getValue())})) {
                    // 存在未完结的申请单时不可反审核
                    boolean isFlApply = applyBill.getDynamicObjectType().getName().equals("fl_contract_apply");
                    // Applications of entity fl_contract_apply get resource message _3 and all
                    // others get _0, both formatted with the contract number.
                    CfmBusinessResourceEnum errorMsgEnum = isFlApply ? CfmBusinessResourceEnum.ContractApplyUnAuditValidator_3 : CfmBusinessResourceEnum.ContractApplyUnAuditValidator_0;
                    addErrorMessage(extendedDataEntity, errorMsgEnum.loadKDString(loanContractF7.get("number")));
                } else {
                    // Sorting by modifytime descending with a limit of 1 gives the single latest
                    // application on the contract. Example: if A was modified before B,
                    // un-auditing A fails here and only B passes.
                    DynamicObjectCollection applyBills = QueryServiceHelper.query("cfm_contract_apply", "id", new QFilter[]{new QFilter(filterName, "=", loanContractF7.getPkValue())},
                            "modifytime desc", 1);
                    if (applyBillId != applyBills.get(0).getLong("id")) {
                        // %s存在多张申请单，必须按倒序顺序依次反审核。
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("%s存在多张申请单，必须按倒序顺序依次反审核。", "ContractApplyUnAuditValidator_1",
                                "tmc-cfm-business", loanContractF7.get("number")));
                    }
                    // This runs even when the ordering error was just added, so a bill that is out
                    // of order can also get the amount error.
                    validateChgAmtScene(extendedDataEntity, applyBill);
                }
            }
        }
    }

    /**
     * Returns true only when the creditor type is SETTLECENTER and the helper gives a non-blank
     * message, which is then recorded as the error. Every other creditor type returns false
     * without calling the helper.
     */
    private boolean checkTargetBills(ExtendedDataEntity dataEntity, DynamicObject applyBill) {
        String creditorType = applyBill.getString("creditortype");
        if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
            String checkTargetBillsMsg = BusinessHelper.checkTargetBills(applyBill.getDataEntityType().getName(), applyBill.getLong("id"), null);
            if (EmptyUtil.isNotBlank(checkTargetBillsMsg)) {
                addErrorMessage(dataEntity, checkTargetBillsMsg);
                return true;
            }
        }
        return false;
    }

    /**
     * 检查反审核时，变更场景金额和变更申请金额是否一致
     *
     * @param applyBill 申请单
     */
    private void validateChgAmtScene(ExtendedDataEntity extData, DynamicObject applyBill) {
        // Picks which contract entity's change history to read: fl_contract_apply maps to
        // fl_leasecontractbill, and any other entity falls back to cfm_loancontractbill.
        String entityName = applyBill.getDynamicObjectType().getName();
        String contractName;
        switch (entityName) {
            case "fl_contract_apply":
                contractName = "fl_leasecontractbill";
                break;
            default:
                contractName = "cfm_loancontractbill";
        }
        DynamicObject historyBill = BillChangeHistoryHelper.getLastChangeHistory(applyBill.getLong("loancontractbill.id"), contractName);
        DynamicObject lastContractBill = BillChangeHistoryHelper.deserializeBillInfo(historyBill);
        // When the snapshot is empty the check passes. compareTo ignores scale, so 100.00 equals
        // 100. A snapshot amount of 1,000,000 against an application amount of 800,000 adds the
        // error.
        if (EmptyUtil.isNoEmpty(lastContractBill) && lastContractBill.getBigDecimal("amount").compareTo(applyBill.getBigDecimal("amount")) != 0) {
            // 合同变更金额后不支持反审核，请重新变更。
            addErrorMessage(extData, ResManager.loadKDString("合同变更金额后不支持反审核，请重新变更。", "ContractApplyUnAuditValidator_4",
                    "tmc-cfm-business"));
        }
    }

}
