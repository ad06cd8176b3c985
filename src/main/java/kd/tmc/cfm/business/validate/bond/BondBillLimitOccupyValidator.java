/*
 * Checks bond bills that occupy a registration limit. For each bill it loads the referenced limit
 * and tests four things: the limit is audited, the limit is not disabled, the issue date falls
 * inside the limit's validity window, and the draw amount fits the available amount. Bills with no
 * limit are skipped. Each failure adds its own message, so one bill can collect several. The
 * amount check is the only one that an unlimited limit bypasses.
 */
package kd.tmc.cfm.business.validate.bond;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 占用注册额度的校验服务，包括单据状态校验、注册额度使用状态校验、发行日期至额度有效期内的校验、注册额度可用额度校验
 */
public class BondBillLimitOccupyValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : dataEntity){
            DynamicObject entity = extendedDataEntity.getDataEntity();
            DynamicObject occupybondlimit = entity.getDynamicObject("occupybondlimit");
            //不占用时跳过校验
            if (EmptyUtil.isEmpty(occupybondlimit)){
                continue;
            }
            // Only the listed fields, including the per-bill entry rows, are loaded for the limit.
            DynamicObject limit = TmcDataServiceHelper.loadSingle(occupybondlimit.getPkValue(), "bdim_bond_limit", "status,enable,isnolimit,effectdate,expirydate,availamt,entry.limitbillid,entry.limitadvanceamt");
            //单据状态是否是已审核
            String billstatus = limit.getString("status");
            if (!BillStatusEnum.isAudit(billstatus)){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("注册额度的单据状态不是已审核，请修改占用注册额度。", "BondLimitOccupyOpValidator_0", "tmc-cfm-business"));
            }
            //使用状态是否是启用
            String enable = limit.getString("enable");
            // Only the DISABLE value raises this message; any other enable value passes.
            if (BaseEnableEnum.DISABLE.getValue().equals(enable)){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("注册额度的使用状态不可用，请修改占用注册额度。", "BondLimitOccupyOpValidator_1", "tmc-cfm-business"));
            }
            //发行日期是否在额度的有效期内
            Date effectdate = limit.getDate("effectdate");
            Date expirydate = limit.getDate("expirydate");
            Date bizdate = entity.getDate("bizdate");
            // With no bizdate the window check is skipped. Because after and before are strict, a
            // date equal to effectdate or expirydate passes.
            if(EmptyUtil.isNoEmpty(bizdate) && (bizdate.after(expirydate) || bizdate.before(effectdate))){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("发行日期不在发行额度有效期内，请修改占用注册额度。", "BondLimitOccupyOpValidator_2", "tmc-cfm-business"));
            }
            //额度可用额度是否足够，当非是无限制时才执行校验
            if (limit.getBoolean("isnolimit")){
                // This continue skips only the amount check; messages from the checks above are
                // already recorded.
                continue;
            }
            BigDecimal availamt = limit.getBigDecimal("availamt");
            DynamicObjectCollection entry = limit.getDynamicObjectCollection("entry");

            // Finds the limit entry whose limitbillid equals this bill's primary key. Its
            // limitadvanceamt is added back, so an amount this bill already holds counts as
            // available to it. For example, availamt 200 plus 300 held gives 500.
            Optional<DynamicObject> firstEntryOptional = entry.stream().filter(e -> e.getLong("limitbillid")==(long) entity.getPkValue()).findFirst();
            if (firstEntryOptional.isPresent()) {
                DynamicObject limitEntry = firstEntryOptional.get();
                BigDecimal limitadvanceamt = limitEntry.getBigDecimal("limitadvanceamt");
                availamt = availamt.add(limitadvanceamt);
            }

            BigDecimal drawAmount = entity.getBigDecimal("drawamount");
            // Only a strictly larger draw fails. With 500 available, a draw of 500 passes and 600
            // fails.
            if (drawAmount.compareTo(availamt) > 0){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("注册额度可用额度不足，请修改占用注册额度。", "BondLimitOccupyOpValidator_3", "tmc-cfm-business"));
            }
        }
    }
}
