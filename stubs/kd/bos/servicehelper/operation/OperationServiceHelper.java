/*
 * Stand-in for the host platform's operation service, for operations that plug-ins start on other
 * bills. A save stores the bills in the in-memory store; every other operation is only recorded
 * (key, entity, ids, variables), as the plug-ins that would run it are not part of this module.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.InMemoryStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String key, String entity, Object[] bills, OperateOption option) {
        if ("save".equals(key)) {
            InMemoryStore.save(Arrays.stream(bills).map(DynamicObject.class::cast).toArray(DynamicObject[]::new));
        }
        Map<String, Object> operation = new LinkedHashMap<>();
        operation.put("key", key);
        operation.put("entity", entity);
        operation.put("ids", Arrays.stream(bills).map(b -> b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b)
                .collect(Collectors.toList()));
        operation.put("variables", new LinkedHashMap<>(option.getVariables()));
        InMemoryStore.recordOperation(operation);
        return new OperationResult();
    }
}
