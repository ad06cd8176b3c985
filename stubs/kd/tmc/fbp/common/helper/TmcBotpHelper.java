/*
 * Stand-in for the treasury framework's push helper (kd.tmc.fbp, neither here nor served): makes
 * new target bills from source bills, as the host's bill conversion does. Each target gets a new id
 * and the source's same-named head fields (not its number, status or entries), starts saved-status,
 * and is linked to its source in the host's bill-flow tracker, so it can be found from the source.
 * The targets are returned unsaved.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class TmcBotpHelper {

    public static DynamicObject[] batchPush(Long[] ids, String sourceEntity, String targetEntity) {
        DynamicObject[] sources = InMemoryStore.load(sourceEntity, new QFilter("id", "in", ids).toArray());
        DynamicObject[] targets = new DynamicObject[sources.length];
        for (int i = 0; i < sources.length; i++) {
            DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(targetEntity));
            sources[i].getValues().forEach((name, value) -> {
                if (!(value instanceof DynamicObjectCollection) && !"id".equals(name) && !"billno".equals(name)) {
                    target.set(name, value);
                }
            });
            target.set("id", InMemoryStore.newId());
            target.set("billstatus", BillStatusEnum.SAVE.getValue());
            BFTrackerServiceHelper.link(sourceEntity, sources[i].getPkValue(), targetEntity, target.getPkValue());
            targets[i] = target;
        }
        return targets;
    }
}
