/*
 * Picks the message resource for a bill's datasource: bond wording for bond bills, loan wording for
 * everything else, including an empty or unknown datasource.
 */
package kd.tmc.cfm.common.resource;

import kd.tmc.cfm.common.enums.BizTypeEnum;

public class BizResourceFactory {

    public AbstractBizResource getBizResource(String datasource) {
        if (BizTypeEnum.isBond(datasource)) {
            return new CfmBondResource();
        }
        return new CfmLoanResource();
    }
}
