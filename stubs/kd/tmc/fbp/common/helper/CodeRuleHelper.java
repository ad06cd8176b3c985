/*
 * Stand-in for the treasury framework's code-rule service (kd.tmc.fbp, neither here nor served). A
 * bill entity's rule is a "bos_coderule" record {"billentity", "prefix"} in the store; the numbers
 * run per entity and organisation, the last one kept in a "bos_coderule_seq" record. An entity
 * with no rule gets no number ("").
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class CodeRuleHelper {

    public static String generateNumber(String entity, DynamicObject bill, String orgId, String ruleId) {
        DynamicObject[] rules = InMemoryStore.load("bos_coderule", new QFilter("billentity", "=", entity).toArray());
        if (rules.length == 0) {
            return "";
        }
        DynamicObject[] seqs = InMemoryStore.load("bos_coderule_seq",
                new QFilter("billentity", "=", entity).and("org", "=", orgId).toArray());
        DynamicObject seq = seqs.length > 0 ? seqs[0] : new DynamicObject(EntityMetadataCache.getDataEntityType("bos_coderule_seq"));
        seq.set("billentity", entity);
        seq.set("org", orgId);
        seq.set("lastno", seq.getInt("lastno") + 1);
        InMemoryStore.save(seq);
        return rules[0].getString("prefix") + String.format("%05d", seq.getInt("lastno"));
    }
}
