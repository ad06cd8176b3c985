/*
 * Stand-in for the host platform's query service, on the in-memory store. A query gives flat rows
 * of the selected fields, a reference as its id.
 */
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject record : limit(InMemoryStore.select(entity, filters, orderBy), top)) {
            DynamicObject row = result.addNew();
            for (String field : fields.split(",")) {
                Object value = record.get(field.trim());
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return result;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !InMemoryStore.select(entity, filters, null).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return limit(InMemoryStore.select(entity, filters, orderBy), top).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static List<DynamicObject> limit(List<DynamicObject> rows, int top) {
        return top < 0 || top >= rows.size() ? rows : rows.subList(0, top);
    }
}
