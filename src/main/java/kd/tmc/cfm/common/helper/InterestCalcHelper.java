/*
 * Simple interest of a loan bill: principal x yearly rate (percent) x days / day basis, rounded to
 * the currency's precision. A calculation is split into stretches at one rate: up to the loan's
 * due date (its renewal expiry date when extended) at the loan rate, and, only when overdue days
 * count, past it at the overdue rate (the loan rate when none is set). The day basis is the loan's
 * "basis" (360 when it has none).
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InterestCalcHelper {

    private static final int DEFAULT_BASIS = 360;

    /** The date interest runs to: the date, or the last repayment date of a loan repaid in full before it. */
    public static Date getEndIntDate(DynamicObject loanBill, Date date) {
        Date lastRepayDate = loanBill.getDate("lastrepaydate");
        if (date != null && lastRepayDate != null && DrawTypeEnum.ALLPAYMENT.getValue().equals(loanBill.getString("drawtype"))
                && lastRepayDate.before(date)) {
            return lastRepayDate;
        }
        return date;
    }

    /** The interest of the loan's unpaid principal over the request's dates. */
    public static IntBillExtInfo callInt(InterestCalcRequest request) {
        DynamicObject loanBill = request.getLoanBill();
        Date beginDate = request.getBeginDate() != null ? request.getBeginDate() : lastIntEndDate(loanBill);
        BigDecimal principal = loanBill.getBigDecimal("notrepayamount");
        return calc(loanBill, beginDate, request.getEndDate(), principal != null ? principal : loanBill.getBigDecimal("amount"),
                request.isIncludeEndDate(), request.isCalcOverInt());
    }

    /** The interest of the repaid principal, from where the loan's interest was last settled to the end date. */
    public static IntBillExtInfo callInt(DynamicObject loanBill, Date endDate, BigDecimal repayAmount) {
        return calc(loanBill, lastIntEndDate(loanBill), endDate, repayAmount, false, true);
    }

    /**
     * Fills the interest bill's detail rows, one a stretch, with the running total of interest. The
     * loan bill's figures are already in the stretches.
     */
    public static void addDetail(DynamicObjectCollection entries, List<IntBillDetailInfo> details, DynamicObject loanBill) {
        entries.clear();
        BigDecimal total = BigDecimal.ZERO;
        for (IntBillDetailInfo detail : details) {
            DynamicObject row = entries.addNew();
            row.set("seq", entries.size());
            row.set("inststartdate", detail.getBeginDate());
            row.set("instenddate", detail.getEndDate());
            row.set("instdays", detail.getDays());
            row.set("instprincipalamt", detail.getPrincipal());
            row.set("rate", detail.getRate());
            row.set("ratetrandays", detail.getBasis());
            row.set("confirmratedate", detail.getBeginDate());
            row.set("instamt", detail.getAmount());
            row.set("lasttotalint", total);
            total = total.add(detail.getAmount());
            row.set("totalint", total);
        }
    }

    private static IntBillExtInfo calc(DynamicObject loanBill, Date beginDate, Date endDate, BigDecimal principal,
                                       boolean includeEndDate, boolean calcOverInt) {
        List<IntBillDetailInfo> details = new ArrayList<>(2);
        if (beginDate == null || endDate == null || principal == null) {
            return new IntBillExtInfo(details);
        }
        LocalDate begin = toLocalDate(beginDate);
        LocalDate end = includeEndDate ? toLocalDate(endDate).plusDays(1) : toLocalDate(endDate);
        Date dueDate = loanBill.getDate("renewalexpiredate") != null ? loanBill.getDate("renewalexpiredate") : loanBill.getDate("expiredate");
        LocalDate due = dueDate == null ? end : toLocalDate(dueDate);
        BigDecimal loanRate = loanBill.getBigDecimal("loanrate");
        addStretch(details, loanBill, begin, end.isBefore(due) ? end : due, principal, loanRate);
        if (calcOverInt) {
            BigDecimal overdueRate = loanBill.getBigDecimal("overduerate");
            addStretch(details, loanBill, begin.isAfter(due) ? begin : due, end, principal,
                    EmptyUtil.isNoEmpty(overdueRate) ? overdueRate : loanRate);
        }
        return new IntBillExtInfo(details);
    }

    private static void addStretch(List<IntBillDetailInfo> details, DynamicObject loanBill, LocalDate begin, LocalDate end,
                                   BigDecimal principal, BigDecimal rate) {
        long days = ChronoUnit.DAYS.between(begin, end);
        if (days <= 0) {
            return;
        }
        BigDecimal yearRate = rate != null ? rate : BigDecimal.ZERO;
        int basis = loanBill.getInt("basis") > 0 ? loanBill.getInt("basis") : DEFAULT_BASIS;
        DynamicObject currency = loanBill.getDynamicObject("currency");
        int precision = currency != null && currency.get("amtprecision") != null ? currency.getInt("amtprecision") : 2;
        BigDecimal amount = principal.multiply(yearRate).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(100L * basis), precision, RoundingMode.HALF_UP);
        details.add(new IntBillDetailInfo(toDate(begin), toDate(end), (int) days, principal, yearRate, basis, amount));
    }

    /** Where the loan's interest was last settled: the latest end of its interest record, else the loan date. */
    private static Date lastIntEndDate(DynamicObject loanBill) {
        return loanBill.getDynamicObjectCollection("interest_entry").stream().map(row -> row.getDate("e_enddate"))
                .filter(date -> date != null).max(Comparator.naturalOrder()).orElse(loanBill.getDate("bizdate"));
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
