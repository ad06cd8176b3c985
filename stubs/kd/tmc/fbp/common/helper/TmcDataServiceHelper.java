/*
 * Stand-in for the treasury framework's data service (kd.tmc.fbp, neither here nor served), on the
 * host stand-in's in-memory store. Whole records are loaded whatever fields are asked for.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return InMemoryStore.load(type.getName(), new QFilter("id", "in", ids).toArray());
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return InMemoryStore.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return InMemoryStore.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        DynamicObject[] found = InMemoryStore.load(entity, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingleFromCache(entity, filters);
    }

    public static Map<Long, DynamicObject> loadDataAndMapById(String entity, Collection<Long> ids) {
        return Arrays.stream(InMemoryStore.load(entity, new QFilter("id", "in", ids).toArray()))
                .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    public static void save(DynamicObject[] dataEntities) {
        InMemoryStore.save(dataEntities);
    }
}
