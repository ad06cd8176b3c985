/*
 * Checks contract-type bills before an operation, one entity at a time, in two independent parts:
 * bank syndicate entries, then trade-finance and supply-chain entries. getSelector adds the entry
 * collections and fields both parts read, so they are requested along with each bill. Problems are
 * reported through addErrorMessage instead of thrown, so one bill can collect several messages
 * from both parts in one pass. The syndicate part runs only for syndicate loan types on operations
 * other than save. The second part is switched on and off by flags on the bill's product factory.
 */
package kd.tmc.cfm.business.validate.bill;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashSet;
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
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.SlBankRoleEnum;
import kd.tmc.cfm.common.helper.DefaultProductFactoryHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保存前校验类
 */
public class BusinessInfoSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the syndicate, supply-chain and trade-finance entry fields and both bill amounts to the
     * parent's selector list, which is returned with the additions.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        // 银团信息分录
        selectors.add("banksyndicate_entry");
        selectors.add("banksyndicate_entry.seq");
        selectors.add("supplychainfin_entry");
        selectors.add("tradefin_entry");
        selectors.add("e_tf_relatebillno");
        selectors.add("e_sc_coreenterprise");
        selectors.add("e_bankrole");
        selectors.add("e_bank");
        selectors.add("e_shareamount");
        selectors.add("amount");
        selectors.add("drawamount");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // 提交时校验信息
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // The loop stops with break, so when an entity's type name starts with "ifm_", that
            // entity and every later entity in the batch get neither check.
            if (dataEntity.getDataEntity().getDataEntityType().getName().startsWith("ifm_")) {
                break;
            }
            // 银团信息校验
            this.validateBankSyndicate(dataEntity);
            // 供应链、贸融信息校验
            this.validateTradeFinSCM(dataEntity);
        }
    }

    /**
     * 银团信息校验
     * @param dataEntity extended data entity
     */
    private void validateBankSyndicate(ExtendedDataEntity dataEntity) {
        // 保存操作不校验银团信息
        if (this.getOperateKey().equalsIgnoreCase("save")) {
            // The key is compared ignoring case, so "Save" or "SAVE" also skips this check.
            return;
        }
        DynamicObject bizBill = dataEntity.getDataEntity();
        // 只有银团贷款才需要校验银团信息
        if (!LoanTypeEnum.isBanksLoan(bizBill.getString("loantype"))) {
            return;
        }
        DynamicObjectCollection bankEntryDOC = bizBill.getDynamicObjectCollection("banksyndicate_entry");
        // 站位银行份额总金额
        BigDecimal totalShareAmt = BigDecimal.ZERO;
        // 管理行/参与行个数
        int mbCount = 0, pbCount = 0;
        // 银团明细银行集合
        Set<Long> bankIds = Sets.newHashSetWithExpectedSize(bankEntryDOC.size());
        // 重复的银团明细银行
        Set<Long> duplicateBankIds = Sets.newHashSetWithExpectedSize(bankEntryDOC.size());
        // A single pass over the rows counts roles, records banks and sums shares. A role that is
        // neither manager nor participant adds to neither count. Banks A, B, A leave bankIds = {A,
        // B} and duplicateBankIds = {A}.
        for (DynamicObject bankEntryDO : bankEntryDOC) {
            String bankRole = bankEntryDO.getString("e_bankrole");
            // 银团管理行、参与行个数
            if (SlBankRoleEnum.isMb(bankRole)) {
                mbCount++;
            } else if (SlBankRoleEnum.isPb(bankRole)) {
                pbCount++;
            }
            // 记录银团银行，重复出现的银行记录到重复集合中
            DynamicObject bankDO = bankEntryDO.getDynamicObject("e_bank");
            // Rows with no bank are left out of the duplicate and institution-type checks, but
            // their share is still added to the total.
            if (bankDO != null) {
                Long bankId = bankDO.getLong("id");
                if (bankIds.contains(bankId)) {
                    duplicateBankIds.add(bankId);
                } else {
                    bankIds.add(bankId);
                }
            }
            // 银团总金额
            BigDecimal shareAmt = bankEntryDO.getBigDecimal("e_shareamount");
            totalShareAmt = totalShareAmt.add(shareAmt);
        }
        // A second pass over the rows adds the zero-share message only once, however many rows
        // have a share that EmptyUtil treats as empty.
        if (bankEntryDOC.stream().filter(row -> EmptyUtil.isEmpty(row.getBigDecimal("e_shareamount"))).count() > 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("存在份额金额为0的银团信息，请检查。", "BusinessInfoSaveValidator_8", "tmc-cfm-business"));
        }
        // 比较对比 合同金额/发行金额
        BigDecimal bizAmt;
        String bizName;
        // Bond bills are checked against drawamount and labelled as issue amount. Every other type
        // uses amount and the contract label.
        String entityName = bizBill.getDynamicObjectType().getName();
        if ("cfm_loanbill_bond".equals(entityName)) {
            bizAmt = bizBill.getBigDecimal("drawamount");
            bizName = ResManager.loadKDString("发行", "BusinessInfoSaveValidator_4", "tmc-cfm-business");
        } else {
            bizAmt = bizBill.getBigDecimal("amount");
            bizName = ResManager.loadKDString("合同", "BusinessInfoSaveValidator_5", "tmc-cfm-business");
        }
        // compareTo ignores scale, so 100.00 equals 100. A contract of 1000 with shares 600 and
        // 300 totals 900 and fails.
        if (bizAmt.compareTo(totalShareAmt) != 0) {
            this.addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("银团份额总金额不等于%s金额。", "BusinessInfoSaveValidator_9", "tmc-cfm-business"), bizName));
        }
        // 管理行个数
        if (mbCount == 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("银团信息需要录入一条管理行信息。", "BusinessInfoSaveValidator_7", "tmc-cfm-business"));
        }
        // 银团信息至少需要录入一条参与行信息
        if(pbCount == 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("银团信息至少需要录入一条参与行信息。", "BusinessInfoSaveValidator_10", "tmc-cfm-business"));
        }
        // 银团信息银行重复
        if (duplicateBankIds.size() > 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("银团信息中存在重复银行。", "BusinessInfoSaveValidator_6", "tmc-cfm-business"));
        }
        // 银团银行中存在金融机构类别类型为1的机构时提示
        if (bankIds.size() > 0) {
            // Only the distinct bank ids are queried. The query keeps those whose finorgtype.type
            // is "1" and returns just their names.
            DynamicObjectCollection finOrgInfos = QueryServiceHelper.query("bd_finorginfo", "name",
                    new QFilter[]{new QFilter("id", "in", bankIds).and("finorgtype.type", "=", "1")});
            if (EmptyUtil.isNoEmpty(finOrgInfos)) {
                // Every matching name goes into one message, joined with "、".
                String finName = finOrgInfos.stream().map(o -> o.getString("name")).collect(Collectors.joining("、"));
                this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.BusinessInfoSaveValidator_11.loadKDString(finName));
            }
        }
    }

    /**
	 * 贸融及供应链校验
	 * 
	 */
	private void validateTradeFinSCM(ExtendedDataEntity dataEntity) {
		DynamicObject contractBill = dataEntity.getDataEntity();
		// The product factory comes from the helper, which may fall back to a default. When
		// islkbizprop is false, neither the trade-finance check nor the supply-chain check runs.
		DynamicObject pfDO = DefaultProductFactoryHelper.getProductFactoryOrDefault(contractBill);
		if (!pfDO.getBoolean("islkbizprop")) {
			return;
		}
		
		// 贸融信息关联单号非重复关联校验
		if (pfDO.getBoolean("istradefininfo")) {
			DynamicObjectCollection tradeEntrys = contractBill.getDynamicObjectCollection("tradefin_entry"); 
			Set<String> allBillNoSet = new HashSet<>(); // 所有关联单号集合
			Set<String> duplicateBillNoSet = new HashSet<>(); // 重复的关联单号集合
			// A related bill number seen three times is still listed once. Because the set is a
			// HashSet, the order of the numbers in the message is not fixed.
			for (DynamicObject tradeEntry : tradeEntrys) {
				String relateBillNo = tradeEntry.getString("e_tf_relatebillno"); // 关联单号
				if (allBillNoSet.contains(relateBillNo)) {
					duplicateBillNoSet.add(relateBillNo);
				} else {
					allBillNoSet.add(relateBillNo);
				}
			}
			if (duplicateBillNoSet.size() > 0) {
				this.addErrorMessage(dataEntity, String.format( 
						ResManager.loadKDString("贸融关联信息存在重复关联单号%s。", "BusinessInfoSaveValidator_2", "tmc-cfm-business"), 
						String.join(",", duplicateBillNoSet)));
			}
		}
		
		// 供应链核心企业单一主体校验
		if (pfDO.getBoolean("isscminfo")) {
			DynamicObjectCollection scEntrys = contractBill.getDynamicObjectCollection("supplychainfin_entry");
			Set<Long> enterpriseIdsSet = new HashSet<>(16);
			// The message is added once and scanning stops at the first core enterprise that
			// differs from an earlier row's. Rows with an empty enterprise are ignored, and rows
			// that all name the same enterprise pass.
			for (DynamicObject scEntry : scEntrys) {
				DynamicObject enterpriseDO = scEntry.getDynamicObject("e_sc_coreenterprise");
				if (EmptyUtil.isNoEmpty(enterpriseDO)) {
					Long id = enterpriseDO.getLong("id");
					if (!enterpriseIdsSet.isEmpty() && !enterpriseIdsSet.contains(id)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("供应链融资核心企业必须为同一家。", "BusinessInfoSaveValidator_3", "tmc-cfm-business"));
						break;
					} else {
						enterpriseIdsSet.add(id);
					}
				}
			}
		}
	}
}
