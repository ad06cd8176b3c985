/*
 * Decides which effective loan contracts in a batch may be un-audited. Each check passes only its
 * survivors to the next, so a contract gets at most one error. The head check keeps only audited
 * bills and rejects initial bills and settle-center contracts of cfm_loancontractbill. A per-bill
 * financial-lease flag map, built once, then steers the status check and the downstream-bill
 * check. Last, contracts that have draw applications or change applications are rejected. Bills
 * that are not audited are dropped without any message, so they never reach the later checks.
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.constant.CfmEntityConst;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 生效合同单反审核校验类
 */
public class LoanContractBillUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Returns only the fields listed here, which are all the checks below read from each bill,
     * including creditortype, loantype, datasource and the three status fields.
     */
    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> selectors = new ArrayList<>();
        selectors.add("isinit");
        selectors.add("lendernature");
        selectors.add("datasource");
        selectors.add("confirmstatus");
        selectors.add("billstatus");
        selectors.add("contractstatus");
        selectors.add("creditorg");
        selectors.add("org");
        selectors.add("productfactory");
        selectors.add("creditortype");
        selectors.add("debtortype");
        selectors.add("loantype");
        selectors.add("rateadjustcycletype");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // The head check must run first: it removes non-audited bills, and when nothing survives
        // the method returns before any query is made.
        List<ExtendedDataEntity> dataEntityList = validateBillHead(dataEntities);
        if (dataEntityList.isEmpty()) {
            return;
        }
        // The entity name of the first survivor stands for the whole batch and decides whether the
        // lease-specific branches apply.
        String entityName = dataEntityList.get(0).getDataEntity().getDataEntityType().getName();
        // The lease flags are computed once for all survivors and shared by the status check and
        // the downstream-bill check. Each later stage receives only the entities the previous
        // stage accepted.
        Map<Long, Boolean> finLeaseTypeMap = isFinLeaseType(dataEntityList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList()), entityName);
        // 校验单据状态
        dataEntityList = validateBillStatus(dataEntityList, finLeaseTypeMap);
        // 校验目标单据
        dataEntityList = validateHasTargetBill(dataEntityList, finLeaseTypeMap);
        // 用信申请校验
        dataEntityList = validateDrawApply(dataEntityList);
        // 变更申请校验
        dataEntityList = validateChangeApply(dataEntityList);
    }

    /**
     * Applies one of two status rules per bill and returns the bills that pass. Settle-center
     * creditors and out-of-group bills must have a registered contract status, unless they are
     * financial-lease bills, which skip that rule. Every other bill must be waiting for
     * confirmation. Example: an in-group bill whose confirm status is not waiting-confirm gets the
     * confirm-status message and is left out of the result.
     */
    private List<ExtendedDataEntity> validateBillStatus(List<ExtendedDataEntity> dataEntities, Map<Long, Boolean> finLeaseTypeMap) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject loanContractBill = dataEntity.getDataEntity();
            String creditorType = loanContractBill.getString("creditortype");
            // 如果是结算中心的，校验合同状态，否则校验确认状态
            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)
                    // 是外部单位的也校验合同状态
                    || BusinessHelper.isOutGroup(loanContractBill)) {
                String contractStatus = loanContractBill.getString("contractstatus");
                // This is never null, because isFinLeaseType stores false for every id before
                // marking lease ids true, so the unboxing in the next condition cannot meet a
                // null.
                Boolean isFinLeaseType = finLeaseTypeMap.get(loanContractBill.getLong("id"));
                if (!isFinLeaseType && !LoanContractStatusEnum.isRegistered(contractStatus)) {
                    // The message text comes from the resource chosen by the bill's datasource
                    // value.
                    addErrorMessage(dataEntity, getBizResource(loanContractBill).getCbUnauditContractStatus());
                    continue;
                }
            } else {
                String confirmStatus = loanContractBill.getString("confirmstatus");
                if (!ConfirmStatusEnum.isWaitconfirm(confirmStatus)) {
                    addErrorMessage(dataEntity, getBizResource(loanContractBill).getUnauditConfirmStatus());
                    continue;
                }
            }
            dataEntityList.add(dataEntity);
        }

        return dataEntityList;
    }

    /**
     * Rejects bills that already have downstream bills. BusinessHelper.checkTargetBills returns a
     * message keyed by bill id, and target bills of the excluded entity types do not count.
     */
    private List<ExtendedDataEntity> validateHasTargetBill(List<ExtendedDataEntity> dataEntities, Map<Long, Boolean> finLeaseTypeMap) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        String entityName = dataEntities.get(0).getDataEntity().getDataEntityType().getName();
        List<DynamicObject> contractBills = dataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        List<Long> billIds = contractBills.stream().map(d -> d.getLong("id")).collect(Collectors.toList());

        // The two ifm entity types listed here are ignored as downstream bills for every contract
        // in the batch.
        Set<String> excludeTargetEntitys = new HashSet<>(3);
        excludeTargetEntitys.add("ifm_rectransbill");
        excludeTargetEntitys.add("ifm_transhandlebill");
        Map<Long, String> checkMap;
        // For lease contracts the ids are split by the lease flag, so that the two groups can be
        // checked against different exclusion sets.
        if (CfmEntityConst.isLeaseContractBill(entityName)) {
            checkMap = new HashMap<>(8);
            // Only bills flagged false are checked here, and this happens before fl_receiptbill is
            // added to the set, so for these bills an fl_receiptbill target still blocks un-audit.
            List<Long> notFinLeaseBillIds = billIds.stream().filter(d -> !finLeaseTypeMap.get(d)).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(notFinLeaseBillIds)) {
                checkMap.putAll(BusinessHelper.checkTargetBills(entityName, notFinLeaseBillIds, excludeTargetEntitys, null));
            }

            List<Long> finLeaseBillIds = billIds.stream().filter(finLeaseTypeMap::get).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(finLeaseBillIds)) {
                // Adding fl_receiptbill only after the first call keeps it out of the non-lease
                // check; moving this line earlier would let non-lease contracts ignore those
                // targets too. Example: a financial-lease contract whose only downstream bill is
                // an fl_receiptbill gets no message and passes.
                excludeTargetEntitys.add("fl_receiptbill");
                checkMap.putAll(BusinessHelper.checkTargetBills(entityName, finLeaseBillIds, excludeTargetEntitys, null));
            }
        } else {
            // Non-lease entities need a single call, which excludes only the two ifm types.
            checkMap = BusinessHelper.checkTargetBills(entityName, billIds, excludeTargetEntitys, null);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A missing or empty message means no blocking downstream bill was found for that id.
            String msg = checkMap.get(BusinessHelper.getBillId(dataEntity));
            if (EmptyUtil.isNoEmpty(msg)) {
                addErrorMessage(dataEntity, msg);
                continue;
            }
            dataEntityList.add(dataEntity);
        }

        return dataEntityList;
    }

    /**
     * Filters the raw batch. Non-audited bills are skipped silently, initial bills are rejected
     * unless their entity is fl_leasecontractbill_init, and settle-center contracts are rejected
     * when the batch entity is cfm_loancontractbill. It reads element zero, so the array must not
     * be empty.
     */
    private List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntities) {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        String entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject loanContractBill = dataEntity.getDataEntity();
            String billStatus = loanContractBill.getString("billstatus");
            if (!BillStatusEnum.isAudit(billStatus)) {
                continue;
            }
            // 已审核状态的才进行业务校验
            if (loanContractBill.getBoolean("isinit") && !"fl_leasecontractbill_init".equals(loanContractBill.getDataEntityType().getName())) {
                // Initial bills of fl_leasecontractbill_init do not reach this message; they fall
                // through to the creditor check instead.
                addErrorMessage(dataEntity, getBizResource(loanContractBill).getCbUnauditContractInit());
            } else {
                String creditorType = loanContractBill.getString("creditortype");
                // entityName comes from the first element, while the init check above uses each
                // bill's own entity type name.
                if (CreditorTypeEnum.isSettleCenter(creditorType) && "cfm_loancontractbill".equals(entityName)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("债权人为结算中心的合同不支持反审核。", "LoanContractBillUnAuditValidator_1", "tmc-cfm-business"));
                } else {
                    dataEntityList.add(dataEntity);
                }
            }
        }

        return dataEntityList;
    }

    /**
     * Picks the message resource for a bill from its datasource value, creating a new factory on
     * every call.
     */
    private AbstractBizResource getBizResource(DynamicObject contractBill) {
        return new BizResourceFactory().getBizResource(contractBill.getString("datasource"));
    }

    /**
     * Maps each bill id to whether it counts as a financial lease. Every id starts as false. Only
     * for lease contract entities are bills with a financial-lease loan type looked up in
     * fl_leasecontractbill; those whose product has financeleasetype financelease, or that are
     * initial bills, are set to true. Example: for bills 1, 2 and 3, where 2 and 3 have a
     * financial-lease loan type and only 3 matches the query, the result is {1=false, 2=false,
     * 3=true}.
     */
    private Map<Long, Boolean> isFinLeaseType(List<DynamicObject> contractBills, String entityName) {
        Map<Long, Boolean> result = new HashMap<>(contractBills.size());
        // Pre-filling false guarantees a value for every id, which both callers unbox without a
        // null check.
        contractBills.forEach(d -> result.put(d.getLong("id"), false));

        if (!CfmEntityConst.isLeaseContractBill(entityName)) {
            return result;
        }
        contractBills = contractBills.stream().filter(d -> LoanTypeEnum.isFinLease(d.getString("loantype"))).collect(Collectors.toList());
        if (contractBills.isEmpty()) {
            return result;
        }

        List<Long> contractIds = contractBills.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", contractIds);
        // The or-clause makes initial bills count as financial leases whatever their product's
        // lease type.
        QFilter financeleaseFilter = new QFilter("finproduct.financeleasetype", "=", "financelease").or("isinit", "=", "1");
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("fl_leasecontractbill", qFilter.and(financeleaseFilter).toArray(), null, -1);
        // Each returned key is cast to Long, so the primary key of fl_leasecontractbill is
        // expected to be a Long.
        for (Object id : idList) {
            result.put((Long)id, true);
        }
        return result;
    }

    /**
     * 用信申请单校验，存在用信申请，则不允许反审核
     *
     * @param dataEntities 数据
     * @return 校验通过的数据
     */
    private List<ExtendedDataEntity> validateDrawApply(List<ExtendedDataEntity> dataEntities) {
        // Draw applications for all remaining contracts are looked up with one query, not one
        // query per bill.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<Long> contractIds = dataEntities.stream().map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());
        QFilter applyFilter = new QFilter("loancontractbill", "in", contractIds);
        DynamicObjectCollection drawApplyBills = QueryServiceHelper.query("cfm_draw_apply", "loancontractbill,billno",
                applyFilter.toArray());
        // Groups application numbers by contract id. A contract without applications has no key,
        // so the lookup below returns null for it.
        Map<Long, List<String>> drawApplyMap = drawApplyBills.stream().collect(Collectors.groupingBy(d -> d.getLong("loancontractbill"),
                Collectors.mapping(d -> d.getString("billno"), Collectors.toList())));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            List<String> billnos = drawApplyMap.get(dataEntity.getDataEntity().getLong("id"));
            if (EmptyUtil.isNoEmpty(billnos)) {
                // All application numbers for a contract go into one message. Example: contract
                // 100 with applications A01 and A02 gets the text built from "A01,A02".
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanContractBillUnAuditValidator_2.loadKDString(String.join(",", billnos)));
                continue;
            }
            dataEntityList.add(dataEntity);
        }

        return dataEntityList;
    }

    /**
     * 变更申请单校验，存在变更申请，则不允许反审核
     *
     * @param dataEntities 数据
     * @return 校验通过的数据
     */
    private List<ExtendedDataEntity> validateChangeApply(List<ExtendedDataEntity> dataEntities) {
        // Works the same way as the draw-application check, but queries cfm_contract_apply, so any
        // change application on the contract blocks un-audit.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<Long> contractIds = dataEntities.stream().map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());
        QFilter applyFilter = new QFilter("loancontractbill", "in", contractIds);
        DynamicObjectCollection changeApplyBills = QueryServiceHelper.query("cfm_contract_apply", "loancontractbill,billno",
                applyFilter.toArray());
        // Groups change application numbers by contract id; when one contract has several
        // applications, its message lists them comma-joined.
        Map<Long, List<String>> changeApplyMap = changeApplyBills.stream().collect(Collectors.groupingBy(d -> d.getLong("loancontractbill"),
                Collectors.mapping(d -> d.getString("billno"), Collectors.toList())));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            List<String> billnos = changeApplyMap.get(dataEntity.getDataEntity().getLong("id"));
            if (EmptyUtil.isNoEmpty(billnos)) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanContractBillUnAuditValidator_3.loadKDString(String.join(",", billnos)));
                continue;
            }
            dataEntityList.add(dataEntity);
        }

        return dataEntityList;
    }
}
