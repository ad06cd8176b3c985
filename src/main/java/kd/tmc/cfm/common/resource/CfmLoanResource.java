/*
 * Messages for loan bills, the default wording: the business word is 借款.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

public class CfmLoanResource extends AbstractBizResource {

    @Override
    protected String getBizName() {
        return ResManager.loadKDString("借款", "CfmLoanResource_0", "tmc-cfm-common");
    }
}
