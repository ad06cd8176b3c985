/*
 * Validates a batch interest bill on save: after the base batch checks, it rejects a bill with no
 * entry rows and checks each row's pay-interest date against its loan bill. The first entry row
 * decides, through isPayIntByPlan, whether the whole bill is treated as paying interest by
 * repayment plan. validateDate maps each loan id to its row's date and 1-based row number, loads
 * the loan bills in one query, and enforces lastrepaydate <= payintdate. When paying by plan, it
 * also enforces payintdate <= the earliest unexecuted plan date. Only the first failing loan of a
 * bill is reported.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanIntBillBatchSaveValidator extends AbstractBillBatchSaveValidator {

    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("entry.loanbillid");
        selector.add("operateType");
        selector.add("interesttype");
        selector.add("comment");
        selector.add("isauto");
        return selector;
    }

    @Override
    public boolean isPreInt() {
        // Answers false for every bill, so the shared base logic always treats this validator as
        // the ordinary, non-pre-accrual batch case.
        return false;
    }

    @Override
    public String getExistOnWayDataTip(String loanNum) {
        return ResManager.loadKDString("%s存在正在处理的批量收息/付息操作，请先完成后再操作。", "LoanIntBillBatchSaveValidator_0", "tmc-cfm-business", loanNum);
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        super.validate(dataEntity);
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject intBatchBill = entity.getDataEntity();
            // 获取结息记录分录
            DynamicObjectCollection batchEntryIntBills = intBatchBill.getDynamicObjectCollection("entry");
            // With no rows there is no first row to decide the plan mode and no loan to check, so
            // the date validation is skipped for this bill.
            if (batchEntryIntBills.size() == 0) {
                addErrorMessage(entity, ResManager.loadKDString("结息记录分录不能为空。", "LoanIntBillBatchSaveValidator_1", "tmc-cfm-business"));
                continue;
            }
            // 是否按还款计划付息 取第一行即可
            validateDate(entity, batchEntryIntBills);
        }
    }

    /**
     * 是否按照还款计划付息
     * @param intBatchBill 付息单
     * @param intBill 付息明细
     * @return 是否按还款计划付息
     */
    private boolean isPayIntByPlan(DynamicObject intBatchBill, DynamicObject intBill) {
        // 自动生成的付息单按还款计划付息，否则取付息明细对应放款单上的按还款计划付息属性
        if (intBatchBill.getBoolean("isauto")) {
            return true;
        }
        // Only the loan bill of the row passed in is consulted; the other rows' loans do not
        // affect the mode.
        long loanBillId = intBill.getLong("loanbillid");
        // 获取放款单 第一行的按还款计划付息 决定了整单逻辑
        DynamicObject[] loanBills = LoanBillRepository.getLoanBillsByPayInt(new Object[]{loanBillId});
        // If that loan bill is not found, the bill is treated as not paying by plan, so only the
        // last-repayment-date check applies.
        if (loanBills.length == 0) {
            return false;
        }
        return CfmContractBillHelper.isPayIntByPlan(loanBills[0]);
    }

    /**
     * 一条放款最后一次的还款日 <= 收息日期 <= 未执行计划的最近还款日
     * @param entity
     * @param batchEntryIntBills
     */
    private void validateDate(ExtendedDataEntity entity, DynamicObjectCollection batchEntryIntBills) {
        // 第一行结息记录明细来决定整单是否按还款计划
        boolean isPayIntByPlan = this.isPayIntByPlan(entity.getDataEntity(), batchEntryIntBills.get(0));
        // 获取放款单id 设置索引 [放款单得和结息记录分录中的行有对应关系，所以这里顺序别改变]
        List<Object> loanBillIds = new ArrayList<>(batchEntryIntBills.size());
        // Keyed by loan id. If two rows reference the same loan, the later row overwrites the date
        // and row number, so only that row is checked and reported.
        Map<Long, Date> loanIdDateMap = new HashMap<>(batchEntryIntBills.size());
        Map<Long, Integer> loanIdIndexMap = new HashMap<>(batchEntryIntBills.size());
        for (int i = 0; i < batchEntryIntBills.size(); i++) {
            DynamicObject intBill = batchEntryIntBills.get(i);
            long loanBillId = intBill.getLong("loanbillid");
            loanBillIds.add(loanBillId);
            // 放款单id和付息日期映射
            loanIdDateMap.put(loanBillId, intBill.getDate("payintdate"));
            // 放款单id与序号的映射
            loanIdIndexMap.put(loanBillId, i + 1);
        }
        // 查询放款单
        String queryFields = "id, billno, datasource, lastrepaydate, repayplan_entry, exrepaymentdate, enotrepayamount, repaystate";
        DynamicObject[] loanBills = LoanBillRepository.getLoanBillById(loanBillIds, queryFields);
        // Iteration follows the order the query returns the loans, not the row order, so with
        // several bad rows the reported one depends on that order.
        for (DynamicObject loanBill : loanBills) {
            long id = loanBill.getLong("id");
            String billNo = loanBill.getString("billno");
            Date lastRepayDate = loanBill.getDate("lastrepaydate");
            // The row date and the loan dates go through the same DateUtils.getDataFormat call, so
            // the comparisons below use matching forms.
            Date payIntDate = DateUtils.getDataFormat(loanIdDateMap.get(id), true);
            String dataSource = loanBill.getString("datasource");
            // 获取单据描述名称
            String loanName = CfmBillCommonHelper.getLoanNameByDataSource(dataSource);
            String intName = CfmBillCommonHelper.getIntNameByDataSource(dataSource);
            String repayName = CfmBillCommonHelper.getRepayNameByDataSource(dataSource);
            // A loan with no last repayment date skips this lower-bound check. A pay-interest date
            // one day before lastrepaydate fails it, while an equal date passes.
            if (EmptyUtil.isNoEmpty(lastRepayDate) && payIntDate.compareTo(DateUtils.getDataFormat(lastRepayDate, true)) < 0) {
                // The sixth argument fills %6$s only in the by-plan template. The other template
                // has five placeholders, and String.format ignores the extra null.
                String msg = String.format(this.getMsgByPayIntDate(isPayIntByPlan), loanIdIndexMap.get(id), loanName, billNo, intName, DateUtils.formatString(lastRepayDate, "yyyy-MM-dd"), isPayIntByPlan ? intName : null);
                this.addErrorMessage(entity, msg);
                // Stops at the first error, so each bill gets at most one date message.
                break;
            }
            // 如果是按还款计划付息 再进行校验
            if (isPayIntByPlan) {
                DynamicObjectCollection repayPlans = loanBill.getDynamicObjectCollection("repayplan_entry");
                if (repayPlans.size() <= 0) {
                    continue;
                }
                // Keeps only plan rows that still have an unpaid amount above zero and have
                // repaystate 0, which marks an unexecuted plan.
                List<DynamicObject> intPlans = repayPlans.stream()
                        .filter(o -> o.getBigDecimal("enotrepayamount").compareTo(BigDecimal.ZERO) > 0)
                        .filter(o -> o.getInt("repaystate") == 0)// 计划状态为未执行
                        .collect(Collectors.toList());
                if (intPlans.size() == 0) {
                    continue;
                }
                // 找到最近一条的还款计划
                DynamicObject intPlanEntry = intPlans.stream().min(Comparator.comparing(c -> c.getDate("exrepaymentdate"))).orElse(null);
                Date exRepaymentDate = intPlanEntry.getDate("exrepaymentdate");
                // A pay-interest date equal to that plan date passes, while a date one day later
                // fails. Paying interest by plan therefore cannot run past an unexecuted plan.
                if (payIntDate.compareTo(DateUtils.getDataFormat(exRepaymentDate, true)) > 0) {
                    this.addErrorMessage(entity, String.format(getMsgByExRepaymentDate(), loanIdIndexMap.get(id), loanName, billNo, repayName, intName));
                    break;
                }
            }
        }
    }

    /**
     * 读取错误信息 1、按还款计划付息 2、非按还款计划付息
     * @param isPayIntByPlan
     * @return 错误信息模板
     */
    private String getMsgByPayIntDate(boolean isPayIntByPlan) {
        if (isPayIntByPlan) {
            return ResManager.loadKDString("第%1$s行，%2$s单“%3$s”的%4$s日期应晚于或等于最近还款日“%5$s”，请维护%6$s计划。", "LoanIntBillBatchSaveValidator_4", "tmc-cfm-business");
        }
        return ResManager.loadKDString("第%1$s行，%2$s单“%3$s”的%4$s日期应晚于或等于最近还款日“%5$s”。", "LoanIntBillBatchSaveValidator_2", "tmc-cfm-business");
    }

    private String getMsgByExRepaymentDate() {
        return ResManager.loadKDString("第%1$s行，%2$s单“%3$s”有未执行的%4$s计划，不能操作“%5$s”。", "LoanIntBillBatchSaveValidator_3", "tmc-cfm-business");
    }

}
