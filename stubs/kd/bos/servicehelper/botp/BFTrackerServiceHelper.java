/*
 * Stand-in for the host platform's bill-flow tracker: the links that a push records from a source
 * bill to the bills made from it, kept in the in-memory store as "botp_billtracker" records
 * {"srcentity", "srcbillid", "tarentity", "tarbillid"}.
 */
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

    public static void link(String srcEntity, Object srcBillId, String tarEntity, Object tarBillId) {
        DynamicObject link = new DynamicObject(EntityMetadataCache.getDataEntityType("botp_billtracker"));
        link.set("srcentity", srcEntity);
        link.set("srcbillid", srcBillId);
        link.set("tarentity", tarEntity);
        link.set("tarbillid", tarBillId);
        InMemoryStore.save(link);
    }

    /** The tracker records of the bills that the bill was made from. */
    public static List<DynamicObject> findSourceBills(String tarEntity, Object tarBillId) {
        QFilter filter = new QFilter("tarentity", "=", tarEntity).and("tarbillid", "=", tarBillId);
        return InMemoryStore.select("botp_billtracker", filter.toArray(), null);
    }

    /** Target entity to the ids of the stored bills made from the source bill. */
    public static Map<String, Set<Long>> findTargetBills(String srcEntity, Long srcBillId) {
        Map<String, Set<Long>> targets = new LinkedHashMap<>();
        QFilter filter = new QFilter("srcentity", "=", srcEntity).and("srcbillid", "=", srcBillId);
        for (DynamicObject link : InMemoryStore.select("botp_billtracker", filter.toArray(), null)) {
            String tarEntity = link.getString("tarentity");
            if (QueryServiceHelper.exists(tarEntity, new QFilter("id", "=", link.get("tarbillid")).toArray())) {
                targets.computeIfAbsent(tarEntity, k -> new HashSet<>()).add(link.getLong("tarbillid"));
            }
        }
        return targets;
    }
}
