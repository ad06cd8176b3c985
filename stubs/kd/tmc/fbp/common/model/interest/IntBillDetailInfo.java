/*
 * Stand-in for the treasury framework's interest detail (kd.tmc.fbp, neither here nor served): one
 * stretch of an interest calculation at one principal and one yearly rate.
 */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

public class IntBillDetailInfo {

    private final Date beginDate;
    private final Date endDate;
    private final int days;
    private final BigDecimal principal;
    private final BigDecimal rate;
    private final int basis;
    private final BigDecimal amount;

    /** rate is the yearly rate in percent, basis the days of a year it is counted on. */
    public IntBillDetailInfo(Date beginDate, Date endDate, int days, BigDecimal principal, BigDecimal rate, int basis, BigDecimal amount) {
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.days = days;
        this.principal = principal;
        this.rate = rate;
        this.basis = basis;
        this.amount = amount;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getDays() {
        return days;
    }

    public BigDecimal getPrincipal() {
        return principal;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public int getBasis() {
        return basis;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
