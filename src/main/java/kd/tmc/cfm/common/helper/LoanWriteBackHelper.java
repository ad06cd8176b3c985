/*
 * Writes back to loan bills what their interest bills settled: the loan bill's interest record
 * (interest_entry) is rebuilt from its confirmed interest bills that are not pre-accruals, one row
 * each in date order, and its last accrual end (endpreinstdate) is the latest end of its confirmed
 * pre-accrual bills, empty when it has none.
 * asyncWriteBack does it once the running operation has committed, so it sees that operation's
 * bills as saved.
 */
package kd.tmc.cfm.common.helper;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class LoanWriteBackHelper {

    /** Rebuilds the loan bills' interest record and last accrual end, the interest write-back (LoanWBTypeEnum.INTEREST). */
    public static void writeBack(List<Long> loanIds, LoanWBTypeEnum type) {
        DynamicObject[] loanBills = TmcDataServiceHelper.load(loanIds.toArray(),
                EntityMetadataCache.getDataEntityType(CfmEntityEnum.LOANBILL.getValue()));
        for (DynamicObject loanBill : loanBills) {
            DynamicObjectCollection intBills = QueryServiceHelper.query("cfm_interestbill",
                    "id, billno, instbillctg, startinstdate, endinstdate, bizdate, actualinstamt",
                    new QFilter("sourcebillid", "=", loanBill.getPkValue())
                            .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue()).toArray());
            intBills.sort(Comparator.comparing(LoanWriteBackHelper::intEndDate, Comparator.nullsFirst(Comparator.naturalOrder())));
            DynamicObjectCollection rows = loanBill.getDynamicObjectCollection("interest_entry");
            rows.clear();
            loanBill.set("endpreinstdate", null);
            for (DynamicObject intBill : intBills) {
                if (LoanBillHelper.isPrePayint(intBill.getString("instbillctg"))) {
                    loanBill.set("endpreinstdate", intEndDate(intBill));
                    continue;
                }
                DynamicObject row = rows.addNew();
                row.set("seq", rows.size());
                row.set("e_intbillid", intBill.getLong("id"));
                row.set("e_intbillno", intBill.getString("billno"));
                row.set("e_startdate", intBill.getDate("startinstdate"));
                row.set("e_enddate", intEndDate(intBill));
                row.set("e_instamt", intBill.getBigDecimal("actualinstamt"));
            }
        }
        TmcDataServiceHelper.save(loanBills);
    }

    public static void asyncWriteBack(LoanWriteParam param) {
        TX.afterCommit(() -> writeBack(param.getLoanIds(), param.getType()));
    }

    /** Where the interest bill's interest ends: its actual end date, else its business date. */
    private static Date intEndDate(DynamicObject intBill) {
        Date endDate = intBill.getDate("endinstdate");
        return endDate != null ? endDate : intBill.getDate("bizdate");
    }
}
