/*
 * Stand-in for the treasury framework's operation helper (kd.tmc.fbp, neither here nor served):
 * runs an operation on other bills, given as data objects or as primary keys, through the host.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String key, String entity, Object[] bills, OperateOption option) {
        return OperationServiceHelper.executeOperate(key, entity, bills, option);
    }

    /** As above; with throwOnFailure true a failed operation throws its message. */
    public static OperationResult execOperate(String key, String entity, Object[] bills, OperateOption option, Boolean throwOnFailure) {
        OperationResult result = execOperate(key, entity, bills, option);
        if (Boolean.TRUE.equals(throwOnFailure) && !result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result;
    }
}
