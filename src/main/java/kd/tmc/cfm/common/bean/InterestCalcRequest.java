/*
 * A request to calculate a loan bill's interest from a begin date to an end date. The end day
 * itself counts only with includeEndDate; days past the loan's due date count only with
 * calcOverInt.
 */
package kd.tmc.cfm.common.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class InterestCalcRequest {

    private final DynamicObject loanBill;
    private final Date beginDate;
    private final Date endDate;
    private final boolean includeEndDate;
    private boolean calcOverInt;

    private InterestCalcRequest(DynamicObject loanBill, Date beginDate, Date endDate, boolean includeEndDate) {
        this.loanBill = loanBill;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.includeEndDate = includeEndDate;
    }

    public static InterestCalcRequest build(DynamicObject loanBill, Date beginDate, Date endDate, boolean includeEndDate) {
        return new InterestCalcRequest(loanBill, beginDate, endDate, includeEndDate);
    }

    public InterestCalcRequest setCalcOverInt(boolean calcOverInt) {
        this.calcOverInt = calcOverInt;
        return this;
    }

    public DynamicObject getLoanBill() {
        return loanBill;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isIncludeEndDate() {
        return includeEndDate;
    }

    public boolean isCalcOverInt() {
        return calcOverInt;
    }
}
