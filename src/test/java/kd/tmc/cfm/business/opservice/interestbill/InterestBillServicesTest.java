/*
 * Interest bill services through the runner: interest calculation from the loan bill (overdue days,
 * due date, repaid principal), audit with auto-confirm and write-off, confirm with settle info and
 * attachments, unaudit; the loan bill's interest record and last accrual end written back after the
 * commit; rollback.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.Runs;

/**
 * Drives the four interest bill plugins (calculation, audit, confirm, unaudit) through the runner
 * on in-memory store data, then checks the resulting records and the follow-up operations they
 * request. Each test builds store JSON from the LOAN, CALC, CONFIRM and UNAUDIT templates and
 * calls op. It reads fields back with bill and loan, which render them as pipe-joined strings, and
 * with ops, which lists the write-off and unwrite-off calls. Most amounts follow principal times
 * rate percent times days over 360, so 100000 at 3.6 for 89 days gives 890.
 */
class InterestBillServicesTest {

    /**
     * Entry columns in the order row expands them, so an expected row string lists seq, start,
     * end, days, principal, rate, day basis, interest, and the running totals before and after
     * this row.
     */
    private static final String ROW = "seq,inststartdate,instenddate,instdays,instprincipalamt,rate,ratetrandays,instamt,lasttotalint,totalint";
    /**
     * Loan 11 is left without its closing brace, so callers can append fields such as
     * interest_entry before closing it; it has 100000 outstanding at 3.6 percent.
     */
    private static final String LOAN = """
            {"id":11,"bizdate":"2026-01-01","expiredate":"2026-12-31","loanrate":3.6,"notrepayamount":100000""";
    /**
     * Shared calculation fields spliced into each interest bill: interest-only category, period
     * 2026-01-01 to 2026-03-31 and conversion rate 1. A key repeated later in the same object,
     * such as convertrate 2, is the one the run uses.
     */
    private static final String CALC = """
            "instbillctg":"payinterst","startinstdate":"2026-01-01","bizdate":"2026-03-31","convertrate":1""";

    /**
     * The run request carries the store data, bill ids, operation variables and the fully
     * qualified plugin. It runs as user 1001, which audit and confirm record as the confirmer.
     */
    private static JsonNode op(String service, String vars, String data, String ids) {
        return Runs.run("""
                {"data":{%s},"entity":"cfm_interestbill","ids":[%s],"variables":{%s},"user":1001,
                 "plugins":["kd.tmc.cfm.business.opservice.interestbill.%s"]}""".formatted(data, ids, vars, service));
    }

    /** Fields (or paths a/0/b) of the records with those ids, joined by "|"; numbers plain, arrays by size. */
    private static String f(JsonNode out, String entity, String fields, long... ids) {
        // Values are joined with "|", so an empty field shows as two bars in a row.
        StringJoiner values = new StringJoiner("|");
        // Ids are visited in the caller's order, so the output follows that order rather than the
        // store order.
        for (long id : ids) {
            for (JsonNode r : out.at("/store/" + entity)) {
                // A record with another id iterates over an empty array, so only the record with
                // this id contributes values.
                for (String name : r.path("id").asLong() == id ? fields.split(",") : new String[0]) {
                    JsonNode v = r.at("/" + name);
                    // A missing path prints as empty text and a JSON null prints as null, which
                    // the tests use to tell an absent field from a cleared one. Numbers drop
                    // trailing zeros, so 1000.00 prints as 1000, and an array prints its size.
                    values.add(v.isArray() ? "" + v.size() : v.isNumber() ? v.decimalValue().stripTrailingZeros().toPlainString() : v.asText());
                }
            }
        }
        return values.toString();
    }

    private static String bill(JsonNode out, String fields, long... ids) {
        return f(out, "cfm_interestbill", fields, ids);
    }

    private static String loan(JsonNode out, long id, String fields) {
        return f(out, "cfm_loanbill", fields, id);
    }

    private static String row(int i) {
        // Every column gets the entrys/i/ prefix, so row(1) starts with
        // entrys/1/seq,entrys/1/inststartdate. Adding a comma in front and cutting it off
        // afterwards lets the first column get the prefix too.
        return ("," + ROW).replace(",", ",entrys/" + i + "/").substring(1);
    }

    private static List<String> ops(JsonNode out) {
        List<String> list = new ArrayList<>();
        // Key, ids array and variables object are written back to back, e.g.
        // writeoff[21]{"settleinfo":"S"}.
        out.at("/operations").forEach(o -> list.add(o.path("key").asText() + o.path("ids") + o.path("variables")));
        return list;
    }

    @Test
    void calcFillsAmountsAndDetailFromLoanBill() {
        // 89 days from 2026-01-01 to 2026-03-31 on 100000 at 3.6 percent, on a 360-day basis, give
        // 890; convertrate 2 doubles that to 1780.
        JsonNode out = op("InterestCalService", "", """
                "cfm_loanbill":[%s}],"cfm_interestbill":[{"id":21,"sourcebillid":11,%s,"convertrate":2}]""".formatted(LOAN, CALC), "21");
        assertEquals("890|890|1780|1", bill(out, "predictinstamt,actualinstamt,convertintamt,entrys", 21));
        assertEquals("1|2026-01-01|2026-03-31|89|100000|3.6|360|890|0|890", bill(out, row(0), 21));
    }

    @Test
    void calcCountsOverdueDaysOnlyWithCalcoverintPastTheDueDate() {
        // Loan template taking an id and extra fields, due on 2026-02-28.
        String loan = """
                {"id":%d,"bizdate":"2026-01-01","expiredate":"2026-02-28","loanrate":3.6,"notrepayamount":100000%s}""";
        JsonNode out = op("InterestCalService", "", """
                "cfm_loanbill":[%s,%s,%s],"cfm_interestbill":[{"id":21,"sourcebillid":11,"calcoverint":true,%s},
                {"id":22,"sourcebillid":11,"calcoverint":false,%4$s},{"id":23,"sourcebillid":12,"calcoverint":true,%4$s},
                {"id":24,"sourcebillid":13,"calcoverint":true,%4$s},{"id":25,"sourcebillid":11,"calcoverint":true,%4$s,"startinstdate":"2026-03-01"}]"""
                .formatted(loan.formatted(11, ",\"overduerate\":5.4"), loan.formatted(12, ""),
                        loan.formatted(13, ",\"overduerate\":5.4,\"renewalexpiredate\":\"2026-06-30\""), CALC), "21,22,23,24,25");
        // Bill 21 splits at the due date: 58 days at 3.6 give 580, then 31 overdue days at the
        // overdue rate 5.4 give 465, for a running total of 1045.
        assertEquals("1045|1045|2", bill(out, "predictinstamt,actualinstamt,entrys", 21));
        assertEquals("1|2026-01-01|2026-02-28|58|100000|3.6|360|580|0|580", bill(out, row(0), 21));
        assertEquals("2|2026-02-28|2026-03-31|31|100000|5.4|360|465|580|1045", bill(out, row(1), 21));
        // Without calcoverint, interest stops at the due date. Loan 12 has no overdue rate, so its
        // second row keeps 3.6 (310). Loan 13's renewal date of 2026-06-30 moves the due date past
        // the period, leaving a single row.
        assertEquals("580|1", bill(out, "predictinstamt,entrys", 22));
        assertEquals("890|3.6|310", bill(out, "predictinstamt,entrys/1/rate,entrys/1/instamt", 23));
        assertEquals("890|1", bill(out, "predictinstamt,entrys", 24));
        // A period that starts after the due date is all overdue: 30 days at 5.4 give 450.
        assertEquals("450|1|2026-03-01|30|5.4", bill(out, "predictinstamt,entrys,entrys/0/inststartdate,entrys/0/instdays,entrys/0/rate", 25));
    }

    @Test
    void calcKeepsActualAmountRoundsToCurrencyAndEndsAtFullRepayment() {
        JsonNode out = op("InterestCalService", "", """
                "cfm_loanbill":[%s},{"id":12,"bizdate":"2026-01-01","loanrate":3.6,"amount":1000,"drawtype":"allpayment",
                "lastrepaydate":"2026-03-01","currency":{"id":1,"amtprecision":0}}],"cfm_interestbill":[{"id":21,"sourcebillid":11,%s,
                "actualinstamt":800,"intyearrate":null,"preintyearrate":null},{"id":22,"sourcebillid":11,%2$s,"convertrate":0},
                {"id":23,"sourcebillid":12,%2$s},{"id":24,"sourcebillid":11,%2$s,"bizdate":"2026-01-01","predictinstamt":7}]"""
                .formatted(LOAN, CALC), "21,22,23,24");
        // The given actualinstamt of 800 is kept, and the empty year rate is derived from it: 800
        // / 100000 * 360 / 89 * 100 = 3.235955. The preset rate takes the loan's 3.6.
        assertEquals("890|800||3.235955|3.6", bill(out, "predictinstamt,actualinstamt,convertintamt,intyearrate,preintyearrate", 21));
        // With convertrate 0, the converted amount equals the actual amount.
        assertEquals("890|890", bill(out, "actualinstamt,convertintamt", 22));
        // Loan 12 was fully repaid on 2026-03-01, so the period ends there: 1000 at 3.6 for 59
        // days is 5.9, rounded to 6 at amount precision 0.
        assertEquals("6|2026-03-01|1000", bill(out, "predictinstamt,entrys/0/instenddate,entrys/0/instprincipalamt", 23));
        // When the bill date equals the start date, the bill stays as given: the preset 7 remains
        // and no actual amount or entries appear.
        assertEquals("7||", bill(out, "predictinstamt,actualinstamt,entrys", 24));
    }

    @Test
    void calcPrincipalAndInterestBillOnRepaidPrincipalFromLastSettledDate() {
        // Only repayment rows for loan 11 count (300 + 200 = 500). The period starts at the last
        // interest entry's end, 2026-02-01, so 58 days at 3.6 give 2.9.
        JsonNode out = op("InterestCalService", "", """
                "cfm_loanbill":[%s,"interest_entry":[{"e_enddate":"2026-02-01"}]}],"cfm_repaymentbill":[{"id":91,"loans":[
                {"e_loanbill":11,"e_repayamount":300},{"e_loanbill":12,"e_repayamount":50},{"e_loanbill":11,"e_repayamount":200}]}],
                "cfm_interestbill":[{"id":21,"sourcebillid":11,%s,"instbillctg":"payprinandinte","repaymentid":91}]""".formatted(LOAN, CALC), "21");
        assertEquals("2.9|1|2026-02-01|58|500", bill(out, "predictinstamt,entrys,entrys/0/inststartdate,entrys/0/instdays,entrys/0/instprincipalamt", 21));
    }

    @Test
    void auditAutoConfirmsAndWritesOffOutGroupBill() {
        // The settleinfo variable is passed unchanged to the write-off request.
        JsonNode out = op("InterestBillAuditService", "\"settleinfo\":\"S\"", """
                "cfm_loanbill":[%s}],"cfm_interestbill":[{"id":21,"billno":"IB-1","sourcebillid":11,"instbillctg":"payinterst",
                "lendernature":"outgroup","endinstdate":"2026-03-31","actualinstamt":890}]""".formatted(LOAN), "21");
        assertEquals("yetconfirm|1001", bill(out, "confirmstatus,confirmer", 21));
        assertEquals(List.of("writeoff[21]{\"settleinfo\":\"S\"}"), ops(out));
        // The audited bill is written back as the loan's first interest row, with its id, number,
        // end date and amount.
        assertEquals("1|1|21|IB-1|2026-03-31|890", loan(out, 11, "interest_entry,interest_entry/0/seq,interest_entry/0/e_intbillid,"
                + "interest_entry/0/e_intbillno,interest_entry/0/e_enddate,interest_entry/0/e_instamt"));
    }

    @Test
    void auditAutoConfirmRulesBySettleCenterCategoryAndRepayVariable() {
        String bills = """
                "cfm_loanbill":[%s},{"id":12}],"cfm_interestbill":[
                {"id":21,"sourcebillid":11,"instbillctg":"payinterst","lendernature":"outgroup","creditortype":"settlecenter"},
                {"id":22,"sourcebillid":11,"instbillctg":"payinterst"},
                {"id":23,"sourcebillid":11,"instbillctg":"payprinandinte","lendernature":"outgroup"},
                {"id":24,"sourcebillid":12,"instbillctg":"prepayint"},{"id":25,"sourcebillid":11,"instbillctg":"payprinandinte"}]""".formatted(LOAN);
        // With repayAutoConfirm false, only bill 23 (principal-and-interest, outgroup lender) ends
        // up yetconfirm. The settlement-centre bill goes to waitconfirm with settle status submit,
        // and only the pre-accrual bill 24 is written off.
        JsonNode refused = op("InterestBillAuditService", "\"repayAutoConfirm\":\"false\"", bills, "21,22,23,24,25");
        assertEquals("waitconfirm|submit", bill(refused, "confirmstatus,settlestatus", 21));
        assertEquals("waitconfirm|waitconfirm|yetconfirm|waitconfirm", bill(refused, "confirmstatus", 22, 23, 24, 25));
        assertEquals(List.of("writeoff[24]{}"), ops(refused));
        // No interest rows are written back: loan 11 has no interest_entry at all and loan 12 has
        // an empty list.
        assertEquals("|0", loan(refused, 11, "interest_entry") + "|" + loan(refused, 12, "interest_entry"));
        // Bill 25 is written off only when repayAutoConfirm is true; with no variable, bill 23 is
        // written off and bill 25 is not.
        assertEquals(List.of("writeoff[25]{}"), ops(op("InterestBillAuditService", "\"repayAutoConfirm\":\"true\"", bills, "25")));
        assertEquals(List.of("writeoff[23]{}"), ops(op("InterestBillAuditService", "", bills, "23,25")));
    }

    @Test
    void preAccrualSetsLastAccrualEndAndLaterInterestRunsFromLastPayment() {
        JsonNode audited = op("InterestBillAuditService", "", """
                "cfm_loanbill":[{"id":11,"bizdate":"2026-01-01","loanrate":4,"notrepayamount":300000}],
                "cfm_repaymentbill":[{"id":91,"loans":[{"e_loanbill":11,"e_repayamount":100000}]}],"cfm_interestbill":[
                {"id":20,"sourcebillid":11,"instbillctg":"payinterst","confirmstatus":"yetconfirm","endinstdate":"2026-03-21"},
                {"id":21,"sourcebillid":11,"instbillctg":"prepayint","startinstdate":"2026-03-21","endinstdate":"2026-03-31"},
                {"id":22,"sourcebillid":11,"instbillctg":"payprinandinte","repaymentid":91,"bizdate":"2026-05-20","convertrate":1}]""", "21");
        // Auditing the pre-accrual bill stores its end, 2026-03-31, as the loan's endpreinstdate,
        // while the loan's interest row ends on 2026-03-21.
        assertEquals("2026-03-31|1|2026-03-21", loan(audited, 11, "endpreinstdate,interest_entry,interest_entry/0/e_enddate"));
        String store = audited.at("/store").toString();
        // The audited store, with its outer braces cut off, becomes the data of the next run, so
        // the calculation sees the written-back loan.
        JsonNode out = op("InterestCalService", "", store.substring(1, store.length() - 1), "22");
        // Interest runs from 2026-03-21, not from the accrual end: 100000 repaid at 4 percent for
        // 60 days gives 666.67.
        assertEquals("666.67|2026-03-21|60", bill(out, "predictinstamt,entrys/0/inststartdate,entrys/0/instdays", 22));
    }

    /**
     * The %d sets bill 21's repayment id; the rollback test passes 0, which matches no repayment
     * bill, and expects a failed run.
     */
    private static final String CONFIRM = """
            "cfm_loanbill":[{"id":11,"billno":"LB-1","notrepayamount":1000.00},{"id":12,"billno":"LB-2","notrepayamount":1000}],
            "cfm_repaymentbill":[{"id":91,"loans":[{"e_loanbill":11,"e_repayamount":1000}]},{"id":92,"loans":[{"e_loanbill":12,"e_repayamount":400}]}],
            "botp_billtracker":[{"srcentity":"cfm_loanbill","srcbillid":11,"tarentity":"cfm_interestbill","tarbillid":21}],
            "bos_attachment":[{"billentity":"cfm_loanbill","billid":11,"name":"loan.pdf"},{"billentity":"cfm_loanbill","billid":11,"name":"own.pdf"},
            {"billentity":"cfm_interestbill","billid":21,"name":"own.pdf"}],
            "cfm_interestbill":[{"id":21,"billno":"IB-1","sourcebillid":11,"loanbillno":"LB-1","instbillctg":"payprinandinte","repaymentid":%d,
            "bizdate":"2026-03-31","actualinstamt":30},{"id":22,"billno":"IB-2","sourcebillid":12,"loanbillno":"LB-2","instbillctg":"payprinandinte",
            "repaymentid":92},{"id":23,"billno":"IB-3","sourcebillid":11,"loanbillno":"LB-1","instbillctg":"payinterst","bizdate":"2026-02-28"}]""";

    @Test
    void confirmSavesWritesBackAndWritesOffWithSettleInfo() {
        JsonNode out = op("InterestBillConfirmService", "", CONFIRM.formatted(91), "21,22,23");
        // Confirmation sets settle status accept and confirm status yetconfirm, and records user
        // 1001 as confirmer.
        assertEquals("accept|yetconfirm|1001|accept|yetconfirm", bill(out, "settlestatus,confirmstatus,confirmer", 21) + "|"
                + bill(out, "settlestatus,confirmstatus", 23));
        // One settleinfo map goes with every write-off. In this data IB-1 repays 1000, equal to
        // what loan 11 still owes, and maps to true; IB-2 repays 400 of 1000 and maps to false.
        String settleInfo = "{\"settleinfo\":\"{\\\"IB-2\\\":false,\\\"IB-1\\\":true}\"}";
        assertEquals(List.of("writeoff[21]" + settleInfo, "writeoff[22]" + settleInfo, "writeoff[23]" + settleInfo), ops(out));
        // Loan 11 gets a row for each of its two bills: IB-3 first, then IB-1 with end date
        // 2026-03-31 and amount 30.
        assertEquals("2|IB-3|IB-1|2026-03-31|30", loan(out, 11, "interest_entry,interest_entry/0/e_intbillno,interest_entry/1/e_intbillno,"
                + "interest_entry/1/e_enddate,interest_entry/1/e_instamt"));
        // Exactly one attachment is added: loan.pdf, copied from loan 11 to bill 21 through the
        // tracker row. own.pdf, which the bill already has, is not copied again.
        assertEquals("4|cfm_interestbill|21|loan.pdf", out.at("/store/bos_attachment").size() + "|"
                + f(out, "bos_attachment", "billentity,billid,name", out.at("/store/bos_attachment/3/id").asLong()));
    }

    @Test
    void confirmRollsBackWhenServiceThrows() {
        JsonNode out = op("InterestBillConfirmService", "", CONFIRM.formatted(0), "21");
        // A failed run reports success false with exception text, and leaves no confirm status,
        // settle status or interest rows behind.
        assertEquals("false|true|||", out.at("/success").asText() + "|" + out.at("/exception").isTextual() + "|"
                + bill(out, "confirmstatus,settlestatus", 21) + "|" + loan(out, 11, "interest_entry"));
    }

    /**
     * Loans 11 and 12 each start with one interest row, IB-1 and IB-2. Bill 21 carries filled
     * confirm and return fields, and the second %s adds fields to it per test.
     */
    private static final String UNAUDIT = """
            "cfm_loanbill":[%s,"interest_entry":[{"e_intbillno":"IB-1"}]},{"id":12,"interest_entry":[{"e_intbillno":"IB-2"}]}],
            "cfm_interestbill":[{"id":21,"sourcebillid":11,"confirmstatus":"yetconfirm","confirmer":1001,"confirmtime":"2026-04-01",
            "returnreason":"late","settlestatus":"accept","bitbackinfo":"x",%s},
            {"id":22,"sourcebillid":12,"confirmstatus":"yetconfirm","instbillctg":"prepayint"}]""";

    @Test
    void unauditClearsConfirmUnwritesOffAndWritesBack() {
        JsonNode out = op("InterestBillUnAuditService", "", UNAUDIT.formatted(LOAN, "\"lendernature\":\"outgroup\",\"writeoffstatus\":\"writeoff\""), "21");
        // The confirm fields become empty or null, and loan 11's IB-1 row is removed, leaving an
        // empty list.
        assertEquals("||null|null|0", bill(out, "confirmstatus,returnreason,confirmer,confirmtime", 21) + "|"
                + loan(out, 11, "interest_entry"));
        // An outgroup bill that was written off gets an unwrite-off request carrying back=back.
        assertEquals(List.of("unwriteoff[21]{\"back\":\"back\"}"), ops(out));
    }

    @Test
    void unauditBackKeepsReasonAndResetsSettleCenterBill() {
        JsonNode out = op("InterestBillUnAuditService", "\"back\":\"1\"", UNAUDIT.formatted(LOAN, "\"creditortype\":\"settlecenter\""), "21,22");
        // With back set, the return reason stays, while the settlement-centre bill's settle status
        // and bitbackinfo are reset.
        assertEquals("|late|null||null", bill(out, "confirmstatus,returnreason,confirmer,settlestatus,bitbackinfo", 21));
        assertEquals(List.of(), ops(out));
        // No unwrite-off is requested. Loan 11 keeps its row, while loan 12 loses IB-2 because of
        // the pre-accrual bill 22.
        assertEquals("1|0", loan(out, 11, "interest_entry") + "|" + loan(out, 12, "interest_entry"));
    }
}
