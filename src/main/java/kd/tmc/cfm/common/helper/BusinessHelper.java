/*
 * Business confirmation of financing bills and the bills made from them. A bill whose lender is
 * outside the group has no counterpart in the system to confirm it, so it is confirmed on audit;
 * other bills wait for the counterpart. A bill can be confirmed only where it did not come from:
 * its data source is the application it was made in. checkTargetBills tells which downstream
 * bills a bill already has, from the links its pushes recorded.
 */
package kd.tmc.cfm.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LenderNatureEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BusinessHelper {

    /** Marks the bills confirmed, by the current user, now. */
    public static void fillConfirmInfo(List<DynamicObject> bills) {
        bills.forEach(BusinessHelper::fillConfirmInfo);
    }

    public static void fillConfirmInfo(DynamicObject bill) {
        bill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
        bill.set("confirmer", RequestContext.get().getCurrUserId());
        bill.set("confirmtime", DateUtils.getCurrentTime());
    }

    public static boolean isOutGroup(DynamicObject bill) {
        return LenderNatureEnum.OUTGROUP.getValue().equals(bill.getString("lendernature"));
    }

    /** Whether the bill needs no counterpart confirmation: its lender is outside the group. */
    public static boolean isAutoConfirm(DynamicObject bill) {
        return isOutGroup(bill);
    }

    /** On unaudit the bill is no longer confirmed, and a reason it was returned with is dropped. */
    public static void clearConfirmInfoForUnAudit(DynamicObject bill) {
        clearConfirmInfoForBack(bill);
        clearReturnreason(bill);
    }

    /** When the counterpart returns the bill it is no longer confirmed; its return reason stays. */
    public static void clearConfirmInfoForBack(DynamicObject bill) {
        bill.set("confirmstatus", "");
        bill.set("confirmer", null);
        bill.set("confirmtime", null);
    }

    public static void clearReturnreason(DynamicObject bill) {
        bill.set("returnreason", "");
    }

    /** Whether the bill's data source is the application of its own entity (cfm for cfm_...). */
    public static boolean isSameSource(String entityName, String dataSource) {
        return EmptyUtil.isNoEmpty(dataSource) && entityName.startsWith(dataSource + "_");
    }

    public static String checkTargetBills(String entityName, Long billId) {
        return checkTargetBills(entityName, billId, null);
    }

    /** A message naming the bill's downstream bills, less the excluded entities; "" for none. */
    public static String checkTargetBills(String entityName, Long billId, Set<String> excludedTargetEntities) {
        return targetBillsMessage(entityName, billId, excludedTargetEntities, null);
    }

    /**
     * The message of each bill that has downstream bills, by bill id. onlyTargetEntities, when not
     * null, limits the check to those target entities.
     */
    public static Map<Long, String> checkTargetBills(String entityName, List<Long> billIds, Set<String> excludedTargetEntities,
                                                     Set<String> onlyTargetEntities) {
        Map<Long, String> messages = new HashMap<>(billIds.size());
        for (Long billId : billIds) {
            String message = targetBillsMessage(entityName, billId, excludedTargetEntities, onlyTargetEntities);
            if (EmptyUtil.isNotBlank(message)) {
                messages.put(billId, message);
            }
        }
        return messages;
    }

    private static String targetBillsMessage(String entityName, Long billId, Set<String> excludedTargetEntities,
                                             Set<String> onlyTargetEntities) {
        StringJoiner targets = new StringJoiner("；");
        BFTrackerServiceHelper.findTargetBills(entityName, billId).forEach((targetEntity, targetIds) -> {
            if ((excludedTargetEntities == null || !excludedTargetEntities.contains(targetEntity))
                    && (onlyTargetEntities == null || onlyTargetEntities.contains(targetEntity))) {
                String billNos = QueryServiceHelper.query(targetEntity, "billno", new QFilter("id", "in", targetIds).toArray())
                        .stream().map(target -> target.getString("billno")).sorted().collect(Collectors.joining(","));
                targets.add(targetEntity + "：" + billNos);
            }
        });
        if (targets.length() == 0) {
            return "";
        }
        return ResManager.loadKDString("单据已生成下游单据（%s），请先删除下游单据。", "BusinessHelper_0", "tmc-cfm-common", targets.toString());
    }

    public static Long getBillId(ExtendedDataEntity dataEntity) {
        return dataEntity.getDataEntity().getLong("id");
    }
}
