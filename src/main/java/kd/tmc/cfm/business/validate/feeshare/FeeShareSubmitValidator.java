/*
 * Checks a fee amortisation bill on submit against its source loan bill, the other amortisation
 * bills for that loan, and the fee total the cost-share helper computes. For each bill, the order
 * is: entries present, loan bill found and audited, and no other amortisation bill after the last
 * locked period. It then checks currency and fee total, and finally that the entry count matches
 * the expected period schedule. Failures that make later steps meaningless end that bill's checks
 * with continue; the others only record an error and go on.
 */
package kd.tmc.cfm.business.validate.feeshare;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CostShareServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 提交校验器
 **/
public class FeeShareSubmitValidator extends AbstractTmcBizOppValidator {
    /**
     * Only these fields are added to the parent's list, so the entry collection, "org" and the
     * entry dates must be loadable through it for validate to read them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("feeamount");
        selector.add("amount");
        selector.add("billno");
        selector.add("day");
        selector.add("sourcebillid");
        selector.add("org");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("expiredate");
        selector.add("sharefrequency");
        selector.add("e_islock");
        selector.add("e_startdate");
        selector.add("e_enddate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            // A bill with a positive day value skips every submit check here and raises no error.
            if(data.getInt("day") > 0){
                continue;
            }
            BigDecimal feeAmount = data.getBigDecimal("feeamount");
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            if(EmptyUtil.isEmpty(entrys)){
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.FeeShareSubmitValidator_6.loadKDString());
                continue;
            }

            // 校验借款单状态
            DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill",
                    "billstatus,productfactory",
                    new QFilter[]{new QFilter("id", "=", data.get("sourcebillid"))});
            // The loan bill is looked up by the amortisation bill's source id. If nothing is
            // found, the bill stops here, because every later step needs the loan bill's status or
            // product.
            if(EmptyUtil.isEmpty(loanBills)) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.FeeShareSubmitValidator_0.loadKDString(data.getString("billno")));
                continue;
            }
            // Only an audited loan bill may carry a submitted amortisation bill; any other status
            // ends this bill's checks.
            if(!BillStatusEnum.AUDIT.getValue().equals(loanBills.get(0).get("billstatus"))){
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.FeeShareSubmitValidator_1.loadKDString(data.getString("billno")));
                continue;
            }
            // 校验最后锁定期间之后是否存在其他摊销单
            QFilter filter = new QFilter("sourcebillid", "=", data.get("sourcebillid"))
                    .and("id", "!=", data.getPkValue());
            // Picks the locked entry with the latest start date. For example, if the locked
            // entries start on the 1st of January and the 1st of April, the April date becomes the
            // lower bound. With no locked entry, the filter keeps every other amortisation bill of
            // the same loan, so any such bill raises the error.
            DynamicObject lastVoucherEntry = entrys.parallelStream()
                    .filter(e -> e.getBoolean("e_islock"))
                    .max(Comparator.comparing(o -> o.getDate("e_startdate"))).orElse(null);
            if (lastVoucherEntry != null && lastVoucherEntry.getDate("e_startdate") != null) {
                filter.and("periodstartdate", ">", lastVoucherEntry.getDate("e_startdate"));
            }

            // This error does not stop the remaining checks, so the amount and schedule errors can
            // still be added for the same bill.
            boolean isHasCost = TmcDataServiceHelper.exists("cfm_loanfeeshare", new QFilter[]{filter});
            if (isHasCost) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.FeeShareSubmitValidator_2.loadKDString());
            }

            // 校验可摊销金额
            DynamicObject currency = data.getDynamicObject("currency");
            if (currency == null) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.FeeShareSubmitValidator_3.loadKDString());
                continue;
            }
            // The expected fee total comes from the helper, keyed by loan bill, org and currency,
            // under the "cfm" application.
            BigDecimal feeTotalAmt = CostShareServiceHelper.getFeeAmount(data.getLong("sourcebillid"),
                    data.getDynamicObject("org").getLong("id"), currency.getLong("id"), "cfm");
            if (feeTotalAmt.compareTo(BigDecimal.ZERO) == 0) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.FeeShareSubmitValidator_4.loadKDString(data.getString("billno")));
            }
            // compareTo ignores scale, so 100.0 and 100.00 count as equal. The expected total is
            // only rounded, half up to the currency's amtprecision, for the message, not for the
            // comparison.
            if (feeAmount.compareTo(feeTotalAmt) != 0) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.FeeShareSubmitValidator_5.loadKDString(
                        feeTotalAmt.setScale(currency.getInt("amtprecision") , RoundingMode.HALF_UP)));
            }

            // 明细行校验
            long productfactoryId = loanBills.get(0).getLong("productfactory");
            String intHeadtailRule = "";
            DynamicObject product = null;
            // Without a product factory id, the product stays null and the head/tail rule stays
            // empty. Both are still passed to the helpers that build the start date and the period
            // list.
            if (EmptyUtil.isNoEmpty(productfactoryId)) {
                product = TmcDataServiceHelper.loadSingleFromCache("cfm_productfactory", "intheadtailrule",
                        new QFilter[]{new QFilter("id", "=", productfactoryId)});
                intHeadtailRule = EmptyUtil.isNoEmpty(product) ? product.getString("intheadtailrule") : "";
            }
            Date startDate = CostShareServiceHelper.getStartDate(entrys, data.getDate("bizdate"), product);
            List<Pair<Date, Date>> dateList=CostShareServiceHelper.getDateList(intHeadtailRule, startDate, data.getDate("expiredate"),
                    data.getString("sharefrequency"));

            // Only entries starting on or after the computed start date are counted, so earlier
            // rows are ignored. The count must equal the number of date pairs the helper builds
            // from the start date to the loan's expire date at the share frequency.
            long detailCount = entrys.stream().filter(o -> startDate.compareTo(o.getDate("e_startdate")) <= 0).count();
            if (detailCount != dateList.size()) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.FeeShareSubmitValidator_7.loadKDString());
            }
        }
    }
}
