/*
 * Tests the loan bill checks before an automatic batch interest payment
 * (BatchLoanAutoInterestValidator) and before a push to interest pre-accrual
 * (ExecutePush2PreInstValidator).
 */
package kd.tmc.cfm.business.validate.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.Runs;

/**
 * Drives two loan-bill validators through one helper that builds a Runs.run request from entity,
 * ids, variables and data and compares the errors object keyed by bill number. Data templates hold
 * a bare LOAN token, replaced by the fields of an audited, drawn, confirmed ordinary loan, so each
 * row states only its differences. A row that lists a key again after LOAN, such as drawtype or
 * loantype, is expected to be judged by the later value. The pre-accrual end date is either pinned
 * through a variable or taken from the current date.
 */
class LoanBillValidatorTest {

    /**
     * These are the fields that satisfy the status, draw, confirm and loan-type rules, so a row
     * built from them alone passes those rules.
     */
    private static final String LOAN = "\"billstatus\":\"C\",\"drawtype\":\"drawed\",\"confirmstatus\":\"yetconfirm\",\"loantype\":\"loan\"";

    /**
     * String.replace swaps every occurrence of the text LOAN in data, so no other value in a
     * template may contain it.
     */
    private static void assertErrors(String validator, String entity, String ids, String variables, String data, String expected)
            throws Exception {
        assertEquals(new ObjectMapper().readTree(expected), Runs.run("""
                {"entity":"%s","ids":[%s],"variables":{%s},"data":{%s},
                 "plugins":["kd.tmc.cfm.business.validate.loanbill.%s"]}""".formatted(entity, ids, variables, data.replace("LOAN", LOAN), validator))
                .get("errors"));
    }

    /**
     * Automatic interest runs take no variables; entity decides which loan type the rows must
     * have.
     */
    private static void autoInterest(String entity, String ids, String data, String expected) throws Exception {
        assertErrors("BatchLoanAutoInterestValidator", entity, ids, "", data, expected);
    }

    /**
     * Pre-accrual always runs on cfm_loanbill; variables can pin or reshape the end date.
     */
    private static void preInterest(String ids, String variables, String data, String expected) throws Exception {
        assertErrors("ExecutePush2PreInstValidator", "cfm_loanbill", ids, variables, data, expected);
    }

    @Test
    void autoInterestRefusedWithPendingInterestBillAndBatch() throws Exception {
        // LB-1 calls interest in its product model; its interest bill is confirmed and its batches
        // are audited or of biztype invest, so it passes. LB-5 has an unconfirmed interest bill
        // and a status B loan batch, which gives both messages in that order.
        autoInterest("cfm_loanbill", "1,5", """
                "cfm_loanbill":[{"id":1,"billno":"LB-1",LOAN,"productfactory":{"id":7,"iscallint":true}},{"id":5,"billno":"LB-5",LOAN}],
                "cfm_interestbill":[{"sourcebillid":5,"confirmstatus":"waitconfirm"},{"sourcebillid":1,"confirmstatus":"yetconfirm"}],
                "cfm_intbill_batch_loan":[{"billstatus":"B","biztype":"loan","entry":[{"loanbillid":5}]},
                 {"billstatus":"C","biztype":"loan","entry":[{"loanbillid":1}]},{"billstatus":"A","biztype":"invest","entry":[{"loanbillid":1}]}]""",
                "{\"LB-5\":[\"该借款已存在未确认的付息单，不能重复付息。\",\"存在在途的批量付息单。\"]}");
    }

    @Test
    void autoInterestChecksStatusModelRepayWayAndEntity() throws Exception {
        // LB-2 breaks five rules: status B, unconfirmed, repayment way debx, model without
        // interest, and loan type bond under cfm_loanbill. LB-3 has datasource bond and no
        // drawtype, which brings bond wording. LB-4 is fully repaid, which passes the status rule,
        // but its repayment way is refused. LB-6, partly repaid with way bqhbdqhx, passes.
        autoInterest("cfm_loanbill", "2,3,4,6", """
                "cfm_loanbill":[{"id":2,"billno":"LB-2","billstatus":"B","drawtype":"drawed","confirmstatus":"waitconfirm",
                  "repaymentway":"debx","loantype":"bond","productfactory":{"id":8,"iscallint":false}},
                 {"id":3,"billno":"LB-3",LOAN,"drawtype":null,"repaymentway":"bqhblsbq","datasource":"bond"},
                 {"id":4,"billno":"LB-4",LOAN,"drawtype":"allpayment","repaymentway":"dqhblsbq"},
                 {"id":6,"billno":"LB-6",LOAN,"drawtype":"partpayment","repaymentway":"bqhbdqhx"}]""","""
                {"LB-2":["借款单据不是已审核状态，或不是已提款、部分还款、全部还款状态，不能付息。","借款单据的确认状态不为已确认，不能付息。",
                  "融资模型为不计息。","还款方式为等额本息、等额本金、等本等息时,不能进行付息操作。","实体名称:cfm_loanbill与贷款类型债券发行不匹配。"],
                 "LB-3":["债券单据不是已审核状态，或不是已提款、部分还款、全部还款状态，不能付息。","%1$s"],"LB-4":["%1$s"]}"""
                .formatted("还款方式为到期还本，利随本清或定期还本，利随本清时，不能进行自动批量付息操作。"));
        // Under cfm_loanbill_bond the check flips: BD-1 with an ordinary loan type is refused and
        // BD-2 with bond passes.
        autoInterest("cfm_loanbill_bond", "1,2", """
                "cfm_loanbill_bond":[{"id":1,"billno":"BD-1",LOAN},{"id":2,"billno":"BD-2",LOAN,"loantype":"bond"}]""",
                "{\"BD-1\":[\"实体名称:cfm_loanbill_bond与贷款类型普通贷款不匹配。\"]}");
    }

    @Test
    void preAccrualRefusedWhileLoanInPendingPreAccrualBatch() throws Exception {
        // PB-1, status A and pre-accrual, holds loan 1, so LB-1 is refused with PB-1 named. Loan 7
        // sits in audited pre-accrual PB-2 and in non-pre-accrual PB-3, and neither blocks it.
        preInterest("1,7", "", """
                "cfm_loanbill":[{"id":1,"billno":"LB-1","confirmstatus":"yetconfirm"},{"id":7,"billno":"LB-7","confirmstatus":"yetconfirm"}],
                "cfm_intbill_batch_loan":[{"billno":"PB-1","billstatus":"A","ispreint":true,"entry":[{"loanbillid":1}]},
                 {"billno":"PB-2","billstatus":"C","ispreint":true,"entry":[{"loanbillid":7}]},
                 {"billno":"PB-3","billstatus":"B","ispreint":false,"entry":[{"loanbillid":7}]}]""",
                "{\"LB-1\":[\"单据LB-1存在未审核的批量付息/收息预提单PB-1，请先处理。\"]}");
    }

    @Test
    void preAccrualChecksConfirmRepayWayEndDateAndEntity() throws Exception {
        // calIntEndate_unittest pins this accrual's end at 2026-03-31. LB-2 is unconfirmed and
        // LB-3 repays by debj. LB-4's last end is equal to 2026-03-31, and LB-5's is earlier but
        // its loan type is bond. LB-6's is earlier too, yet this fully repaid loan with a last
        // repayment of 2026-03-20 is still refused. LB-8, a bond by datasource, ends after it.
        preInterest("2,3,4,5,6,8", "\"calIntEndate_unittest\":\"2026-03-31\"", """
                "cfm_loanbill":[{"id":2,"billno":"LB-2","confirmstatus":"waitconfirm","repaymentway":"debj"},
                 {"id":3,"billno":"LB-3","confirmstatus":"yetconfirm","repaymentway":"debj"},
                 {"id":4,"billno":"LB-4","confirmstatus":"yetconfirm","endpreinstdate":"2026-03-31"},
                 {"id":5,"billno":"LB-5","confirmstatus":"yetconfirm","endpreinstdate":"2026-03-30","loantype":"bond"},
                 {"id":6,"billno":"LB-6","confirmstatus":"yetconfirm","endpreinstdate":"2026-03-25","drawtype":"allpayment","lastrepaydate":"2026-03-20"},
                 {"id":8,"billno":"LB-8","confirmstatus":"yetconfirm","endpreinstdate":"2026-04-30","datasource":"bond"}]""","""
                {"LB-2":["借款单据的确认状态不为已确认，不能预提利息。"],"LB-3":["LB-3单据还款方式为等额本息或等额本金或等本等息，不能进行预提操作。"],
                 "LB-4":["借款单据LB-4%1$s"],"LB-5":["实体名称:cfm_loanbill与贷款类型债券发行不匹配。"],"LB-6":["借款单据LB-6%1$s"],"LB-8":["债券单据LB-8%1$s"]}"""
                .formatted("的上次预提截止日期不早于本次预提截止日期，不能预提利息。"));
    }

    @Test
    void preAccrualEndDateComesFromPeriodOptions() throws Exception {
        // Last day of the current month; in a 31-day month this is day 31.
        LocalDate monthEnd = LocalDate.now().withDayOfMonth(LocalDate.now().lengthOfMonth());
        // The 15th of the previous month.
        LocalDate lastMonth15 = LocalDate.now().minusMonths(1).withDayOfMonth(15);
        String loans = """
                "cfm_loanbill":[{"id":1,"billno":"LB-1","confirmstatus":"yetconfirm","endpreinstdate":"%s"},
                 {"id":2,"billno":"LB-2","confirmstatus":"yetconfirm","endpreinstdate":"%s"}]""";
        String expected = "{\"LB-1\":[\"借款单据LB-1的上次预提截止日期不早于本次预提截止日期，不能预提利息。\"]}";
        // Without variables the end date is expected to be month end: LB-1, whose last end is that
        // day, is refused, and LB-2, a day earlier, passes.
        preInterest("1,2", "", loans.formatted(monthEnd, monthEnd.minusDays(1)), expected);
        // With preperiod lastmonth and preenddayparam 15 the end date moves to the 15th of last
        // month, and the same pair gives the same result.
        preInterest("1,2", "\"preperiod\":\"lastmonth\",\"preenddayparam\":\"15\"", loans.formatted(lastMonth15, lastMonth15.minusDays(1)), expected);
    }
}
