/*
 * Helpers shared by the financing bills: the text copies of the parties kept for saving, the
 * business status of an application a bill was made from, the largest amount a field holds, the
 * names of a data source's bills, and the end date of an accrual period.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CfmBillCommonHelper {

    /** An amount field holds 13 digits before the decimal point. */
    private static final BigDecimal AMOUNT_MAX_VALUE = new BigDecimal("9999999999999");

    /** Keeps the names of the creditor and debtor in their text fields, which are saved with the bill. */
    public static void setNeedSaveFieldValue(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (String party : new String[]{"creditor", "debtor"}) {
                Object partyValue = bill.get(party);
                if (partyValue instanceof DynamicObject && EmptyUtil.isNoEmpty(((DynamicObject) partyValue).getString("name"))) {
                    bill.set("text" + party, ((DynamicObject) partyValue).getString("name"));
                }
            }
        }
    }

    /** Sets the business status of the application the bill refers to in that field, and saves it. */
    public static void updateApplyBizStatus(DynamicObject bill, String applyField, String applyEntity, String status) {
        DynamicObject applyRef = bill.getDynamicObject(applyField);
        if (EmptyUtil.isEmpty(applyRef)) {
            return;
        }
        DynamicObject apply = TmcDataServiceHelper.loadSingle(applyRef.getPkValue(), applyEntity);
        if (apply != null) {
            apply.set("businessstatus", status);
            TmcDataServiceHelper.save(new DynamicObject[]{apply});
        }
    }

    /** Refuses the bill when an amount of its head has more digits before the decimal point than an amount field holds. */
    public static void checkAmountMaxValue(DynamicObject bill) {
        for (DynamicProperty property : bill.getDataEntityType().getProperties()) {
            String name = property.getName();
            BigDecimal amount = name.endsWith("amount") || name.endsWith("amt") ? bill.getBigDecimal(name) : null;
            if (amount != null && amount.abs().setScale(0, RoundingMode.DOWN).compareTo(AMOUNT_MAX_VALUE) > 0) {
                throw new KDBizException(ResManager.loadKDString("字段“%1$s”的金额%2$s超过了最大值%3$s。", "CfmBillCommonHelper_0",
                        "tmc-cfm-common", name, amount.toPlainString(), AMOUNT_MAX_VALUE.toPlainString()));
            }
        }
    }

    /** The name of the data source's loan bill: 发行 for bonds, 提款 otherwise. */
    public static String getLoanNameByDataSource(String dataSource) {
        return BizTypeEnum.isBond(dataSource) ? ResManager.loadKDString("发行", "CfmBillCommonHelper_1", "tmc-cfm-common")
                : ResManager.loadKDString("提款", "CfmBillCommonHelper_2", "tmc-cfm-common");
    }

    public static String getIntNameByDataSource(String dataSource) {
        return ResManager.loadKDString("付息", "CfmBillCommonHelper_3", "tmc-cfm-common");
    }

    /** The name of the data source's repayment: 兑付 for bonds, 还款 otherwise. */
    public static String getRepayNameByDataSource(String dataSource) {
        return BizTypeEnum.isBond(dataSource) ? ResManager.loadKDString("兑付", "CfmBillCommonHelper_4", "tmc-cfm-common")
                : ResManager.loadKDString("还款", "CfmBillCommonHelper_5", "tmc-cfm-common");
    }

    /**
     * The end date of the accrual period (lastmonth, thismonth or nextmonth of the date) on that day
     * of the month, or the month's last day when it is shorter; null for another period.
     */
    public static Date calculateDate(Date date, String period, String endDay) {
        int monthOffset;
        switch (period) {
            case "lastmonth":
                monthOffset = -1;
                break;
            case "thismonth":
                monthOffset = 0;
                break;
            case "nextmonth":
                monthOffset = 1;
                break;
            default:
                return null;
        }
        LocalDate month = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().withDayOfMonth(1).plusMonths(monthOffset);
        LocalDate end = month.withDayOfMonth(Math.min(Integer.parseInt(endDay), month.lengthOfMonth()));
        return Date.from(end.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
