/*
 * Messages for bond bills: the business word is 债券. Also holds the notice shown when an extension
 * bill of a bond whose loan bill has a manual interest plan is submitted.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

public class CfmBondResource extends AbstractBizResource {

    @Override
    protected String getBizName() {
        return ResManager.loadKDString("债券", "CfmBondResource_0", "tmc-cfm-common");
    }

    public static String getEbAuditSuccess() {
        return ResManager.loadKDString("提交成功，展期审核后请及时维护对应债券的付息计划。", "CfmBondResource_1", "tmc-cfm-common");
    }
}
