/*
 * During audit of financing applications, copies the chosen financing scheme onto each application
 * and closes out every scheme that was offered. process gathers scheme ids from all entries of all
 * applications and loads those schemes in one batch. For each application that needs a scheme, it
 * copies the first selected entry's scheme through syncSchemeInfo and records that entry's reason.
 * syncSchemeStatus then marks every loaded scheme as audited, and as adopted or abandoned, and the
 * schemes are saved. getSelector makes sure every application field that is read or overwritten
 * here is loaded.
 */
package kd.tmc.cfm.business.opservice.apply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.BizStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 同步融资申请选中的融资方案信息到融资申请上，并更新融资方案状态
 */
public class LoanApplyAuditSynSchemeService extends AbstractTmcBizOppService {


    /**
     * Adds the entry fields used to find the chosen scheme and every application field that
     * syncSchemeInfo writes. Keep this list in step with syncSchemeInfo when fields are added
     * there.
     */
    @Override
    public List<String> getSelector() {

        List<String> selector = super.getSelector();
        selector.add("isneedscheme");
        selector.add("entrys");
        selector.add("e_scheme");
        selector.add("e_isselect");
        selector.add("e_reson");
        //融资方案字段
        selector.add("finproduct");
        selector.add("loantype");
        selector.add("creditortype");
        selector.add("creditor");
        selector.add("textcreditor");
        selector.add("startdate");
        selector.add("term");
        selector.add("enddate");
        selector.add("interesttype");
        selector.add("interestrate");
        selector.add("guarantee");
        selector.add("repaymentway");
        selector.add("interestsettledplan");
        selector.add("ratetype");
        selector.add("ratecyclesign");
        selector.add("ratecycle");
        selector.add("ratesign");
        selector.add("ratefloatpoint");
        selector.add("currency");
        selector.add("amount");
        selector.add("floatingratio");
        selector.add("iscycleloan");
        selector.add("compcost");
        selector.add("compcostrate");
        selector.add("rateadjustdate");
        return selector;
    }


    public void process(DynamicObject[] dataEntities) throws KDException {

        // Ids from every entry are collected, selected or not, so unselected schemes are loaded
        // too and can be marked abandoned later.
        List<Object> schemeIds = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            schemeIds.addAll(entrys.stream().map(v -> v.getDynamicObject("e_scheme").getPkValue()).collect(Collectors.toList()));
        }
        DynamicObject[] loanSchemes = TmcDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType("cfm_financingscheme"));
        // Indexes the loaded schemes by primary key so each selected entry's scheme can be found
        // without another query.
        Map<Object, DynamicObject> schemesMap = Arrays.stream(loanSchemes).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
        Map<Object, String> selectSchemeMap = new HashMap<>(dataEntities.length);
        for (DynamicObject loanApply : dataEntities) {
            // An application with isneedscheme false keeps its own fields and adds nothing to
            // selectSchemeMap, so all of its schemes end up abandoned.
            boolean isNeedScheme = loanApply.getBoolean("isneedscheme");
            // If several entries are flagged e_isselect, only the first one counts; the schemes of
            // the others are treated as not selected.
            if (isNeedScheme) {
                //明细获取选中方案
                DynamicObject selectEntry = loanApply.getDynamicObjectCollection("entrys")
                        .stream().filter(v -> v.getBoolean("e_isselect"))
                        .findFirst().orElse(null);
                // An application with no selected entry is skipped, so every scheme it lists is
                // later abandoned.
                if (EmptyUtil.isEmpty(selectEntry)) continue;
                DynamicObject selectScheme = schemesMap.get(selectEntry.getDynamicObject("e_scheme").getPkValue());
                syncSchemeInfo(loanApply, selectScheme);
                // The selected entry's reason is stored under the scheme id and becomes that
                // scheme's opinion in syncSchemeStatus.
                selectSchemeMap.put(selectScheme.getPkValue(), selectEntry.getString("e_reson"));
            }
        }
        // This runs even when no application had a selection, so every loaded scheme is still
        // audited and marked abandoned.
        if (EmptyUtil.isNoEmpty(loanSchemes)) {
            syncSchemeStatus(loanSchemes, selectSchemeMap);
            // Only the schemes are saved here. The application fields are changed in memory on
            // dataEntities.
            SaveServiceHelper.save(loanSchemes);
        }
    }


    /**
     * 同步融资方案信息到融资申请
     *
     * @param loanApply
     * @param loanScheme
     */
    private void syncSchemeInfo(DynamicObject loanApply, DynamicObject loanScheme) {
        // Most fields are copied under the same name, but some names differ between the two
        // entities: fintype to loantype, guaranteeway to guarantee, settlescheme to
        // interestsettledplan, and referrate to ratetype.
        loanApply.set("finproduct", loanScheme.get("finproduct"));
        loanApply.set("loantype", loanScheme.get("fintype"));
        loanApply.set("creditortype", loanScheme.get("creditortype"));
        loanApply.set("creditor", loanScheme.get("creditor"));
        loanApply.set("textcreditor", loanScheme.get("textcreditor"));
        loanApply.set("startdate", loanScheme.get("startdate"));
        loanApply.set("term", loanScheme.get("term"));
        loanApply.set("enddate", loanScheme.get("enddate"));
        loanApply.set("rateadjustdate", loanScheme.get("rateadjustdate"));
        loanApply.set("interesttype", loanScheme.get("interesttype"));
        loanApply.set("interestrate", loanScheme.get("interestrate"));
        loanApply.set("guarantee", loanScheme.get("guaranteeway"));
        loanApply.set("repaymentway", loanScheme.get("repaymentway"));
        loanApply.set("interestsettledplan", loanScheme.get("settlescheme"));
        loanApply.set("ratetype", loanScheme.get("referrate"));
        loanApply.set("ratecyclesign", loanScheme.get("ratecyclesign"));
        loanApply.set("ratecycle", loanScheme.get("ratecycle"));
        loanApply.set("ratesign", loanScheme.get("ratesign"));
        loanApply.set("ratefloatpoint", loanScheme.get("ratefloatpoint"));
        loanApply.set("currency", loanScheme.get("currency"));
        loanApply.set("amount", loanScheme.get("amount"));
        loanApply.set("floatingratio", loanScheme.get("floatingratio"));
        // iscycleloan is read with getBoolean instead of as a raw value.
        loanApply.set("iscycleloan", loanScheme.getBoolean("iscycleloan"));
        loanApply.set("compcost", loanScheme.get("compcost"));
        loanApply.set("compcostrate", loanScheme.get("compcostrate"));
    }

    /**
     * 同步融资方案状态：选中的方案为已采纳，其余为已放弃
     *
     * @param loanSchemes
     * @param selectSchemeMap
     */
    private void syncSchemeStatus(DynamicObject[] loanSchemes, Map<Object, String> selectSchemeMap) {
        // The current request's user is recorded as auditor on every scheme.
        Long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject loanScheme : loanSchemes) {
            // Every loaded scheme is set to audited, whether it was selected or not.
            loanScheme.set("status", BillStatusEnum.AUDIT.getValue());
            loanScheme.set("auditor", userId);
            // Example: schemes A, B and C are loaded and the map holds only A. A gets the entry's
            // reason as its opinion and becomes ACCEPT. B and C become ABANDONED, and their
            // opinion is left unchanged.
            if (selectSchemeMap.containsKey(loanScheme.getPkValue())) {
                loanScheme.set("opinion", selectSchemeMap.get(loanScheme.getPkValue()));
                loanScheme.set("bizstatus", BizStatusEnum.ACCEPT.getValue());
            } else {
                loanScheme.set("bizstatus", BizStatusEnum.ABANDONED.getValue());
            }
        }
    }

}
