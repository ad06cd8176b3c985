/*
 * Allows a draw application to be pushed to a draw bill only if it is audited and no cfm_loanbill
 * already points to it. Both checks run independently, so an unaudited application that is already
 * linked gets two messages. billstatus and id are added to the parent's selector so both checks
 * have their inputs.
 */
package kd.tmc.cfm.business.validate.drawapply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description 提款申请单生成提款单校验器
 *
 */
public class DrawApplyBillPush2LoanBillValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject drawApplyBill = dataEntity.getDataEntity();
            if (!BillStatusEnum.AUDIT.getValue().equals(drawApplyBill.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已审核的单据才能进行生成提款单操作。", "DrawApplyBillPush2RepayValidator_1",
                        "tmc-cfm-business"));
            }
            // Matches cfm_loanbill rows whose drawapplybill equals this application's primary key.
            // One such row is enough to block, which keeps each application to one draw bill
            // through this push.
            QFilter applyFilter = new QFilter("drawapplybill", "=", drawApplyBill.getPkValue());
            if (TmcDataServiceHelper.exists("cfm_loanbill", applyFilter.toArray())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("该提款申请单已存在关联的“提款单”，不能进行此操作。",
                        "DrawApplyBillPush2RepayValidator_2", "tmc-cfm-business"));
            }
        }
    }
}
