/*
 * Reads repayment bills (cfm_repaymentbill): each repays loan bills in its entry "loans", a row
 * per loan bill ("e_loanbill") with the principal repaid ("e_repayamount").
 */
package kd.tmc.cfm.common.repository;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class RepaymentBillRepository {

    private static final String REPAYMENT_BILL = "cfm_repaymentbill";

    public static DynamicObject loadSingle(Object id, String fields) {
        return TmcDataServiceHelper.loadSingle(id, REPAYMENT_BILL, fields);
    }

    /** The principal the repayment bills repay, by loan bill id as text. */
    public static Map<String, BigDecimal> getRepayBillMapByRepayIds(Set<Long> repayIds) {
        Map<String, BigDecimal> repaid = new HashMap<>();
        for (DynamicObject repayBill : TmcDataServiceHelper.load(repayIds.toArray(), EntityMetadataCache.getDataEntityType(REPAYMENT_BILL))) {
            for (DynamicObject row : repayBill.getDynamicObjectCollection("loans")) {
                repaid.merge(row.getString("e_loanbill"), row.getBigDecimal("e_repayamount"), BigDecimal::add);
            }
        }
        return repaid;
    }
}
