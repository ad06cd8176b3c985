/*
 * Stand-in for the host platform's database: entity name to records, in memory. load hands out
 * copies and save stores copies, giving a new id to a record that has none, so a change counts only
 * once it is saved. It also keeps the nested operations that were run, for the runner's output.
 * Holds the whole state of a run; clear starts afresh. As in the host, some entities keep their
 * records in another entity's table: a query or load of that entity finds them too, each record
 * keeping its own entity name, and a save stores it under its own entity.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class InMemoryStore {

    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    /** Entity to the entity whose table holds its records. */
    private static final Map<String, String> SHARED_TABLES = Map.of("fl_contract_apply", "cfm_contract_apply",
            "fl_leasecontractbill_init", "fl_leasecontractbill");
    private static final List<Map<String, Object>> OPERATIONS = new ArrayList<>();
    private static long lastId = 100000L;

    private InMemoryStore() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        OPERATIONS.clear();
        lastId = 100000L;
        DynamicObjectType.clearTypes();
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    /** The stored records of the entity's table that pass the filters, in the order given, as they are. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = TABLES.entrySet().stream()
                .filter(table -> table.getKey().equals(entity) || entity.equals(SHARED_TABLES.get(table.getKey())))
                .flatMap(table -> table.getValue().stream())
                .filter(row -> QFilter.testAll(row, filters)).collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(row -> row.get(order[0]),
                    Comparator.nullsFirst(QFilter::order));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        return rows;
    }

    /** Copies of the stored records of the entity that pass the filters. */
    public static DynamicObject[] load(String entity, QFilter[] filters) {
        return select(entity, filters, null).stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    /** A copy of the record of the entity with that id, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] found = load(entity, new QFilter("id", "=", pk).toArray());
        return found.length == 0 ? null : found[0];
    }

    /** Stores copies of the records, each under its own entity, replacing a stored record of its id. */
    public static synchronized void save(DynamicObject... records) {
        for (DynamicObject record : records) {
            if (record.getPkValue() == null || Long.valueOf(0L).equals(record.getPkValue())) {
                record.set("id", newId());
            }
            List<DynamicObject> table = TABLES.computeIfAbsent(record.getDataEntityType().getName(), k -> new ArrayList<>());
            table.removeIf(row -> QFilter.order(row.getPkValue(), record.getPkValue()) == 0);
            table.add(record.copy());
        }
    }

    public static synchronized Map<String, List<DynamicObject>> tables() {
        return TABLES;
    }

    /** A copy of every stored record, for restore when an operation fails. */
    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        TABLES.forEach((entity, rows) -> copy.put(entity, rows.stream().map(DynamicObject::copy).collect(Collectors.toList())));
        return copy;
    }

    public static synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    public static synchronized void recordOperation(Map<String, Object> operation) {
        OPERATIONS.add(operation);
    }

    public static synchronized List<Map<String, Object>> operations() {
        return OPERATIONS;
    }
}
