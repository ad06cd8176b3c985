/*
 * Allows unauditing a fee amortisation bill only when it is audited, when no vouchered
 * amortisation bill of the same source loan exists from a date derived from this bill's period
 * start, and when every amortisation bill of that loan is audited. The two queries share one
 * filter on the source bill id.
 */
package kd.tmc.cfm.business.validate.feeshare;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @Description 反审核校验器
 **/
public class FeeShareUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("isvoucher");
        selector.add("billstatus");
        selector.add("periodstartdate");
        selector.add("sourcebillid");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            // A non-audited bill gets its current status name in the message and skips both
            // queries.
            if (!BillStatusEnum.isAudit(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.FeeShareUnAuditValidator_0.loadKDString(
                        BillStatusEnum.getName(bill.getString("billstatus"))));
                continue;
            }
            Date periodDate = bill.getDate("periodstartdate");
            QFilter filter = new QFilter("sourcebillid", "=", bill.getLong("sourcebillid"));
            // The threshold is DateUtils.getLastDay(periodDate, 1), formatted by
            // DateUtils.getDataFormat. Only bills flagged isvoucher "1" with a period start on or
            // after that threshold block the unaudit.
            boolean isVoucher = QueryServiceHelper.exists("cfm_loanfeeshare",
                    new QFilter[]{filter, new QFilter("periodstartdate", ">=", DateUtils.getDataFormat(DateUtils.getLastDay(periodDate, 1), false)).and("isvoucher", "=", "1")});

            if (isVoucher) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.FeeShareUnAuditValidator_1.loadKDString());
            }

            // This bill is audited at this point, so only other bills of the same loan can match
            // the not-audited condition.
            boolean isExist =  QueryServiceHelper.exists("cfm_loanfeeshare",
                    new QFilter[]{filter, new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())});
            if (isExist) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.FeeShareUnAuditValidator_2.loadKDString());
            }
        }
    }

}
