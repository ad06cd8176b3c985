/*
 * Tests the unaudit check of fee amortisation bills (FeeShareUnAuditValidator): the bill's status,
 * vouchered bills of the same loan from the day before its period start, and unaudited bills of
 * the same loan.
 */
package kd.tmc.cfm.business.validate.feeshare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.Runs;

/**
 * Sends cfm_loanfeeshare rows through Runs.run with this validator as the only plugin, and
 * compares the whole errors object, keyed by bill number, with the expected JSON. Rows are grouped
 * into loans by sourcebillid. Rows left out of ids are not unaudited themselves but serve as the
 * siblings the check reads.
 */
class FeeShareUnAuditValidatorTest {

    private static final String VOUCHERED = "后续期间存在已生成凭证的费用摊销单，不能反审核。";
    private static final String PENDING = "同一提款单存在未审核的费用摊销单，不能反审核。";

    /**
     * Comparing readTree results makes key order and spacing irrelevant, but a missing or extra
     * bill or message fails the test.
     */
    private static void assertErrors(String ids, String shares, String expected) throws Exception {
        JsonNode out = Runs.run("""
                {"entity":"cfm_loanfeeshare","ids":[%s],"data":{"cfm_loanfeeshare":[%s]},
                 "plugins":["kd.tmc.cfm.business.validate.feeshare.FeeShareUnAuditValidator"]}""".formatted(ids, shares));
        assertEquals(new ObjectMapper().readTree(expected), out.get("errors"));
    }

    @Test
    void unauditRefusedWhenLaterShareOfLoanIsVouchered() throws Exception {
        // FS-2 shares loan 500 with FS-1, starts later and has a voucher, so it blocks FS-1; FS-3
        // is on loan 600 and plays no part.
        assertErrors("1", """
                {"id":1,"billno":"FS-1","billstatus":"C","sourcebillid":500,"periodstartdate":"2026-03-01"},
                {"id":2,"billno":"FS-2","billstatus":"C","sourcebillid":500,"periodstartdate":"2026-04-01","isvoucher":true},
                {"id":3,"billno":"FS-3","billstatus":"A","sourcebillid":600,"periodstartdate":"2026-03-01"}""",
                "{\"FS-1\":[\"" + VOUCHERED + "\"]}");
    }

    @Test
    void statusVoucherThresholdAndPendingSharesOfSameLoan() throws Exception {
        // FS-1 is status B and is expected with the status message alone, although FS-2 on its
        // loan has a voucher. FS-3 starts 2026-03-01; one day earlier is 2026-02-28, FS-4's start,
        // so vouchered FS-4 counts. On loan 700, vouchered FS-7 starts 2026-02-27, two days
        // before, and is not expected to block; FS-8 is status A, which brings PENDING for FS-5.
        assertErrors("1,3,5", """
                {"id":1,"billno":"FS-1","billstatus":"B","sourcebillid":500,"periodstartdate":"2026-03-01"},
                {"id":2,"billno":"FS-2","billstatus":"A","sourcebillid":500,"periodstartdate":"2026-04-01","isvoucher":true},
                {"id":3,"billno":"FS-3","billstatus":"C","sourcebillid":600,"periodstartdate":"2026-03-01"},
                {"id":4,"billno":"FS-4","billstatus":"C","sourcebillid":600,"periodstartdate":"2026-02-28","isvoucher":true},
                {"id":5,"billno":"FS-5","billstatus":"C","sourcebillid":700,"periodstartdate":"2026-03-01"},
                {"id":7,"billno":"FS-7","billstatus":"C","sourcebillid":700,"periodstartdate":"2026-02-27","isvoucher":true},
                {"id":8,"billno":"FS-8","billstatus":"A","sourcebillid":700,"periodstartdate":"2026-05-01","isvoucher":false}""",
                "{\"FS-1\":[\"单据状态为“已提交”，只有已审核的单据才能反审核。\"],\"FS-3\":[\"" + VOUCHERED + "\"],\"FS-5\":[\"" + PENDING + "\"]}");
    }
}
