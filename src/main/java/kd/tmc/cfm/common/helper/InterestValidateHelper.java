/*
 * Tests on interest bills that the interest operations branch on.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;

public class InterestValidateHelper {

    /** Whether the interest bill pays principal together with its interest. */
    public static boolean isPayprinandinte(DynamicObject interestBill) {
        return InterestbillctgEnum.isPayprinandinte(interestBill.getString("instbillctg"));
    }
}
