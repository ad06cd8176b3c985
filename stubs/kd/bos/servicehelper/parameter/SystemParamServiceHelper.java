/*
 * Stand-in for the host platform's system parameter service. Application parameters are read from
 * the in-memory store's "bos_appparam" records: {"appid": ..., "org": {"id": ...}, "<key>": value}.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {

    /** Each organisation's id as text to its parameters, or to null when it has none. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam appParam, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            DynamicObject[] params = InMemoryStore.load("bos_appparam",
                    new QFilter("appid", "=", appParam.getAppId()).and("org", "=", orgId).toArray());
            result.put(String.valueOf(orgId), params.length == 0 ? null : new HashMap<>(params[0].getValues()));
        }
        return result;
    }
}
