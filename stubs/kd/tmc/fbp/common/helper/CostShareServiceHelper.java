/*
 * Stand-in for the treasury framework's cost-share service (kd.tmc.fbp, neither here nor served):
 * the fee total of a loan, and the periods its fees are shared over. A loan's fees are the store's
 * "cfm_feebill" records {"loanbill", "org", "currency", "amount"}. Share frequencies: "month",
 * "quarter", "halfyear", "year".
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;

public class CostShareServiceHelper {

    /** The sum of the loan's fees for that organisation and currency. */
    public static BigDecimal getFeeAmount(Long loanId, Long orgId, Long currencyId, String appId) {
        QFilter filter = new QFilter("loanbill", "=", loanId).and("org", "=", orgId).and("currency", "=", currencyId);
        return Arrays.stream(InMemoryStore.load("cfm_feebill", filter.toArray()))
                .map(fee -> fee.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Where sharing starts again: the day after the last locked period, else the loan date. The
     * product's head-tail rule counts days inside a period and does not move its start.
     */
    public static Date getStartDate(DynamicObjectCollection entries, Date bizDate, DynamicObject product) {
        return entries.stream().filter(e -> e.getBoolean("e_islock")).map(e -> e.getDate("e_enddate"))
                .max(Date::compareTo).map(end -> DateUtils.getLastDay(end, -1)).orElse(bizDate);
    }

    /**
     * The periods from start to end at the frequency, each ending the day before the next starts and
     * the last one at end. The head-tail rule counts days inside a period and does not move its ends.
     */
    public static List<Pair<Date, Date>> getDateList(String headTailRule, Date start, Date end, String frequency) {
        int months = "year".equals(frequency) ? 12 : "halfyear".equals(frequency) ? 6 : "quarter".equals(frequency) ? 3 : 1;
        List<Pair<Date, Date>> periods = new ArrayList<>();
        LocalDate first = DateUtils.toLocalDate(start);
        LocalDate last = DateUtils.toLocalDate(end);
        for (int i = 0; !first.plusMonths((long) months * i).isAfter(last); i++) {
            LocalDate periodEnd = first.plusMonths((long) months * (i + 1)).minusDays(1);
            periods.add(Pair.of(DateUtils.toDate(first.plusMonths((long) months * i)),
                    DateUtils.toDate(periodEnd.isAfter(last) ? last : periodEnd)));
        }
        return periods;
    }
}
