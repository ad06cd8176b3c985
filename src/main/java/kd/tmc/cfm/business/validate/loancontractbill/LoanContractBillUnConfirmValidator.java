/*
 * Checks each contract in a batch before its confirmation is cancelled, taking message texts from
 * a datasource-specific resource. Initial bills stop after one message. For every other bill each
 * failing check adds its own message, so one bill can collect several. The confirm status must be
 * already-confirmed, the contract status registered, and there must be no downstream bills. For
 * creditors other than the settle center, the lender must also not be out of group and the data
 * source must not match the entity's own.
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LenderNatureEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;

public class LoanContractBillUnConfirmValidator extends AbstractTmcBizOppValidator {

    /**
     * Returns only the fields listed here, which are all the checks below read.
     */
    @Override
    public List<String> getSelector() {
        // 获取默认字段
        super.getSelector();
        List<String> selectors = new ArrayList<>();
        selectors.add("isinit");
        selectors.add("lendernature");
        selectors.add("datasource");
        selectors.add("billstatus");
        selectors.add("contractstatus");
        selectors.add("confirmstatus");
        selectors.add("creditorg");
        selectors.add("org");
        selectors.add("productfactory");
        selectors.add("rateadjustcycletype");
        selectors.add("creditortype");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizBill = dataEntity.getDataEntity();
            String entityName = bizBill.getDataEntityType().getName();
            // The resource is resolved per bill, because bills in one batch can carry different
            // datasource values.
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(bizBill.getString("datasource"));
            // 初始化数据不校验以下
            if (bizBill.getBoolean("isinit")) {
                this.addErrorMessage(dataEntity, bizResource.getUnConfirmInitData());
                continue;
            }
            // 校验确认状态
            String confirmstatus = bizBill.getString("confirmstatus");
            // No continue follows, so a bill with the wrong confirm status still runs all the
            // remaining checks.
            if(!StringUtils.equals(ConfirmStatusEnum.YETCONFIRM.getValue(), confirmstatus)) {
                this.addErrorMessage(dataEntity, bizResource.getConfirmStatusError());
            }
            // 校验合同状态
            String contractStatus = bizBill.getString("contractstatus");
            if (!StringUtils.equals(LoanContractStatusEnum.REGISTERED.getValue(), contractStatus)) {
                this.addErrorMessage(dataEntity, bizResource.getCbUnConfirmContractStatus());
            }
            // 校验关联产生单据
            String checkTargetBillsMsg = BusinessHelper.checkTargetBills(entityName, bizBill.getLong("id"));
            // 债权人为内部单位的情况校验对方的单据
            String creditorType = bizBill.getString("creditortype");
            // For an inner-unit creditor, when the bill itself has no downstream bills, the
            // counterpart's bills are checked under the same id: cim_invest_contract for
            // cfm_loancontractbill, and cfm_loancontractbill for any other entity. Example: a
            // cim_invest_contract bill with no targets of its own is then checked as
            // cfm_loancontractbill.
            if(StringUtils.isEmpty(checkTargetBillsMsg) && CreditorTypeEnum.INNERUNIT.getValue().equals(creditorType)){
                String counterpartEntity = "cfm_loancontractbill".equals(entityName)? "cim_invest_contract":"cfm_loancontractbill";
                checkTargetBillsMsg = BusinessHelper.checkTargetBills(counterpartEntity, bizBill.getLong("id"));
            }
            if(StringUtils.isNotEmpty(checkTargetBillsMsg)){
                this.addErrorMessage(dataEntity, checkTargetBillsMsg);
            }

            // 债权人为结算中心的不需要校验以下数据
            if(!CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)){
                // 校验借款人性质
                String lendernature = bizBill.getString("lendernature");
                // Reached only when the creditor type is not settle center; an out-of-group
                // lender's confirmation cannot be cancelled.
                if (StringUtils.equals(LenderNatureEnum.OUTGROUP.getValue(), lendernature)) {
                    this.addErrorMessage(dataEntity, bizResource.getUnConfirmOutGroupData());
                }
                // 在集团内，且为同一个数据源，不做确认
                String dataSource = bizBill.getString("datasource");
                // isSameSource compares the entity with the bill's datasource. A match adds its
                // own message even when the out-of-group message was already added.
                if (BusinessHelper.isSameSource(entityName, dataSource)) {
                    this.addErrorMessage(dataEntity, bizResource.getUnConfirmSameSourceData());
                }
            }


        }
    }

}
