/*
 * Calculates interest for each interest bill from its source loan bill. The loan bills are loaded
 * in one batch keyed by id. For each bill, the end date is adjusted by a helper.
 * Principal-and-interest bills are calculated against the amount repaid on that loan in the linked
 * repayment bill; other bills use a request running from the bill's start date, with the overdue
 * flag. When the result has details, the bill gets the predicted amount and detail entries. The
 * actual and converted amounts are filled only when the actual amount is empty, and the annual
 * rates are set only where the entity has those fields.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 利息计算
 */
public class InterestCalService extends AbstractTmcBizOppService {

    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");// 来源单号
        selector.add("predictinstamt");// 预提利息
        selector.add("actualinstamt");// 实计利息
        selector.add("endinstdate");// 实计利息截止日期
        selector.add("entrys");// 利息计算明细分录
        selector.add("billstatus");// 单据状态
        selector.add("entrys.seq");// 序号
        selector.add("inststartdate");// 利息开始日期
        selector.add("instenddate");// 利息结束日期
        selector.add("instdays");// 计息天数
        selector.add("instprincipalamt");// 计息本金
        selector.add("rate");// 利率
        selector.add("ratetrandays");// 利率换算天数
        selector.add("benchmarkrate");// 基准利率
        selector.add("benchmarkint");// 基准利息
        selector.add("instamt");// 利息金额
        selector.add("floatrate");// 浮动利率
        selector.add("floatint");// 浮息
        selector.add("totalint");// 累计利息
        selector.add("lasttotalint");// 上期累计利息
        selector.add("curtotalint");// 本期累计利息
        selector.add("confirmratedate");// 确定利率日期
        selector.add("lookdays");
        selector.add("instctg");
        selector.add("datasource");
        selector.add("calcoverint");// 是否计算逾期利息
        selector.add("isinit");// 是否业务引入
        selector.add("convertrate");// 币种汇率
        selector.add("convertintamt");// 本位币利息金额
        return selector;
    }


    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Set<Long> loanBillIds = Arrays.stream(dataEntities).map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        // One load covers all distinct source loan ids, so bills sharing a loan use the same
        // loaded object.
        Map<Long, DynamicObject> loanBillMap = TmcDataServiceHelper.loadDataAndMapById("cfm_loanbill", loanBillIds);

        for (DynamicObject interestEntity : dataEntities) {
            Long sourcebillid = interestEntity.getLong("sourcebillid");
            // The start comes from startinstdate, and the end from bizdate after getEndIntDate
            // adjusts it against the loan bill.
            Date beginDate = interestEntity.getDate("startinstdate");
            Date endDate = interestEntity.getDate("bizdate");
            DynamicObject loanBill = loanBillMap.get(sourcebillid);
            endDate = InterestCalcHelper.getEndIntDate(loanBill, endDate);

            IntBillExtInfo intBill;
            if(InterestbillctgEnum.isPayprinandinte(interestEntity.getString("instbillctg"))) {
                long repaymentId = interestEntity.getLong("repaymentid");
                // Each principal-and-interest bill loads its own repayment bill, with only the
                // loan entries and repayment amounts.
                DynamicObject repaymentBill = RepaymentBillRepository.loadSingle(repaymentId, "id, loans, e_loanbill, e_repayamount");
                DynamicObjectCollection repayLoanEntrys = repaymentBill.getDynamicObjectCollection("loans");
                // Sums e_repayamount over the entries for this loan only. For example, entries of
                // 300 and 200 for loan 101 plus 50 for loan 102 give 500 for a bill sourced from
                // 101. With no matching entry, the sum is ZERO.
                BigDecimal repayAmt = repayLoanEntrys.stream().filter(o->o.getDynamicObject("e_loanbill").getLong("id") == sourcebillid.longValue())
                        .map(o->o.getBigDecimal("e_repayamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                intBill = InterestCalcHelper.callInt(loanBill, endDate, repayAmt);
            }else {
                // Other categories calculate from the bill's own start date to the adjusted end
                // date, and calcoverint decides whether overdue interest is included.
                InterestCalcRequest request = InterestCalcRequest.build(loanBill, beginDate, endDate, false)
                        .setCalcOverInt(interestEntity.getBoolean("calcoverint"));
                intBill = InterestCalcHelper.callInt(request);
            }

            // When the result is null or has no details, the bill's amounts and entries are left
            // untouched.
            if (EmptyUtil.isNoEmpty(intBill) && EmptyUtil.isNoEmpty(intBill.getDetails())) {
                interestEntity.set("predictinstamt", intBill.getAmount());
                // The predicted amount is always overwritten, but an actual amount that EmptyUtil
                // does not treat as empty is kept.
                if (EmptyUtil.isEmpty(interestEntity.getBigDecimal("actualinstamt"))) { // 若实计利息为空, 则填充
                    interestEntity.set("actualinstamt", intBill.getAmount());
                    BigDecimal convertRate = interestEntity.getBigDecimal("convertrate");
                    // A rate of zero or less is replaced by 1. For example, 120.50 with rate 0
                    // gives 120.50, and with rate 7.1 gives 855.550.
                    convertRate = convertRate.compareTo(BigDecimal.ZERO) > 0 ? convertRate : BigDecimal.ONE;
                    interestEntity.set("convertintamt", intBill.getAmount().multiply(convertRate));
                }

                DynamicObjectCollection entrys = interestEntity.getDynamicObjectCollection("entrys");
                // The result's detail rows are passed to addDetail together with the bill's entry
                // collection and the loan bill.
                InterestCalcHelper.addDetail(entrys, intBill.getExtDetails(), loanBill);

                // These fields exist only on some entity types. The yearly rate uses the actual
                // amount and the predicted yearly rate uses the predicted amount, so they differ
                // when a kept actual amount differs from the new prediction.
                if (interestEntity.containsProperty("intyearrate")) {
                    interestEntity.set("intyearrate", intBill.calcIntYearRate(interestEntity.getBigDecimal("actualinstamt")));
                }
                if (interestEntity.containsProperty("preintyearrate")) {
                    interestEntity.set("preintyearrate", intBill.calcIntYearRate(interestEntity.getBigDecimal("predictinstamt")));
                }

            }
        }
    }

}
