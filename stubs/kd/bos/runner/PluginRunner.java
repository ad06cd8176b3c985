/*
 * Stand-in for the host platform's part in running this module's plug-ins, and the module's start:
 *   java kd.bos.runner.PluginRunner input.json
 * It reads one JSON file, fills the in-memory store with its "data", loads the bills "ids" of
 * "entity", and runs the "plugins" on them for operation "operation" with option "variables" for
 * "user", as the host does: validators first, each with the bills, the variables and the key (a bill
 * given an error leaves the operation); then the services' process, helper calls ("Class.method", a
 * public static method called with each bill, as DynamicObject or ExtendedDataEntity), the services'
 * beforeCommit, the save of the bills, the work queued for after the commit, and afterProcess. An
 * exception rolls the store back. It prints the errors by bill number, the operation's message, the
 * helper results, the nested operations run and the store after the run, as JSON.
 * In the input a JSON object is a record or reference, an array of objects an entry collection, and
 * yyyy-MM-dd text a date.
 */
package kd.bos.runner;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.InMemoryStore;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class PluginRunner {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);

    public static void main(String[] args) throws Exception {
        JsonNode output = run(MAPPER.readTree(new File(args[0])));
        System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(output));
    }

    public static JsonNode run(JsonNode input) throws ReflectiveOperationException {
        InMemoryStore.clear();
        input.path("data").fields().forEachRemaining(table ->
                table.getValue().forEach(record -> InMemoryStore.save(toRecord(table.getKey(), record))));
        // The user id comes from the input's "user", 0 when it is absent, rather than from a
        // signed-in session as on the host.
        RequestContext.get().setCurrUserId(input.path("user").asLong());
        OperateOption option = OperateOption.create();
        Map<String, Object> variables = new HashMap<>();
        input.path("variables").fields().forEachRemaining(v -> {
            // Each variable is stored as text or null whatever its JSON type, so 5 arrives as "5"
            // and true as "true".
            option.setVariableValue(v.getKey(), v.getValue().isNull() ? null : v.getValue().asText());
            variables.put(v.getKey(), option.getVariables().get(v.getKey()));
        });
        List<DynamicObject> bills = new ArrayList<>();
        input.path("ids").forEach(id -> bills.add(InMemoryStore.loadSingle(id.asLong(), input.path("entity").asText())));

        Map<String, Object> output = new LinkedHashMap<>();
        Map<String, List<String>> errors = new LinkedHashMap<>();
        Map<String, Map<String, Object>> results = new LinkedHashMap<>();
        OperationResult result = new OperationResult();
        Map<String, List<DynamicObject>> before = InMemoryStore.snapshot();
        TX.begin();
        try {
            List<AbstractTmcBizOppService> services = new ArrayList<>();
            List<String> calls = new ArrayList<>();
            for (JsonNode plugin : input.path("plugins")) {
                Object instance = instantiate(plugin.asText());
                if (instance instanceof AbstractTmcBizOppValidator) {
                    validate((AbstractTmcBizOppValidator) instance, bills, option, input.path("operation").asText(), errors);
                } else if (instance instanceof AbstractTmcBizOppService) {
                    ((AbstractTmcBizOppService) instance).setOperationVariable(variables);
                    ((AbstractTmcBizOppService) instance).setOperationResult(result);
                    services.add((AbstractTmcBizOppService) instance);
                } else {
                    calls.add(plugin.asText());
                }
            }
            result.setSuccess(errors.isEmpty());
            DynamicObject[] passed = bills.toArray(new DynamicObject[0]);
            // When every bill failed validation, none of the steps below runs, nothing is saved
            // and TX is not committed.
            if (passed.length > 0) {
                for (AbstractTmcBizOppService service : services) {
                    service.process(passed);
                }
                for (String call : calls) {
                    results.put(call, call(call, passed));
                }
                for (AbstractTmcBizOppService service : services) {
                    service.beforeCommit(passed);
                }
                InMemoryStore.save(passed);
                TX.commit();
                for (AbstractTmcBizOppService service : services) {
                    service.afterProcess(passed);
                }
            }
        } catch (RuntimeException e) {
            TX.rollback();
            // The snapshot taken before TX.begin replaces the whole store, undoing every save made
            // during the run, including those of nested save operations.
            InMemoryStore.restore(before);
            result.setSuccess(false);
            output.put("exception", String.valueOf(e.getMessage()));
        }
        output.put("success", result.isSuccess());
        output.put("errors", errors);
        output.put("message", result.getMessage());
        output.put("results", results);
        output.put("operations", InMemoryStore.operations());
        Map<String, Object> store = new LinkedHashMap<>();
        InMemoryStore.tables().forEach((entity, rows) -> store.put(entity, toJson(rows)));
        output.put("store", store);
        return MAPPER.valueToTree(toJson(output));
    }

    private static Object instantiate(String plugin) throws ReflectiveOperationException {
        try {
            return Class.forName(plugin).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            // A name that is not a class still needs a class before its last dot, or
            // ClassNotFoundException ends the run; it is then kept as a helper call.
            Class.forName(plugin.substring(0, plugin.lastIndexOf('.')));
            return null;
        }
    }

    private static void validate(AbstractTmcBizOppValidator validator, List<DynamicObject> bills, OperateOption option,
                                 String operateKey, Map<String, List<String>> errors) {
        ExtendedDataEntity[] dataEntities = bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        validator.setDataEntities(dataEntities);
        validator.setOption(option);
        validator.setOperateKey(operateKey);
        validator.validate(dataEntities);
        validator.getErrors().forEach((dataEntity, messages) -> {
            errors.computeIfAbsent(dataEntity.getDataEntity().getString("billno"), k -> new ArrayList<>()).addAll(messages);
            bills.remove(dataEntity.getDataEntity());
        });
    }

    /** Calls the public static method with each bill; the returns by bill number. */
    private static Map<String, Object> call(String call, DynamicObject[] bills) throws ReflectiveOperationException {
        int dot = call.lastIndexOf('.');
        String methodName = call.substring(dot + 1);
        Method method = Arrays.stream(Class.forName(call.substring(0, dot)).getMethods())
                .filter(m -> m.getName().equals(methodName) && m.getParameterCount() == 1).findFirst()
                .orElseThrow(() -> new NoSuchMethodException(call));
        Map<String, Object> returns = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            Object argument = method.getParameterTypes()[0] == ExtendedDataEntity.class ? new ExtendedDataEntity(bill) : bill;
            try {
                returns.put(bill.getString("billno"), method.invoke(null, argument));
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            }
        }
        return returns;
    }

    /** A record of the type from a JSON object: objects are references, arrays of objects entries. */
    public static DynamicObject toRecord(String typeName, JsonNode node) {
        DynamicObject record = new DynamicObject(DynamicObjectType.of(typeName));
        node.fields().forEachRemaining(field -> record.set(field.getKey(), toValue(field.getKey(), field.getValue())));
        return record;
    }

    private static Object toValue(String name, JsonNode value) {
        if (value.isObject()) {
            return toRecord(name, value);
        }
        if (value.isArray()) {
            if (value.size() > 0 && !value.get(0).isObject()) {
                List<Object> list = new ArrayList<>();
                value.forEach(item -> list.add(toValue(name, item)));
                return list;
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.of(name));
            value.forEach(row -> rows.add(toRecord(name, row)));
            return rows;
        }
        if (value.isIntegralNumber()) {
            return value.asLong();
        }
        if (value.isNumber()) {
            return value.decimalValue();
        }
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        if (value.isNull()) {
            return null;
        }
        String text = value.asText();
        // Only text of four, two and two digits, optionally followed by a time, becomes a Date;
        // any other text stays a string.
        return text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?") ? DynamicObject.toDate(text) : text;
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            return toJson(((DynamicObject) value).getValues());
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), toJson(v)));
            return map;
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(PluginRunner::toJson).collect(Collectors.toList());
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        return value;
    }
}
