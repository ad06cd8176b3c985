/*
 * Pushes each financing application to either a loan contract bill or an investment contract, then
 * saves the generated bills. process reads parameter cfm009 for the applications' companies and
 * sorts application ids into two disjoint sets by creditor type and that parameter.
 * generateContract then pushes each set from cfm_loan_apply to its target bill and runs save on
 * the result. Each application produces exactly one kind of contract.
 */
package kd.tmc.cfm.business.opservice.apply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资申请下推合同和投资合同
 */
public class LoanApplyGenerateContractService extends AbstractTmcBizOppService {

    /**
     * Loads the id, the company used to look up the parameter, and the creditor type that decides
     * the target bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("company");
        selector.add("creditortype");
        return selector;
    }

    /**
     * 下推生成合同
     *
     * @param dataEntities 融资申请
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Null or empty input does nothing.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        Set<Long> cfmContractIds = new HashSet<>(4);
        Set<Long> investContractIds = new HashSet<>(4);
        // A set is used so each organisation's parameters are requested only once, however many
        // applications share it.
        Set<Long> orgIds = Arrays.stream(dataEntities).map(o -> o.getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
        // The result is keyed by the organisation id as a string, which is why filterContractType
        // looks it up with String.valueOf.
        Map<String, Object> cfm009S = getSystemParamsByOrgIds(TmcAppEnum.CFM.getId(), new ArrayList<>(orgIds), "cfm009");
        filterContractType(dataEntities, cfm009S, cfmContractIds, investContractIds);
        // Loan contracts are pushed and saved before investment contracts. If the first save
        // throws, the second push never runs.
        generateContract(cfmContractIds, "cfm_loancontractbill");
        generateContract(investContractIds, "cim_invest_contract");
    }

    private void generateContract(Set<Long> contractIds, String targetBillNumber) {
        if (EmptyUtil.isNoEmpty(contractIds)) {
            // Pushes all ids of one target type in a single batch from the financing application
            // to targetBillNumber.
            DynamicObject[] contractBills = TmcBotpHelper.batchPush(contractIds.toArray(new Long[0]), "cfm_loan_apply", targetBillNumber);
            if (EmptyUtil.isNoEmpty(contractBills)) {
                try {
                    // Any failure in save is rethrown as a KDBizException. Its localized text
                    // carries only the original message; the original exception is not attached as
                    // the cause.
                    TmcOperateServiceHelper.execOperate("save", targetBillNumber, contractBills, OperateOption.create(), Boolean.TRUE);
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("融资申请下推合同失败：%s",
                            "LoanApplyGenerateContractService_1", "tmc-cfm-business", e.getMessage()));
                }
            }
        }
    }

    /**
     * 按照债权人类型和组织参数cfm009区分合同类型
     *
     * @param loanApplyBills    融资申请单据
     * @param cfm009s           各组织的参数cfm009
     * @param cfmContractIds    融资合同集合
     * @param investContractIds 投资合同集合
     */
    private void filterContractType(DynamicObject[] loanApplyBills, Map<String, Object> cfm009s, Set<Long> cfmContractIds, Set<Long> investContractIds) {
        for (DynamicObject loanApplyBill : loanApplyBills) {
            String creditorType = loanApplyBill.getString("creditortype");
            Long id = loanApplyBill.getLong("id");
            Long orgId = loanApplyBill.getDynamicObject("company").getLong("id");
            // An organisation missing from the parameter map gives null, which sends the
            // application to a loan contract.
            String cfm009 = (String) cfm009s.get(String.valueOf(orgId));
            // Example: creditor type INNERUNIT with cfm009 "B" goes to an investment contract.
            // INNERUNIT with any other value, or any other creditor type, goes to a loan contract.
            if (CreditorTypeEnum.INNERUNIT.getValue().equals(creditorType) && "B".equals(cfm009)) {
                investContractIds.add(id);
            } else {
                cfmContractIds.add(id);
            }
        }
    }

    // 按组织批量读取应用参数中指定键的值
    private static Map<String, Object> getSystemParamsByOrgIds(String appId, List<Long> orgIds, String key) {
        // Reads the application parameters for all given organisations in one cached batch call.
        Map<String, Map<String, Object>> params = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(
                new AppParam(appId, "08", null, 0L), orgIds);
        Map<String, Object> result = new HashMap<>(params.size());
        for (Map.Entry<String, Map<String, Object>> entry : params.entrySet()) {
            Map<String, Object> paramData = entry.getValue();
            // An organisation whose parameter map is null still gets an entry, with a null value.
            Object data = paramData == null ? null : paramData.get(key);
            result.put(entry.getKey(), data);
        }
        return result;
    }
}
