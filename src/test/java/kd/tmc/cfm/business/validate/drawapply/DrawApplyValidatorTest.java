/* Tests DrawApplyBillPush2LoanBillValidator and DrawApplyBillSubmitValidator: draw applications on push and submit. */
package kd.tmc.cfm.business.validate.drawapply;

import static kd.tmc.cfm.business.validate.ValidatorRuns.assertErrors;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.business.validate.ValidatorRuns;

/**
 * Covers two validators over cfm_drawapply. One runs on push and needs an audited application with
 * no loan bill made from it yet. The other runs on submit and checks the planned draw amount and
 * date against the application's contract. The submit helper puts the shared CONTRACT object into
 * each bill template, so its undrawn amount and term are the baseline for most rows.
 */
class DrawApplyValidatorTest {

    /**
     * Contract 50 has 500 undrawn and a term of 2026-01-01 to 2026-06-30, with no renewal expiry
     * date.
     */
    private static final String CONTRACT = """
            "loancontractbill": {"id": 50, "notdrawamount": 500, "startdate": "2026-01-01", "enddate": "2026-06-30"}""";

    private static JsonNode push(String data, String ids) {
        return ValidatorRuns.run("drawapply.DrawApplyBillPush2LoanBillValidator", "cfm_drawapply", "push", data, ids, "");
    }

    /**
     * bills is a format template whose %s or %1$s slots take CONTRACT; a template with no slot,
     * like DA-6, stays unchanged.
     */
    private static JsonNode submit(String bills, String ids) {
        return ValidatorRuns.run("drawapply.DrawApplyBillSubmitValidator", "cfm_drawapply", "submit",
                "\"cfm_drawapply\": [" + bills.formatted(CONTRACT) + "]", ids, "");
    }

    @Test
    void pushRefusedForUnauditedApplication() {
        // Status B, where the push needs C.
        JsonNode out = push("""
                "cfm_drawapply": [{"id": 1, "billno": "DA-1", "billstatus": "B"}]""", "1");
        assertErrors(out, "DA-1", "已审核的单据才能进行生成提款单操作。");
    }

    @Test
    void pushRefusedWhenLoanBillAlreadyMadeFromApplication() {
        // LB-7 points back at application 1 through drawapplybill, so DA-1 is refused; DA-2 is
        // audited and unlinked.
        JsonNode out = push("""
                "cfm_loanbill": [{"id": 70, "billno": "LB-7", "drawapplybill": {"id": 1}}],
                "cfm_drawapply": [{"id": 1, "billno": "DA-1", "billstatus": "C"}, {"id": 2, "billno": "DA-2", "billstatus": "C"}]""",
                "1, 2");
        assertErrors(out, "DA-1", "该提款申请单已存在关联的“提款单”，不能进行此操作。");
        assertEquals(1, out.at("/errors").size());
    }

    @Test
    void submitRefusesDrawAboveUndrawnContractAmount() {
        // 500.01 is one cent over the 500 undrawn; exactly 500 passes, as DA-1 in the next test
        // shows.
        JsonNode out = submit("""
                {"id": 1, "billno": "DA-1", "predrawamount": 500.01, "predrawdate": "2026-03-01", %s}""", "1");
        assertErrors(out, "DA-1", "申请提款金额必须小于等于剩余未提款金额。");
    }

    @Test
    void submitNeedsDrawDateWithinContractOrRenewalTerm() {
        // DA-1 has no date. DA-2 draws on 2026-12-31, after the contract end but equal to its
        // renewal expiry, and passes. DA-3 is one day past the end with no renewal, and DA-4 is
        // one day before the start. DA-5 falls on the start date, and DA-6 has neither contract
        // nor date.
        JsonNode out = submit("""
                {"id": 1, "billno": "DA-1", "predrawamount": 500, %1$s},
                {"id": 2, "billno": "DA-2", "predrawamount": 1, "predrawdate": "2026-12-31", "loancontractbill": {"id": 50,
                 "notdrawamount": 500, "enddate": "2026-06-30", "renewalexpiredate": "2026-12-31"}},
                {"id": 3, "billno": "DA-3", "predrawamount": 1, "predrawdate": "2026-07-01", %1$s},
                {"id": 4, "billno": "DA-4", "predrawamount": 1, "predrawdate": "2025-12-31", %1$s},
                {"id": 5, "billno": "DA-5", "predrawamount": 1, "predrawdate": "2026-01-01", %1$s},
                {"id": 6, "billno": "DA-6", "predrawamount": 9999}""", "1, 2, 3, 4, 5, 6");
        assertErrors(out, "DA-1", "预计提款日期不能为空。");
        assertErrors(out, "DA-3", "预计提款日期不能晚于合同结束日期或展期后到期日期。");
        assertErrors(out, "DA-4", "预计提款日期不能早于合同开始日期。");
        // Three errors: DA-2, DA-5 and even DA-6, with its 9999 and no date, pass.
        assertEquals(3, out.at("/errors").size());
    }
}
