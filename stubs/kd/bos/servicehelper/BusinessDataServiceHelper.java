/*
 * Stand-in for the host platform's business data service, on the in-memory store. Whole records
 * are loaded whatever fields are asked for.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.InMemoryStore;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return InMemoryStore.loadSingle(pk, entity);
    }

    public static void save(DynamicObjectType type, DynamicObject[] dataEntities) {
        InMemoryStore.save(dataEntities);
    }
}
