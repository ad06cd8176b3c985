/*
 * Stand-in for the treasury framework's bill change history (kd.tmc.fbp, neither here nor served).
 * A change of a bill leaves a "fbp_billchangehistory" record in the store: {"billid", "billentity",
 * "changetime", "billinfo": the bill as it was}.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class BillChangeHistoryHelper {

    /** The latest change-history record of that bill, or null. */
    public static DynamicObject getLastChangeHistory(Long billId, String entity) {
        List<DynamicObject> histories = InMemoryStore.select("fbp_billchangehistory",
                new QFilter("billid", "=", billId).and("billentity", "=", entity).toArray(), "changetime desc");
        return histories.isEmpty() ? null : histories.get(0).copy();
    }

    /** The bill as the history record holds it, or null for no record. */
    public static DynamicObject deserializeBillInfo(DynamicObject history) {
        return history == null ? null : history.getDynamicObject("billinfo");
    }
}
