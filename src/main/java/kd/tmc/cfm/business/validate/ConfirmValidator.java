/*
 * Rejects a confirm action on a bill that is not waiting for confirmation, or whose data source
 * matches the bill's own entity. Bills whose creditor type is the settlement center pass without
 * either check.
 */
package kd.tmc.cfm.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;

public class ConfirmValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		super.getSelector();
		List<String> selector = new ArrayList<>();
		selector.add("confirmstatus");
		selector.add("datasource");
		selector.add("creditortype");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		AbstractBizResource bizResource = new BizResourceFactory().getBizResource("");
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bizBill = dataEntity.getDataEntity();
			String creditorType = bizBill.getString("creditortype");
			// Settlement-center bills skip both checks below.
			if(CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType))
				continue;
			String confirmstatus = bizBill.getString("confirmstatus");
			// No continue follows this error, so one bill can collect both the status error and
			// the same-source error.
			if(!ConfirmStatusEnum.isWaitconfirm(confirmstatus)) {
				addErrorMessage(dataEntity, bizResource.getConfirmStatus());
			}
			String dataSource = bizBill.getString("datasource");
			String entityName = bizBill.getDataEntityType().getName();
			// The helper compares the bill's entity name with its datasource field, and a match
			// adds an error.
			if (BusinessHelper.isSameSource(entityName, dataSource)) {
				addErrorMessage(dataEntity, bizResource.getConfirmSameSourceError());
			}
		}
	}

}
