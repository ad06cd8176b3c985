/*
 * Checks that a bill's entity type and its loan type agree: entities whose name starts with "fl_"
 * must have a financial-lease loan type, and other entities must not. A non-empty
 * "ignoreFinLeaseFlag" option variable turns off the check for the whole batch.
 */
package kd.tmc.cfm.business.validate.finlease;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * tmc-cfm-business
 * kd.tmc.cfm.business.validate.finlease
 * <p>
 * 实体名称与借款类型校验器
 */
public class FinLeaseLoanTypeValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loantype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The flag is read as a String from the operation's variables. Any non-empty value returns
        // before any bill is checked.
        String ignoreFinLeaseFlag = (String) this.getOption().getVariables().get("ignoreFinLeaseFlag");
        if(EmptyUtil.isNoEmpty(ignoreFinLeaseFlag)) return;
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            String loanType = data.getString("loantype");
            String entityName = data.getDynamicObjectType().getName();
            boolean finLease = LoanTypeEnum.isFinLease(loanType);
            boolean isFlEntity = entityName.startsWith("fl_");
            // An error is raised when exactly one side is true. For example, entity "fl_x" with a
            // non-lease type gives false != true, an error; a lease type on a non-"fl_" entity
            // also fails.
            if (finLease != isFlEntity) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("实体名称“%1$s”与借款类型“%2$s”不匹配。", "FinLeaseLoanTypeValidator_0", "tmc-cfm-business"), entityName, LoanTypeEnum.getName(loanType)));
            }
        }
    }
}
