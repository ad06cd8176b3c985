/*
 * Tests the save check of batch interest bills (LoanIntBillBatchSaveValidator and its base
 * AbstractBillBatchSaveValidator): loans held by another pending payment batch, empty entries, and
 * each row's pay-interest date against its loan's last repayment and, paying by plan, its earliest
 * unexecuted plan row.
 */
package kd.tmc.cfm.business.validate.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.Runs;

/**
 * Runs the batch-save validator on cfm_intbill_batch_loan rows, whose entry rows point at
 * cfm_loanbill rows by loanbillid, and compares the whole errors object keyed by batch number.
 * Loan rows supply the last repayment date, the data source, the pay-by-plan switch and plan rows.
 * Batch rows supply status, the pre-accrual and auto switches, and each row's pay-interest date.
 * Batches left out of ids serve only as other pending batches.
 */
class InterestBatchValidatorTest {

    /**
     * One unexecuted plan row (repaystate 0) due 2026-04-01 with 100 still unpaid.
     */
    private static final String PLAN = "{\"exrepaymentdate\":\"2026-04-01\",\"enotrepayamount\":100,\"repaystate\":0}";

    /**
     * ids picks the batches to save; the loans and batches strings are spliced into their tables
     * unchanged.
     */
    private static void assertErrors(String ids, String loans, String batches, String expected) throws Exception {
        assertEquals(new ObjectMapper().readTree(expected), Runs.run("""
                {"entity":"cfm_intbill_batch_loan","ids":[%s],"data":{"cfm_loanbill":[%s],"cfm_intbill_batch_loan":[%s]},
                 "plugins":["kd.tmc.cfm.business.validate.interestbill.LoanIntBillBatchSaveValidator"]}""".formatted(ids, loans, batches))
                .get("errors"));
    }

    @Test
    void payIntDateBeforeLastRepayDateIsRefused() throws Exception {
        // The pay date 2026-02-28 is one day before the last repayment on 2026-03-01; the message
        // numbers the row as 1 and quotes that date.
        assertErrors("1", """
                {"id":11,"billno":"LB-1","lastrepaydate":"2026-03-01"}""","""
                {"id":1,"billno":"IBB-1","entry":[{"loanbillid":11,"payintdate":"2026-02-28"}]}""",
                "{\"IBB-1\":[\"第1行，提款单“LB-1”的付息日期应晚于或等于最近还款日“2026-03-01”。\"]}");
    }

    @Test
    void rowNumberBondWordingEqualDateNoRepayDateAndEmptyEntry() throws Exception {
        // IBB-2 row 1 pays LB-3 on its last repayment date, which passes; row 2 pays bond BD-2 a
        // day early, so the message numbers row 2 and uses bond wording. IBB-3 has no entry, and
        // IBB-4 pays LB-4, which has no last repayment date and passes.
        assertErrors("2,3,4", """
                {"id":12,"billno":"BD-2","datasource":"bond","lastrepaydate":"2026-03-01"},
                {"id":13,"billno":"LB-3","lastrepaydate":"2026-03-01"},{"id":14,"billno":"LB-4"}""","""
                {"id":2,"billno":"IBB-2","entry":[{"loanbillid":13,"payintdate":"2026-03-01"},{"loanbillid":12,"payintdate":"2026-02-28"}]},
                {"id":3,"billno":"IBB-3"},{"id":4,"billno":"IBB-4","entry":[{"loanbillid":14,"payintdate":"2026-01-01"}]}""",
                "{\"IBB-2\":[\"第2行，发行单“BD-2”的付息日期应晚于或等于最近还款日“2026-03-01”。\"],\"IBB-3\":[\"结息记录分录不能为空。\"]}");
    }

    @Test
    void loanHeldByAnotherPendingPaymentBatchIsRefused() throws Exception {
        // Loan 11 is also in IBB-7, status B, not pre-accrual, so IBB-1 is refused. Loan 12 sits
        // only in pre-accrual IBB-8 and audited IBB-9, and neither blocks IBB-2.
        assertErrors("1,2", """
                {"id":11,"billno":"LB-1"},{"id":12,"billno":"LB-2"}""","""
                {"id":1,"billno":"IBB-1","billstatus":"A","ispreint":false,"entry":[{"loanbillid":11,"payintdate":"2026-03-01"}]},
                {"id":2,"billno":"IBB-2","billstatus":"A","ispreint":false,"entry":[{"loanbillid":12,"payintdate":"2026-03-01"}]},
                {"id":7,"billno":"IBB-7","billstatus":"B","ispreint":false,"entry":[{"loanbillid":11}]},
                {"id":8,"billno":"IBB-8","billstatus":"B","ispreint":true,"entry":[{"loanbillid":12}]},
                {"id":9,"billno":"IBB-9","billstatus":"C","ispreint":false,"entry":[{"loanbillid":12}]}""",
                "{\"IBB-1\":[\"LB-1存在正在处理的批量收息/付息操作，请先完成后再操作。\"]}");
    }

    @Test
    void byPlanPayIntDateCannotPassEarliestUnexecutedPlan() throws Exception {
        // LB-1's earliest row that is unexecuted and unpaid is due 2026-04-01. Auto batch IBB-1
        // pays a day later and is refused, while auto IBB-2 pays LB-4 on that very day and passes.
        // IBB-3 pays by-plan LB-2 on 04-02 and is refused; IBB-4 does the same for LB-3, which is
        // not by plan, and passes. IBB-5 pays by-plan LB-5 before its last repayment, which adds
        // the plan hint to the message.
        assertErrors("1,2,3,4,5", """
                {"id":11,"billno":"LB-1","repayplan_entry":[%1$s,{"exrepaymentdate":"2026-03-10","enotrepayamount":0,"repaystate":0},
                 {"exrepaymentdate":"2026-03-11","enotrepayamount":100,"repaystate":1},{"exrepaymentdate":"2026-05-01","enotrepayamount":100,"repaystate":0}]},
                {"id":12,"billno":"LB-2","payintbyplan":true,"repayplan_entry":[%1$s]},{"id":13,"billno":"LB-3","repayplan_entry":[%1$s]},
                {"id":14,"billno":"LB-4","repayplan_entry":[%1$s]},{"id":15,"billno":"LB-5","payintbyplan":true,"lastrepaydate":"2026-03-01"}"""
                .formatted(PLAN), """
                {"id":1,"billno":"IBB-1","isauto":true,"entry":[{"loanbillid":11,"payintdate":"2026-04-02"}]},
                {"id":2,"billno":"IBB-2","isauto":true,"entry":[{"loanbillid":14,"payintdate":"2026-04-01"}]},
                {"id":3,"billno":"IBB-3","entry":[{"loanbillid":12,"payintdate":"2026-04-02"}]},
                {"id":4,"billno":"IBB-4","entry":[{"loanbillid":13,"payintdate":"2026-04-02"}]},
                {"id":5,"billno":"IBB-5","entry":[{"loanbillid":15,"payintdate":"2026-02-01"}]}""",
                """
                {"IBB-1":["第1行，提款单“LB-1”有未执行的还款计划，不能操作“付息”。"],"IBB-3":["第1行，提款单“LB-2”有未执行的还款计划，不能操作“付息”。"],
                 "IBB-5":["第1行，提款单“LB-5”的付息日期应晚于或等于最近还款日“2026-03-01”，请维护付息计划。"]}""");
    }
}
