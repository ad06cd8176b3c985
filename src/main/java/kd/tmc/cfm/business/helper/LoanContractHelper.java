/*
 * Fills the creditor of a bank-syndicate loan contract and checks its letter-of-guarantee entries.
 * setCreditorInfo picks the syndicate entry with the largest share among those whose e_bankrole
 * passes SlBankRoleEnum.isMb, then copies that bank onto the contract. getValidateLetterOfGuaMsg
 * returns a localized message for the first guarantee that is not registered, or an empty string.
 * Both are static, keep no state, and change or read only the contract passed in.
 */
package kd.tmc.cfm.business.helper;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.SlBankRoleEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanContractHelper {

    /**
     * 银团贷款时取总行份额最高的金融机构作为债权人
     *
     * @param contract
     */
    public static void setCreditorInfo(DynamicObject contract) {
        //如果不是银团贷款则直接返回
        if (contract == null || !LoanTypeEnum.isBanksLoan(contract.getString("loantype"))) {
            // A null contract or any loan type other than a syndicated one leaves the creditor
            // fields unchanged.
            return;
        }
        // Entries without a share amount are filtered out before max, so the comparator never
        // compares a null. On ties the first entry found wins: with shares 300, 500, 500 the
        // second entry is chosen.
        DynamicObjectCollection entrys = contract.getDynamicObjectCollection("banksyndicate_entry");
        //总行份额最高的
        DynamicObject mbEntry = entrys.stream().filter(o -> SlBankRoleEnum.isMb(o.getString("e_bankrole")))
                .filter(o -> EmptyUtil.isNoEmpty(o.getBigDecimal("e_shareamount")))
                .max(Comparator.comparing(o -> o.getBigDecimal("e_shareamount"))).orElse(null);
        // If no entry qualifies, the creditor fields are left unchanged.
        if (EmptyUtil.isEmpty(mbEntry)) return;
        DynamicObject bank = mbEntry.getDynamicObject("e_bank");
        if (EmptyUtil.isEmpty(bank)) return;
        // Reloads the bank as a bd_finorginfo record through the cache so that finorgtype and name
        // are read from that record.
        bank = TmcDataServiceHelper.loadSingleFromCache("bd_finorginfo",
                new QFilter[]{new QFilter("id", "=", bank.get("id"))});
        String finOrgType = bank.getDynamicObject("finorgtype").getString("number");
        // Only an organisation type equal to FinOrgTypeEnum.BANK's number gives a BANK creditor
        // type; every other type gives FINORG.
        String creditorType = (FinOrgTypeEnum.BANK.getNumber().equals(finOrgType)) ? CreditorTypeEnum.BANK.getValue() : CreditorTypeEnum.FINORG.getValue();
        contract.set("creditor", bank.getLong("id"));
        contract.set("textcreditor", bank.getString("name"));
        contract.set("creditortype", creditorType);
    }

    /**
     * 分录中保函登记状态不为已登记时返回提示信息
     *
     * @param dataEntity
     * @return
     */
    public static String getValidateLetterOfGuaMsg(ExtendedDataEntity dataEntity) {
        // An empty return means the check passed, so callers must treat "" as no error.
        DynamicObject contractBill = dataEntity.getDataEntity();
        // A bill whose entity has no entry_letterofgua property passes without being checked.
        if (!contractBill.containsProperty("entry_letterofgua")) {
            return "";
        }
        DynamicObjectCollection letterOfGuaEntry = contractBill.getDynamicObjectCollection("entry_letterofgua");
        if (EmptyUtil.isEmpty(letterOfGuaEntry)) {
            return "";
        }
        // Returns at the first failing row, so the message names only that guarantee. With rows
        // registered, pending, pending, it names the second row's billno.
        for (DynamicObject letterOfGua : letterOfGuaEntry) {
            DynamicObject letterOfGuarantee = letterOfGua.getDynamicObject("letterofguarantee");
            // The status must equal "registered" exactly; any other value, including null,
            // produces the message.
            if (!"registered".equals(letterOfGuarantee.getString("bizstatus"))) {
                return ResManager.loadKDString("保函分录中开函登记%s状态不为已登记。", "LoanContractBillSaveValidator_35", "tmc-cfm-business",
                        letterOfGuarantee.getString("billno"));
            }
        }
        return "";
    }
}
