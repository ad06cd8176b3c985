/*
 * Stand-in for the treasury framework's interest result (kd.tmc.fbp, neither here nor served): the
 * detail stretches of one calculation and what follows from them.
 */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class IntBillExtInfo {

    private final List<IntBillDetailInfo> details;

    public IntBillExtInfo(List<IntBillDetailInfo> details) {
        this.details = details;
    }

    /** The interest of all stretches. */
    public BigDecimal getAmount() {
        return details.stream().map(IntBillDetailInfo::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public List<IntBillDetailInfo> getDetails() {
        return details;
    }

    /** The stretches as the bill's detail rows take them, in date order. */
    public List<IntBillDetailInfo> getExtDetails() {
        return details;
    }

    /** The yearly rate in percent that the amount makes on the stretches' principal and days. */
    public BigDecimal calcIntYearRate(BigDecimal amount) {
        BigDecimal base = details.stream().map(d -> d.getPrincipal().multiply(BigDecimal.valueOf(d.getDays()))
                .divide(BigDecimal.valueOf(d.getBasis()), 10, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (amount == null || base.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return amount.multiply(BigDecimal.valueOf(100)).divide(base, 6, RoundingMode.HALF_UP);
    }
}
