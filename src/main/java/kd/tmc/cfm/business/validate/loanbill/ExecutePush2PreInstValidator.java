/*
 * Checks loan bills before pushing them to interest pre-accrual. A bill must be
 * interest-confirmed, must not use an amortised repayment way, and must have no unaudited batch
 * pre-accrual bill. The operation's options give the accrual period, the period-end day and an
 * optional fixed end date, which together produce this run's pre-accrual end date per bill. That
 * end date must be strictly later than the bill's previous pre-accrual end date. Each failed check
 * except the final entity and loan-type match skips the remaining checks for that bill.
 */
package kd.tmc.cfm.business.validate.loanbill;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.business.helper.LoanBillApplyHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ExecutePush2PreInstValidator extends AbstractTmcBizOppValidator {


    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("drawtype");
        selector.add("confirmstatus");
        selector.add("datasource");
        selector.add("loantype");
        selector.add("id");
        selector.add("sourcebillid");
        selector.add("endpreinstdate");
        selector.add("repaymentway");//还款方式
        selector.add("lastrepaydate");//上一次还款日
        selector.add("notrepayamount");//未还款金额（本金）

        return selector;
    }


    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The option variables are read once and shared by all bills in the call.
        Map<String, String> variables = getOption().getVariables();
        //预提期间
        String preperiod = variables.get("preperiod");

        if (EmptyUtil.isEmpty(preperiod)) {
            // Without a period option, the period defaults to thismonth.
            preperiod = "thismonth";
        }
        //期末日期
        String preEndDayParam = variables.get("preenddayparam");
        if (EmptyUtil.isEmpty(preEndDayParam)) {
            // Without an end-day option, the day defaults to 31. It is passed on to
            // CfmBillCommonHelper.calculateDate as a string.
            preEndDayParam = "31";

        }

        // When present, this yyyy-MM-dd value is used directly as the end date, and the period
        // calculation is bypassed.
        String calIntEndDate = variables.get("calIntEndate_unittest");

        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject data = entity.getDataEntity();
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(data.getString("datasource"));

            // 付息确认状态
            String confirmStatus = data.getString("confirmstatus");
            if (!ConfirmStatusEnum.YETCONFIRM.getValue().equals(confirmStatus)) {
                addErrorMessage(entity, bizResource.getLoanPreInterestConfirmStatus());
                // A bill with an unconfirmed interest status gets only this message; later checks
                // are skipped because it is not eligible anyway.
                continue;
            }
            //还款方式为等额本息、等额本金、等本等息时无需进行预提操作。
            String repaymentWay = data.getString("repaymentway");
            if(RepaymentWayEnum.isHbfx(repaymentWay)){
                addErrorMessage(entity, String.format(ResManager.loadKDString("%s单据还款方式为等额本息或等额本金或等本等息，不能进行预提操作。", "LoanBillAutoRepayValidator_04", "tmc-cfm-business"), data.getString("billno")));
                continue;
            }
            //存在未审核的批量付息/收息预提单
            DynamicObject onWayPreIntBatch = LoanBillApplyHelper.queryOnWayPreIntBatch(data.getLong("id"));
            // A pending pre-accrual batch for this loan blocks the push. The message names both
            // the loan bill and the blocking batch bill number.
            if(EmptyUtil.isNoEmpty(onWayPreIntBatch)){
                String loanBillNo = data.getString("billno");
              addErrorMessage(entity,ResManager.loadKDString("单据%1$s存在未审核的批量付息/收息预提单%2$s，请先处理。", "LoanBillApplySubmitValidator_5", "tmc-cfm-business",loanBillNo,onWayPreIntBatch.getString("billno")));
              continue;
            }


            Date preEndDate = DateUtils.getCurrentDate();
            if(EmptyUtil.isNoEmpty(calIntEndDate)){
                preEndDate = DateUtils.stringToDate(calIntEndDate, "yyyy-MM-dd");
            }else{
                // If calculateDate yields nothing, the end date stays at the current date.
                Date taskEndDate =  CfmBillCommonHelper.calculateDate(preEndDate, preperiod, preEndDayParam);
                if(EmptyUtil.isNoEmpty(taskEndDate)){
                    preEndDate = taskEndDate;
                }
            }

            // The candidate end date is adjusted for this particular loan, so the final value can
            // differ between bills in the same run.
            preEndDate = InterestCalcHelper.getEndIntDate(data,preEndDate);

            //上次预提截止日期应早于本次预提截止日期
            Date endPreinstDate = data.getDate("endpreinstdate");
            // An equal date also fails, so a pre-accrual can never repeat the same end date. A
            // bill with no earlier end date always passes this check.
            if(EmptyUtil.isNoEmpty(endPreinstDate) && endPreinstDate.compareTo(preEndDate)>=0 ){
                addErrorMessage(entity, String.format(bizResource.checkPreIntStartEndDate(),data.getString("billno")));
                continue;
            }


            // 当实体与贷款类型不匹配时
            String entityName = data.getDynamicObjectType().getName();
            String loanType = data.getString("loantype");
            // Same rule as the other loan validators: a bond entity needs the bond loan type, and
            // the bond loan type needs the bond entity.
            if (("cfm_loanbill_bond".equals(entityName) && !LoanTypeEnum.BOND.getValue().equals(loanType))
                    || (!"cfm_loanbill_bond".equals(entityName) && LoanTypeEnum.BOND.getValue().equals(loanType))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("实体名称:%1$s与贷款类型%2$s不匹配。", "LoanBillAutoRepayValidator_02", "tmc-cfm-business"), entityName, LoanTypeEnum.getName(loanType)));
            }
        }
    }
}
