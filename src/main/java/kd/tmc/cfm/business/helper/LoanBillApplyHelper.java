/*
 * Batch interest bills (cfm_intbill_batch_loan) still on their way: not audited yet, holding a
 * loan bill in a row of their entry. A batch is either a pre-accrual ("ispreint") or a payment.
 */
package kd.tmc.cfm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class LoanBillApplyHelper {

    /** The unaudited pre-accrual batch bill that holds the loan, or null. */
    public static DynamicObject queryOnWayPreIntBatch(long loanId) {
        return queryOnWayBatch(loanId, true, null);
    }

    /** The unaudited batch bill of that kind, other than the excluded one, that holds the loan, or null. */
    public static DynamicObject queryOnWayBatch(long loanId, boolean preInt, Object excludedBillId) {
        QFilter filter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())
                .and("entry.loanbillid", "=", loanId)
                .and("ispreint", "=", preInt);
        if (excludedBillId != null) {
            filter.and("id", "!=", excludedBillId);
        }
        return TmcDataServiceHelper.loadSingleFromCache("cfm_intbill_batch_loan", filter.toArray());
    }
}
