/* Tests BondBillLimitOccupyValidator: a bond bill occupies only an audited, enabled, valid limit with enough amount. */
package kd.tmc.cfm.business.validate.bond;

import static kd.tmc.cfm.business.validate.ValidatorRuns.assertErrors;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.business.validate.ValidatorRuns;

/**
 * Runs the validator under submit on cfm_loanbill_bond against two fixed bond limits, then checks
 * which bill numbers get which messages. Limit 1 is audited (status C), enabled, valid through
 * 2026, with 200 available and 300 already held by bill 2 in its entry. Limit 2 is status B,
 * disabled, expires 2026-06-30 and is marked isnolimit. Each bill names its limit through
 * occupybondlimit, and the error count shows that the bills not named pass.
 */
class BondBillLimitOccupyValidatorTest {

    /**
     * Puts the given bill objects after the fixed limit table; ids is the comma list of bills the
     * operation acts on, and no variables are passed.
     */
    private static JsonNode occupy(String bills, String ids) {
        return ValidatorRuns.run("bond.BondBillLimitOccupyValidator", "cfm_loanbill_bond", "submit", """
                "bdim_bond_limit": [{"id": 1, "status": "C", "enable": "1", "effectdate": "2026-01-01", "expirydate": "2026-12-31",
                  "availamt": 200, "entry": [{"limitbillid": 2, "limitadvanceamt": 300}]},
                 {"id": 2, "status": "B", "enable": "0", "effectdate": "2026-01-01", "expirydate": "2026-06-30", "isnolimit": true}],
                "cfm_loanbill_bond": [%s]""".formatted(bills), ids, "");
    }

    @Test
    void drawBeyondAvailableLimitIsRefused() {
        // Bill 3 holds nothing in limit 1's entry, so its 201 is checked against the 200 available
        // alone and is one over.
        JsonNode out = occupy("""
                {"id": 3, "billno": "BB-3", "bizdate": "2026-06-01", "drawamount": 201, "occupybondlimit": {"id": 1}}""", "3");
        assertErrors(out, "BB-3", "注册额度可用额度不足，请修改占用注册额度。");
    }

    @Test
    void limitMustBeAuditedEnabledAndValidAndCountsAmountHeldByTheBill() {
        // BB-2 may draw 500 on limit 1 because 200 available plus the 300 it already holds gives
        // 500, and its date equals the expiry date. BB-4 draws exactly 200 on the effective date.
        // BB-5 has no limit, and BB-6 is one day before the effective date.
        JsonNode out = occupy("""
                {"id": 1, "billno": "BB-1", "bizdate": "2026-07-01", "drawamount": 999, "occupybondlimit": {"id": 2}},
                {"id": 2, "billno": "BB-2", "bizdate": "2026-12-31", "drawamount": 500, "occupybondlimit": {"id": 1}},
                {"id": 4, "billno": "BB-4", "bizdate": "2026-01-01", "drawamount": 200, "occupybondlimit": {"id": 1}},
                {"id": 5, "billno": "BB-5", "bizdate": "2025-12-31", "drawamount": 9999},
                {"id": 6, "billno": "BB-6", "bizdate": "2025-12-31", "drawamount": 1, "occupybondlimit": {"id": 1}}""",
                "1, 2, 4, 5, 6");
        // BB-1 fails all three of limit 2's status, enable and date rules; it draws 2026-07-01,
        // one day after limit 2 expires.
        assertErrors(out, "BB-1", "单据状态不是已审核", "使用状态不可用", "发行日期不在发行额度有效期内");
        assertErrors(out, "BB-6", "发行日期不在发行额度有效期内");
        // Only BB-1 and BB-6 err, so both ends of the validity period are inclusive and an
        // exact-fit amount passes.
        assertEquals(2, out.at("/errors").size());
    }
}
