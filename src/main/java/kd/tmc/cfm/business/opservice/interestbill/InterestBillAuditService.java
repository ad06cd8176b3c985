/*
 * Runs the audit step for interest bills. Every bill is first set to wait for confirmation. Bills
 * whose creditor is the settlement center only get a settlement status. Other bills that pass the
 * auto-confirm rules are gathered and get their confirmation info filled in one batch. Before
 * commit, the same test picks those bills again: their source loan bills get an asynchronous
 * interest write-back, and each bill is written off using the "settleinfo" operation variable.
 * Both phases read the "repayAutoConfirm" operation variable, so it must stay unchanged between
 * them.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.InterestServiceHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InterestBillAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(InterestBillAuditService.class);

    /**
     * Adds to the base selector the shared audit fields and the fields that process, beforeCommit
     * and the auto-confirm checks read from each bill.
     */
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.addAll(InterestServiceHelper.getAuditSelector());
        selector.add("creditortype");
        selector.add("settlestatus");
        selector.add("instbillctg");
        selector.add("sourcebillid");
        selector.add("datasource");
        selector.add("creditortype");
        selector.add("creditorg");
        selector.add("org");
        selector.add("loanbillno");
        selector.add("combineinst");
        selector.add("repaymentid");
        selector.add("isrelcash");
        selector.add("eassrcid");
        selector.add("bankcheckflag");
        selector.add("convertintamt");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        List<DynamicObject> autoConfirmBills = new ArrayList<>(dataEntities.length);

        for (DynamicObject intBill : dataEntities) {
            // Every bill starts as waiting for confirmation; only the bills collected below are
            // then passed to fillConfirmInfo.
            intBill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());// 单据状态默认为待确认
            // Settlement-center bills never reach the auto-confirm check; their settlement status
            // depends on the entity, SUBMIT for cfm_interestbill and ACCEPT for any other entity
            // that runs this service.
            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(intBill.getString("creditortype"))) {
                String entityName = intBill.getDataEntityType().getName();
                if ("cfm_interestbill".equals(entityName)){
                    intBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());// 单据状态默认为提交
                }else {
                    intBill.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());// 单据状态默认为已接受
                }
            } else if (isAutoConfirm(intBill)) {
                autoConfirmBills.add(intBill);
            }
        }
        // The confirmation info is filled in one call for the whole batch, and the call is skipped
        // when no bill qualifies.
        if (!autoConfirmBills.isEmpty()) {
            BusinessHelper.fillConfirmInfo(autoConfirmBills);
        }

    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // isAutoConfirmBill repeats the choice made in process, so the bills written back and
        // written off here are the same ones that were auto-confirmed there.
        List<DynamicObject> interestBills = Arrays.stream(dataEntities).filter(this::isAutoConfirmBill).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(interestBills)) {
            // The set drops duplicate ids, so three interest bills from loan 101 cause a single
            // write-back of loan 101.
            Set<Long> loanBillIds = interestBills.stream().map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
            LoanWriteBackHelper.asyncWriteBack(LoanWriteParam.build(new ArrayList<>(loanBillIds), LoanWBTypeEnum.INTEREST));
            // The settle info is read once and the same string is passed to every bill's
            // write-off.
            String settleInfoStr = (String) getOperationVariable().get("settleinfo");
            for (DynamicObject intBill : interestBills) {
                LoanBillHelper.autoWriteOff(intBill, settleInfoStr);
            }
        }

    }

    private boolean isAutoConfirmBill(DynamicObject intBill) {
        return !CreditorTypeEnum.SETTLECENTER.getValue().equals(intBill.getString("creditortype")) && isAutoConfirm(intBill);
    }

    /**
     * Decides by bill category. Pay-interest bills follow BusinessHelper.isAutoConfirm. For
     * principal-and-interest bills, "true" forces auto-confirm, an empty variable falls back to
     * BusinessHelper, and any other value such as "false" refuses. Pre-pay-interest bills always
     * qualify. For example, a principal-and-interest bill with "false" fails the first three tests, so
     * it is auto-confirmed only if isPrePayint also holds for its category.
     */
    private boolean isAutoConfirm(DynamicObject intBill) {
        String repayAutoConfirm = (String) getOperationVariable().get("repayAutoConfirm");
        logger.info("repayAutoConfirm:" + repayAutoConfirm);
        String instBillCtg = intBill.getString("instbillctg");
        boolean autoConfirm = InterestbillctgEnum.isPayinterst(instBillCtg) && BusinessHelper.isAutoConfirm(intBill);
        autoConfirm = autoConfirm || InterestbillctgEnum.isPayprinandinte(instBillCtg) && "true".equals(repayAutoConfirm);
        autoConfirm = autoConfirm ||InterestbillctgEnum.isPayprinandinte(instBillCtg) && EmptyUtil.isEmpty(repayAutoConfirm) && BusinessHelper.isAutoConfirm(intBill);
        autoConfirm = autoConfirm || LoanBillHelper.isPrePayint(instBillCtg);
        return  autoConfirm;
    }


}
