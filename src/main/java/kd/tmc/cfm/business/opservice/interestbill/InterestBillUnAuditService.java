/*
 * Reverses an interest bill's audit. For each bill, confirmation info is cleared in one of two
 * ways, chosen by the "back" operation variable. Settlement-center bills also have their
 * settlement fields reset, and bills already written off trigger a separate unwriteoff operation.
 * Before commit, bills that are out-of-group or of the pre-pay-interest category get an
 * asynchronous interest write-back of their source loan bills.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InterestBillUnAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(InterestBillUnAuditService.class);

    /**
     * Includes the confirmation and settlement fields that process clears, plus writeoffstatus,
     * which autoUnWriteOff reads.
     */
    public List<String> getSelector() {

        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("billno");
        selector.add("billstatus");
        selector.add("repaymentid");
        selector.add("actualinstamt");
        selector.add("endinstdate");
        selector.add("instbillctg");
        selector.add("confirmstatus");
        selector.add("lendernature");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("creditortype");
        selector.add("datasource");
        selector.add("settlestatus");
        selector.add("datasource");
        selector.add("creditortype");
        selector.add("debtortype");
        selector.add("creditorg");
        selector.add("org");
        selector.add("writeoffstatus");
        selector.add("bankcheckflag");
        selector.add("bitbackinfo");
        selector.add("calcoverint");
        selector.add("isrelcash");
        selector.add("eassrcid");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject interestEntity : dataEntities) {
            // An absent or empty "back" variable means a plain unaudit; any value selects the back
            // variant of the clearing.
            if (EmptyUtil.isEmpty((String) getOperationVariable().get("back"))) {
                BusinessHelper.clearConfirmInfoForUnAudit(interestEntity);
            } else {
                BusinessHelper.clearConfirmInfoForBack(interestEntity);
            }
            String creditorType = interestEntity.getString("creditortype");
            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
                String entityName = interestEntity.getDataEntityType().getName();
                // For cfm_interestbill, the settlement status is emptied and bitbackinfo is
                // cleared. Other entities go back to ADDNEW and lose their bank check flag.
                if ("cfm_interestbill".equals(entityName)){
                    interestEntity.set("settlestatus", "");// 单据状态置为空
                    interestEntity.set("bitbackinfo", null);
                }else {
                    interestEntity.set("settlestatus", SettleCenterStatusEnum.ADDNEW.getValue());// 放回到新增状态
                    interestEntity.set("bankcheckflag", null);
                }

            }
            // Runs for every bill after its fields are reset, whatever the creditor type.
            autoUnWriteOff(interestEntity);
        }
    }


    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {

        // The filter differs from audit's auto-confirm test: a bill qualifies if it is
        // out-of-group or if its category is pre-pay interest.
        List<DynamicObject> interestBills = Arrays.stream(dataEntities)
                .filter(d -> BusinessHelper.isOutGroup(d) || LoanBillHelper.isPrePayint(d.getString("instbillctg"))).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(interestBills)) {
            // Duplicate loan ids collapse, so bills sharing a loan cause one write-back.
            Set<Long> loanBillIds = interestBills.stream().map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
            LoanWriteBackHelper.asyncWriteBack(LoanWriteParam.build(new ArrayList<>(loanBillIds), LoanWBTypeEnum.INTEREST));
        }
    }


    /**
     * Acts only when writeoffstatus equals the WRITEOFF value. It then runs the "unwriteoff"
     * operation on the same entity type by primary key, with the option variable "back" set to
     * "back".
     */
    private void autoUnWriteOff(DynamicObject intBill) {
        String writeOffStatus = intBill.getString("writeoffstatus");
        if (WriteOffStatusEnum.WRITEOFF.getValue().equals(writeOffStatus)) {
            String entityName = intBill.getDynamicObjectType().getName();
            OperateOption option = OperateOption.create();
            option.setVariableValue("back", "back");
            TmcOperateServiceHelper.execOperate("unwriteoff", entityName, new Object[]{intBill.getPkValue()}, option);
        }
    }


}
