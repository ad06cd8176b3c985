/*
 * Base of the save validators of batch interest bills: a loan may be in one unaudited batch bill
 * of a kind at a time, so a row whose loan another unaudited batch of the same kind (isPreInt)
 * already holds is refused with the subclass's tip.
 */
package kd.tmc.cfm.business.validate.interestbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.helper.LoanBillApplyHelper;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public abstract class AbstractBillBatchSaveValidator extends AbstractTmcBizOppValidator {

    /** Whether the bills are pre-accrual batches rather than payment batches. */
    public abstract boolean isPreInt();

    /** The message for a loan that another batch already holds. */
    public abstract String getExistOnWayDataTip(String loanNum);

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject batchBill = dataEntity.getDataEntity();
            for (DynamicObject row : batchBill.getDynamicObjectCollection("entry")) {
                long loanId = row.getLong("loanbillid");
                if (LoanBillApplyHelper.queryOnWayBatch(loanId, isPreInt(), batchBill.getPkValue()) != null) {
                    String loanNum = QueryServiceHelper.query(CfmEntityEnum.LOANBILL.getValue(), "billno",
                            new QFilter("id", "=", loanId).toArray()).stream().map(loan -> loan.getString("billno")).findFirst().orElse("");
                    addErrorMessage(dataEntity, getExistOnWayDataTip(loanNum));
                }
            }
        }
    }
}
