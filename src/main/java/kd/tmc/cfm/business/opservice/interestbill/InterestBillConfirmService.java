/*
 * Runs the manual confirm step for interest bills. In process, every bill is marked as accepted by
 * the settlement center, its confirmation info is filled and the bills are saved. Before commit,
 * the source loan bills get a synchronous interest write-back. Then, for each
 * principal-and-interest bill, it checks whether the linked repayment equals the loan's unpaid
 * amount, and the results go to each bill's automatic write-off as JSON. After processing, the
 * bills' attachments are handled.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmAttachmentHelper;
import kd.tmc.cfm.common.helper.InterestServiceHelper;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class InterestBillConfirmService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(InterestBillConfirmService.class);

    public List<String> getSelector() {

        List<String> selector = super.getSelector();
        selector.addAll(InterestServiceHelper.getAuditSelector());
        selector.add("settlestatus");
        selector.add("creditortype");
        selector.add("instbillctg");
        selector.add("sourcebillid");
        selector.add("datasource");
        selector.add("creditortype");
        selector.add("creditorg");
        selector.add("org");
        selector.add("loanbillno");
        selector.add("calcoverint");
        selector.add("convertintamt");
        selector.add("repaymentid");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        for (DynamicObject interestEntity : dataEntities) {
            logger.info("interestEntity 确认:" + interestEntity.getString("billno"));
            // Every bill gets ACCEPT whatever its creditor type, unlike audit, which sets this
            // only for settlement-center bills.
            interestEntity.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue()); //直接推送的是单据已接受状态
        }

        BusinessHelper.fillConfirmInfo(Arrays.asList(dataEntities));
        // The bills are saved right after the status and confirmation changes are made.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        Set<Long> loanBillIds = Arrays.stream(dataEntities).map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        // Unlike the audit service, this write-back is a direct call rather than asyncWriteBack,
        // and it is made once per distinct loan bill id.
        LoanWriteBackHelper.writeBack(new ArrayList<>(loanBillIds), LoanWBTypeEnum.INTEREST);

        Set<String> loanBillNos = Arrays.stream(dataEntities).map(d -> d.getString("loanbillno")).collect(Collectors.toSet());
        // Only the number, id, draw type and unpaid amount of each loan bill are loaded. The two
        // maps below are both keyed by loan bill number: one holds the unpaid amount, the other
        // the id.
        DynamicObjectCollection loanBills = LoanBillRepository.getLoanBillByNos(loanBillNos, "id, billno, drawtype, notrepayamount");
        Map<String, BigDecimal> loanBillMap = loanBills.stream().collect(Collectors.toMap(d -> d.getString("billno"), d -> d.getBigDecimal("notrepayamount")));
        Map<String, String> loanIdNoMap = loanBills.stream().collect(Collectors.toMap(d -> d.getString("billno"), d -> d.getString("id")));

        // Bills whose repaymentid is 0 or below are left out of the repayment lookup.
        Set<Long> repayBillIds = Arrays.stream(dataEntities).filter(d -> d.getLong("repaymentid") > 0)
                .map(d -> d.getLong("repaymentid")).collect(Collectors.toSet());
        // This map is keyed by loan bill id as a string, which is why the id map is needed to look
        // up the repaid amount in the loop below.
        Map<String, BigDecimal> repayBillMap =RepaymentBillRepository.getRepayBillMapByRepayIds(repayBillIds);

        Map<Object, Boolean> intBillMap = new HashMap<>();
        // Only principal-and-interest bills get an entry, keyed by the interest bill number.
        // compareTo ignores scale, so an unpaid 1000.00 against a repayment of 1000 gives true,
        // while 1000 against 400 gives false.
        for (DynamicObject instBill : dataEntities) {
            if (InterestValidateHelper.isPayprinandinte(instBill)) {
                String loanNo = instBill.getString("loanbillno");
                BigDecimal notRepayAmount = loanBillMap.get(loanNo);
                String loanId  = loanIdNoMap.get(loanNo);
                BigDecimal repayAmount = repayBillMap.get(loanId);
                intBillMap.put(instBill.getString("billno"), notRepayAmount.compareTo(repayAmount) == 0);
            }
        }

        // The whole map goes, as one JSON string, to every bill's write-off; bills of other
        // categories have no key in it.
        String settleInfoStr = SerializationUtils.toJsonString(intBillMap);
        for (DynamicObject interestEntity : dataEntities) {
            LoanBillHelper.autoWriteOff(interestEntity, settleInfoStr);
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // The base afterProcess runs before the attachments are handled.
        super.afterProcess(dataEntities);
        CfmAttachmentHelper.dealAttachment(dataEntities);
    }

}
