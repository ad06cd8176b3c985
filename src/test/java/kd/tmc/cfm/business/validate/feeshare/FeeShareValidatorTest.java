/* Tests FeeShareCalculateValidator and FeeShareSubmitValidator: fee amortisation bills on recalculation and submit. */
package kd.tmc.cfm.business.validate.feeshare;

import static kd.tmc.cfm.business.validate.ValidatorRuns.assertErrors;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.business.validate.ValidatorRuns;

/**
 * Runs two validators under submit on cfm_loanfeeshare, with a fixed table of loan bills and fee
 * bills placed before the bills under test. The share helper builds a full bill for org 1,
 * currency 1 (precision 2), dated across 2026, with a chosen frequency and entry list. Tests drop
 * fields or change entries to reach each rule, and count errors to show the other bills pass.
 */
class FeeShareValidatorTest {

    /**
     * Four quarterly periods of 2026; only the first has an end date, which the locked variant
     * below keys on.
     */
    private static final String QUARTERS = """
            "entryentity": [{"e_startdate": "2026-01-01", "e_enddate": "2026-03-31"}, {"e_startdate": "2026-04-01"},
             {"e_startdate": "2026-07-01"}, {"e_startdate": "2026-10-01"}]""";
    /**
     * Loans 10 and 20 are audited and loan 11 is status B. On loan 10, the fee rows for org 1 and
     * currency 1 total 300 + 100 = 400, while the org 2 and currency 2 rows (50 each) are left
     * out. Loan 20 has no fee rows, so its total is 0.
     */
    private static final String LOANS = """
            "cfm_loanbill": [{"id": 10, "billstatus": "C"}, {"id": 11, "billstatus": "B"}, {"id": 20, "billstatus": "C"}],
            "cfm_feebill": [{"loanbill": 10, "org": 1, "currency": 1, "amount": 300},
             {"loanbill": 10, "org": 1, "currency": 1, "amount": 100}, {"loanbill": 10, "org": 2, "currency": 1, "amount": 50},
             {"loanbill": 10, "org": 1, "currency": 2, "amount": 50}]""";

    /**
     * plugin is a class name inside the feeshare package; even the calculate validator runs under
     * submit here.
     */
    private static JsonNode run(String plugin, String bills, String ids) {
        return ValidatorRuns.run("feeshare." + plugin, "cfm_loanfeeshare", "submit",
                LOANS + ", \"cfm_loanfeeshare\": [" + bills + "]", ids, "");
    }

    /**
     * The id also makes the billno FS-<id>; loan becomes sourcebillid, and entries is spliced in
     * as raw JSON.
     */
    private static String share(int id, int loan, int feeAmount, String frequency, String entries) {
        return ("{\"id\": %d, \"billno\": \"FS-%d\", \"sourcebillid\": %d, \"org\": {\"id\": 1}, \"currency\": {\"id\": 1, "
                + "\"amtprecision\": 2}, \"feeamount\": %d, \"bizdate\": \"2026-01-01\", \"expiredate\": \"2026-12-31\", "
                + "\"sharefrequency\": \"%s\", %s}").formatted(id, id, loan, feeAmount, frequency, entries);
    }

    @Test
    void recalculationRefusedUnlessSaved() {
        // Status B is refused; rows with status A pass this rule in the next test.
        JsonNode out = run("FeeShareCalculateValidator", "{\"id\": 1, \"billno\": \"FS-1\", \"billstatus\": \"B\"}", "1");
        assertErrors(out, "FS-1", "只有单据状态为暂存时才能计算费用摊销。");
    }

    @Test
    void recalculationRefusedWhenDaysAreShared() {
        // FS-1 has 3 days already shared and is refused, while FS-2 with day 0 passes.
        JsonNode out = run("FeeShareCalculateValidator", """
                {"id": 1, "billno": "FS-1", "billstatus": "A", "day": 3}, {"id": 2, "billno": "FS-2", "billstatus": "A", "day": 0}""",
                "1, 2");
        assertErrors(out, "FS-1", "存在已审核的费用摊销单据，不支持重新计算。");
        assertEquals(1, out.at("/errors").size());
    }

    @Test
    void submitRefusedWhenSharedAmountDiffersFromFeeTotal() {
        // Fee amount 300 against the 400 total of org 1 and currency 1 on loan 10; the message
        // shows the total with two decimals.
        JsonNode out = run("FeeShareSubmitValidator", share(1, 10, 300, "quarter", QUARTERS), "1");
        assertErrors(out, "FS-1", "摊销费用金额不等于可摊销费用总额400.00，请重新计算。");
    }

    @Test
    void submitNeedsEntriesAuditedSourceLoanAndCurrency() {
        // FS-1 has an empty entry list, FS-2 points at loan 99, which does not exist, and FS-3 at
        // loan 11, status B. FS-4 carries only id, billno and day. FS-5 uses audited loan 20 but
        // has no currency.
        JsonNode out = run("FeeShareSubmitValidator", String.join(",", share(1, 10, 400, "quarter", "\"entryentity\": []"),
                share(2, 99, 400, "quarter", QUARTERS), share(3, 11, 400, "quarter", QUARTERS),
                "{\"id\": 4, \"billno\": \"FS-4\", \"day\": 5}", """
                {"id": 5, "billno": "FS-5", "sourcebillid": 20, "org": {"id": 1}, %s}""".formatted(QUARTERS)),
                "1, 2, 3, 4, 5");
        assertErrors(out, "FS-1", "摊销明细不能为空。");
        assertErrors(out, "FS-2", "费用摊销单“FS-2”的来源提款单不存在，不能提交。");
        assertErrors(out, "FS-3", "费用摊销单“FS-3”的来源提款单不是已审核状态，不能提交。");
        assertErrors(out, "FS-5", "币种不能为空。");
        // Four bills err; FS-4 raises nothing.
        assertEquals(4, out.at("/errors").size());
    }

    @Test
    void submitChecksLaterShareBillsZeroFeeTotalAndPeriodCount() {
        // Marks the first quarter, the only entry with an end date of 2026-03-31, as locked.
        String locked = QUARTERS.replace("\"2026-03-31\"}", "\"2026-03-31\", \"e_islock\": true}");
        // Rows 9 and 8 are sibling bills on loans 10 and 20. FS-1 has a fee of 400, is locked
        // through 2026-03-31, and its sibling starts 2026-01-01, so it passes. FS-2 has no locked
        // entry and a zero total on loan 20, and lists four quarters under halfyear. FS-3, on loan
        // 10, has three entries under halfyear with the first locked.
        JsonNode out = run("FeeShareSubmitValidator", String.join(",", share(1, 10, 400, "quarter", locked),
                "{\"id\": 9, \"sourcebillid\": 10, \"periodstartdate\": \"2026-01-01\"}",
                share(2, 20, 0, "halfyear", QUARTERS), "{\"id\": 8, \"sourcebillid\": 20, \"periodstartdate\": \"2025-01-01\"}",
                share(3, 10, 400, "halfyear", """
                "entryentity": [{"e_startdate": "2026-01-01", "e_enddate": "2026-03-31", "e_islock": true},
                 {"e_startdate": "2026-04-01"}, {"e_startdate": "2026-10-01"}]""")), "1, 2, 3");
        // FS-2 gets all three messages, even though its sibling starts in 2025.
        assertErrors(out, "FS-2", "最后锁定期间之后存在其他费用摊销单，不能提交。", "费用摊销单“FS-2”的来源提款单可摊销费用总额为0，不能提交。",
                "摊销明细期数与按摊销频率计算的期数不一致，请重新计算。");
        // Only FS-2 errs.
        assertEquals(1, out.at("/errors").size());
    }
}
