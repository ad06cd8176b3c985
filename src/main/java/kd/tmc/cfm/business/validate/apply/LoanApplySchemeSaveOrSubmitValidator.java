/*
 * Checks the financing schemes of loan applications, but only when the submit_by_card option
 * variable is set. An application that needs a scheme and is still in the saved status first has
 * its scheme rows without sub-entries removed, and it must keep at least one scheme. For each
 * scheme, the first sub-entry is checked against the required-field map from getMustInputProps,
 * with special rules for some fields. The cost rows must exist and must carry a cost amount.
 * Unfilled fields are joined into one message per scheme, and a guarantee way that mixes
 * no-guarantee with any other kind is rejected.
 */
package kd.tmc.cfm.business.validate.apply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.cfm.common.enums.GuaranteeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资申请暂存/提交校验器
 */
public class LoanApplySchemeSaveOrSubmitValidator extends AbstractTmcBizOppValidator {
    /**
     * Adds to the parent's field list so that the scheme flag, the scheme entry and the scheme
     * number are loaded with the bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("isneedscheme");
        selector.add("entry");
        selector.add("s_number");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // If the variable is absent or empty, no bill is checked at all.
        String submitByCard = (String) this.getOption().getVariables().getOrDefault("submit_by_card", "");
        if (EmptyUtil.isEmpty(submitByCard)) {
            return;
        }

        // The map is built once per call and is shared by every bill and scheme below.
        Map<String, String> mustInputPropMap = this.getMustInputProps();
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject loanApply = data.getDataEntity();
            // Applications that need no scheme, or whose status is not the saved status, are
            // skipped entirely.
            if (!loanApply.getBoolean("isneedscheme")) {
                continue;
            }
            if(!loanApply.getString("billstatus").equals(BillStatusEnum.SAVE.getValue())){
                continue;
            }
            DynamicObjectCollection schemes = loanApply.getDynamicObjectCollection("entry");
            // Empty scheme rows are gathered during the loop and removed after it, so the
            // collection is not changed while it is being iterated.
            List<DynamicObject> waitDelEntry = new ArrayList<>(8);
            for (DynamicObject entry : schemes) {
                DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("s_entry");
                if (CollectionUtils.isEmpty(subEntrys)) {
                    waitDelEntry.add(entry);
                }
            }
            schemes.removeAll(waitDelEntry);
            // If every scheme lacked sub-entries, the application gets the "enter a scheme" error
            // and the loop below has nothing left to check.
            if (CollectionUtils.isEmpty(schemes)) {
                this.addErrorMessage(data, ResManager.loadKDString("请录入方案。", "LoanApplySchemeSaveOrSubmitValidator_21", "tmc-cfm-business"));
            }
            for (DynamicObject scheme : schemes) {
                if (null == scheme) {
                    continue;
                }
                // Collects the labels of the unfilled fields for this one scheme, joined with "、".
                StringJoiner notFilledProps = new StringJoiner("、");
                DynamicObjectCollection subEntrys = scheme.getDynamicObjectCollection("s_entry");
                if (CollectionUtils.isEmpty(subEntrys)) {
                    continue;
                }
                // Only the first sub-entry of a scheme is checked; any further sub-entries are
                // ignored here.
                DynamicObject schemeBodyInfo = subEntrys.get(0);
                for (Map.Entry<String, String> entrySet : mustInputPropMap.entrySet()) {
                    String propName = entrySet.getKey();
                    // Map keys carry no prefix, so for example "startdate" is read as
                    // "s_startdate" on the sub-entry.
                    String entryProp = String.format("s_%s", propName);
                    if ("referrate".equals(propName)) {
                        if (StringUtils.equals(InterestTypeEnum.FLOAT.getValue(), schemeBodyInfo.getString("s_interesttype"))
                                && EmptyUtil.isEmpty(schemeBodyInfo.get(entryProp))) {
                            notFilledProps.add(entrySet.getValue());
                        }
                        continue;
                    } else if ("creditor".equals(propName)) {
                        if (!StringUtils.equals(CreditorTypeEnum.OTHER.getValue(), schemeBodyInfo.getString("s_creditortype"))
                                && EmptyUtil.isEmpty(schemeBodyInfo.get(entryProp))) {
                            notFilledProps.add(entrySet.getValue());
                        }
                        continue;
                    }
                    else if ("textcreditor".equals(propName)) {
                        if (StringUtils.equals(CreditorTypeEnum.OTHER.getValue(), schemeBodyInfo.getString("s_creditortype"))
                                && EmptyUtil.isEmpty(schemeBodyInfo.get(entryProp))) {
                            notFilledProps.add(entrySet.getValue());
                        }
                        continue;
                    }
                    else if ("interestrate".equals(propName)) {
                        // 贷款年利率不做为空,因为0.0是合法的
                        if (null == schemeBodyInfo.getBigDecimal("s_interestrate")) {
                            notFilledProps.add(entrySet.getValue());
                        }
                        continue;
                    }
                    else if ("guaranteeway".equals(propName)) {
                        // An empty guarantee way is reported, and so is a value made solely of
                        // commas: "," splits to a zero-length array, while "a,b" splits to length 2.
                        String guaranteeWay = schemeBodyInfo.getString(entryProp);
                        if (EmptyUtil.isEmpty(guaranteeWay) || guaranteeWay.split(",").length == 0) {
                            notFilledProps.add(entrySet.getValue());
                        }
                        continue;
                    }
                    // Every other field is reported only if the sub-entry type declares the
                    // prefixed property and its value is empty; a key with no matching property is
                    // skipped.
                    if (!EmptyUtil.isEmpty(schemeBodyInfo.getDynamicObjectType().getProperty(entryProp))
                            && EmptyUtil.isEmpty(schemeBodyInfo.get(entryProp))) {
                        notFilledProps.add(entrySet.getValue());
                    }
                }
                // 融资成本 - 成本金额分录
                DynamicObjectCollection costEntry = scheme.getDynamicObjectCollection("c_entry");
                // A scheme with no cost rows gets its own error, separate from the combined
                // missing-field message.
                if(CollectionUtils.isEmpty(costEntry)){
                    this.addErrorMessage(data, ResManager.loadKDString("请按要求填写“融资成本”。", "LoanApplySchemeSaveOrSubmitValidator_18", "tmc-cfm-business"));
                }else {
                    // 只校验成本金额是否填写
                    List<DynamicObject> unFilledCostAmtEntry = costEntry.stream().filter(v -> null == v.getBigDecimal("e_costamt")).collect(Collectors.toList());
                    // However many cost rows lack an amount, the cost-amount label is added only
                    // once.
                    if(!CollectionUtils.isEmpty(unFilledCostAmtEntry)){
                        notFilledProps.add(ResManager.loadKDString("“成本金额”", "LoanApplySchemeSaveOrSubmitValidator_19", "tmc-cfm-business"));
                    }
                }
                // Produces one message per scheme, prefixed with its s_number. Because the map is
                // a HashMap, the order of the fields in the list is not fixed.
                if (notFilledProps.length() > 0) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("%1$s：请按要求填写“%2$s”。", "LoanApplySchemeSaveOrSubmitValidator_20", "tmc-cfm-business"), schemeBodyInfo.getString("s_number"), notFilledProps.toString()));
                }
                String guaranteeWay = schemeBodyInfo.getString("s_guaranteeway");
                // This is a substring test on the comma-separated value. The no-guarantee value
                // together with any of ensure, mortgage, pledge or other adds the error, while any
                // of these alone, or no-guarantee alone, passes.
                if (EmptyUtil.isNoEmpty(guaranteeWay) && guaranteeWay.contains(GuaranteeEnum.NONE.getValue())
                        && (guaranteeWay.contains(GuaranteeEnum.ENSURE.getValue())
                        || guaranteeWay.contains(GuaranteeEnum.MORTGAGE.getValue())
                        || guaranteeWay.contains(GuaranteeEnum.PLEDGE.getValue())
                        || guaranteeWay.contains(GuaranteeEnum.OTHER.getValue()))) {
                    this.addErrorMessage(data, ResManager.loadKDString("担保方式选择“信用/无担保”时，不能再选择“保证/抵押/质押/其他”。", "LoanApplySchemeSaveOrSubmitValidator_22", "tmc-cfm-business"));
                }
            }
        }
    }

    /**
     * Maps each required scheme field name, without the "s_" prefix, to its localized label, and
     * is rebuilt on every validate call. "creditor" and "textcreditor" load the same resource key,
     * so they show the same label.
     */
    private Map<String, String> getMustInputProps() {
        Map<String, String> mustInputPropMap = new HashMap<>(32);
        mustInputPropMap.put("number", ResManager.loadKDString("“方案编码”", "LoanApplySchemeSaveOrSubmitValidator_0", "tmc-cfm-business"));
        mustInputPropMap.put("name", ResManager.loadKDString("“方案名称”", "LoanApplySchemeSaveOrSubmitValidator_1", "tmc-cfm-business"));
        mustInputPropMap.put("loanapply", ResManager.loadKDString("“融资申请”", "LoanApplySchemeSaveOrSubmitValidator_2", "tmc-cfm-business"));
        mustInputPropMap.put("finproduct", ResManager.loadKDString("“融资品种”", "LoanApplySchemeSaveOrSubmitValidator_3", "tmc-cfm-business"));
        mustInputPropMap.put("fintype", ResManager.loadKDString("“融资业务分类”", "LoanApplySchemeSaveOrSubmitValidator_4", "tmc-cfm-business"));
        mustInputPropMap.put("startdate", ResManager.loadKDString("“开始日期”", "LoanApplySchemeSaveOrSubmitValidator_5", "tmc-cfm-business"));
        mustInputPropMap.put("term", ResManager.loadKDString("“期限（ymd）”", "LoanApplySchemeSaveOrSubmitValidator_6", "tmc-cfm-business"));
        mustInputPropMap.put("enddate", ResManager.loadKDString("“结束日期”", "LoanApplySchemeSaveOrSubmitValidator_7", "tmc-cfm-business"));
        mustInputPropMap.put("creditortype", ResManager.loadKDString("“债权人类型”", "LoanApplySchemeSaveOrSubmitValidator_8", "tmc-cfm-business"));
        mustInputPropMap.put("creditor", ResManager.loadKDString("“债权人”", "LoanApplySchemeSaveOrSubmitValidator_9", "tmc-cfm-business"));
        mustInputPropMap.put("textcreditor", ResManager.loadKDString("“债权人”", "LoanApplySchemeSaveOrSubmitValidator_9", "tmc-cfm-business"));
        mustInputPropMap.put("currency", ResManager.loadKDString("“融资币种”", "LoanApplySchemeSaveOrSubmitValidator_11", "tmc-cfm-business"));
        mustInputPropMap.put("amount", ResManager.loadKDString("“融资金额”", "LoanApplySchemeSaveOrSubmitValidator_12", "tmc-cfm-business"));
        mustInputPropMap.put("guaranteeway", ResManager.loadKDString("“担保方式”", "LoanApplySchemeSaveOrSubmitValidator_13", "tmc-cfm-business"));
        mustInputPropMap.put("interesttype", ResManager.loadKDString("“利率类型”", "LoanApplySchemeSaveOrSubmitValidator_14", "tmc-cfm-business"));
        mustInputPropMap.put("interestrate", ResManager.loadKDString("“贷款年利率（%）”", "LoanApplySchemeSaveOrSubmitValidator_15", "tmc-cfm-business"));
        mustInputPropMap.put("referrate", ResManager.loadKDString("“参考利率”", "LoanApplySchemeSaveOrSubmitValidator_16", "tmc-cfm-business"));
        return mustInputPropMap;
    }
}
