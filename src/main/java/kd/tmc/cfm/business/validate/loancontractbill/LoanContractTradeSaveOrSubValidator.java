/*
 * Blocks saving or submitting a contract when its trade-finance entries point to related bills
 * that another contract of the same entity also references. For each contract it collects the
 * non-empty related bill ids. It then runs one query for other bills that are not audited and
 * share any of those ids, and lists their bill numbers in the message.
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanContractTradeSaveOrSubValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the trade-finance entry and its related bill id field to the parent's fields.
        List<String> selector = super.getSelector();
        selector.add("tradefin_entry");
        selector.add("tradefin_entry.e_tf_relatebillid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject contract = extData.getDataEntity();
            DynamicObjectCollection tradeEntry = contract.getDynamicObjectCollection("tradefin_entry");
            // A contract without trade-finance entries has nothing that can clash and is skipped.
            if(EmptyUtil.isEmpty(tradeEntry)){
                continue;
            }
            //校验信用证交单或到单是否被其它合同关联
            Set<Long> relateSet = tradeEntry.stream().map(r -> r.getLong("e_tf_relatebillid"))
                    .filter(r -> EmptyUtil.isNoEmpty(r)).collect(Collectors.toSet());
            // Duplicate ids collapse in the set and empty ids are dropped, so a contract whose
            // entries all have empty ids makes no query.
            if(EmptyUtil.isNoEmpty(relateSet)){
                // Only bills whose status is not audited count as clashes. Excluding the current
                // id keeps a contract from matching its own entries when it is saved again.
                QFilter qFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
                qFilter.and("id", "!=", contract.getPkValue());
                qFilter.and("tradefin_entry.e_tf_relatebillid", "in", relateSet);
                // Queries the same entity type as the contract and fetches only bill numbers; with
                // no matching rows no message is added.
                DynamicObjectCollection existCols = QueryServiceHelper.query(contract.getDataEntityType().getName(),
                        "billno", new QFilter[]{qFilter}, "");
                if(EmptyUtil.isNoEmpty(existCols)){
                    List<String> existBills = existCols.stream().map(r -> r.getString("billno")).collect(Collectors.toList());
                    // The numbers are comma-joined into the %s placeholder. Example: clashing
                    // contracts CT1 and CT2 give "CT1,CT2".
                    addErrorMessage(extData,ResManager.loadKDString("信用证交单或到单已被其它合同“%s”关联。", "LoanContractTradeSaveOrSubValidator_1", "tmc-cfm-business", String.join(",", existBills)));
                }
            }
        }
    }
}
