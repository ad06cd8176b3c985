/*
 * Extension bill services through the runner: audit (confirmation set-up, settle-center status,
 * business confirm of out-of-group or initialization bills), save (normal and byInit mode: number
 * from the code rule, dates, rate terms, lines from the contract's drawn loans; no code rule), and
 * submit (contract extend status, the message worded by repayment way and data source, attachments).
 */
package kd.tmc.cfm.business.opservice.extendbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.Runs;

class ExtendBillServicesTest {

    /**
     * vars is the inside of the "variables" object, the operation variables such as byInit that
     * the services read.
     */
    private static JsonNode op(String service, String entity, String vars, String data, String ids) {
        return Runs.run("""
                {"data":{%s},"entity":"%s","ids":[%s],"variables":{%s},"user":1001,
                 "plugins":["kd.tmc.cfm.business.opservice.extendbill.%s"]}""".formatted(data, entity, ids, vars, service));
    }

    /** Fields (or paths a/0/b) of the record with that id, joined by "|"; numbers plain, arrays by size. */
    private static String f(JsonNode out, String entity, long id, String fields) {
        StringJoiner values = new StringJoiner("|");
        for (JsonNode r : out.at("/store/" + entity)) {
            // Only the record with the matching id contributes; all others loop over an empty
            // array. When no record matches, the result is "".
            for (String name : r.path("id").asLong() == id ? fields.split(",") : new String[0]) {
                // A name such as loanbilllist/0/seq becomes a JSON pointer. A missing node reads
                // as "", and an array reads as its size.
                JsonNode v = r.at("/" + name);
                values.add(v.isArray() ? "" + v.size() : v.isNumber() ? v.decimalValue().stripTrailingZeros().toPlainString() : v.asText());
            }
        }
        return values.toString();
    }

    /**
     * Extension bill 61 is the bill under test in every case.
     */
    private static String eb(JsonNode out, String fields) {
        return f(out, "cfm_extendbill", 61, fields);
    }

    private static List<String> ops(JsonNode out) {
        List<String> list = new ArrayList<>();
        // The id array and the variables are kept as JSON text, so checks compare the exact call
        // made.
        out.at("/operations").forEach(o -> list.add(o.path("key").asText() + o.path("entity").asText() + o.path("ids") + o.path("variables")));
        return list;
    }

    @Test
    void auditConfirmsOutGroupBillAndHandsItsApplication() {
        JsonNode out = op("ExtendBillAuditService", "cfm_extendbill", "", """
                "cfm_extendapplybill":[{"id":51,"businessstatus":"new"}],
                "cfm_extendbill":[{"id":61,"lendernature":"outgroup","extendapplyf7":{"id":51}}]""", "61");
        // The out-group bill waits for confirmation, and its extension application 51 moves to
        // handed.
        assertEquals("waitconfirm|handed", eb(out, "confirmstatus") + "|" + f(out, "cfm_extendapplybill", 51, "businessstatus"));
        // Business confirm runs on bill 61 with the variable ishasright "true".
        assertEquals(List.of("businessconfirmcfm_extendbill[61]{\"ishasright\":\"true\"}"), ops(out));
    }

    @Test
    void auditSettleCenterBillGetsSettleStatusAndInGroupBillWaits() {
        // Bill 61 has a settle-center creditor, 62 is in-group with application 51, and 63 is an
        // initialization bill.
        JsonNode sub = op("ExtendBillAuditService", "cfm_extendbill", "", """
                "cfm_extendbill":[{"id":61,"creditortype":"settlecenter","lendernature":"outgroup"},{"id":62,"extendapplyf7":{"id":51}},
                {"id":63,"isinit":"1"}],"cfm_extendapplybill":[{"id":51,"businessstatus":"new"}]""", "61,62,63");
        // The settle-center bill gets settle status accept. In-group bill 62 waits, and its
        // application stays new, unlike the out-group case above.
        assertEquals("accept|waitconfirm|waitconfirm|new", eb(sub, "settlestatus,confirmstatus") + "|"
                + f(sub, "cfm_extendbill", 62, "confirmstatus") + "|" + f(sub, "cfm_extendapplybill", 51, "businessstatus"));
        // Only initialization bill 63 is business-confirmed. Bill 61 is not, although it is
        // out-group, because it goes through the settle center.
        assertEquals(List.of("businessconfirmcfm_extendbill[63]{\"ishasright\":\"true\"}"), ops(sub));
    }

    @Test
    void saveZeroesFloatRateAndMarksContractSaved() {
        // A float rate type zeroes the rate, and textcreditor is taken from the creditor's name.
        // Contract 71's extend status becomes save.
        JsonNode out = op("ExtendBillSaveService", "cfm_extendbill", "\"secdev_remark\":\"dev\",\"secdev_other\":\"x\"", """
                "cfm_loancontractbill":[{"id":71,"extendstatus":""}],"cfm_extendbill":[{"id":61,"sourcebillid":71,
                "renewalinteresttype":"float","renewalinterestrate":4.5,"remark":"","creditor":{"id":5,"name":"Bank Five"}}]""", "61");
        // The remark was empty and becomes "dev", from the variable secdev_remark.
        assertEquals("0|dev|Bank Five|save", eb(out, "renewalinterestrate,remark,textcreditor") + "|"
                + f(out, "cfm_loancontractbill", 71, "extendstatus"));
        // Variable secdev_other does not create an "other" field on the bill.
        assertTrue(out.at("/store/cfm_extendbill/0/other").isMissingNode());
    }

    /**
     * The first %s is the code rule's billentity; the no-code-rule test passes "x" so no rule
     * applies. The second %s is the data source. Loan bills 83 (status B), 84 (fully repaid) and
     * 85 (contract 72) do not qualify for contract 71, leaving 81 and 82.
     */
    private static final String INIT = """
            "bos_coderule":[{"billentity":"%s","prefix":"EXT-"}],"tbd_referrate":[{"id":9,"name":"LPR"}],"cfm_loanbill":[
            {"id":81,"billno":"LB-1","sourcebillid":71,"billstatus":"C","drawtype":"drawed","amount":900,"notrepayamount":500,
             "expiredate":"2026-06-30","renewalexpiredate":"2026-12-31","exrateadjustdate":"2026-07-01","currency":{"id":1}},
            {"id":82,"billno":"LB-2","sourcebillid":71,"billstatus":"C","drawtype":"partpayment","notrepayamount":300},
            {"id":83,"sourcebillid":71,"billstatus":"B","drawtype":"drawed"},{"id":84,"sourcebillid":71,"billstatus":"C","drawtype":"allpayment"},
            {"id":85,"sourcebillid":72,"billstatus":"C","drawtype":"drawed"}],"cfm_extendbill":[{"id":61,"datasource":"%s","org":{"id":1}}]""";

    @Test
    void saveByInitBuildsConfirmedBillWithNumberDatesRateAndLines() {
        JsonNode out = op("ExtendBillSaveService", "cfm_extendbill", """
                "byInit":"true","contractId":"71","protocolno":"P-7","renewaldate":"20260301","renewalexpiredate":"20270301",
                "renewalinteresttype":"fixed","renewalinterestrate":"4.2\"""", INIT.formatted("cfm_extendbill", "cfm"), "61");
        // The number is the prefix EXT- followed by 00001. The bill is confirmed and audited by
        // user 1001 with bill status A. The yyyyMMdd renewaldate 20260301 becomes bizdate
        // 2026-03-01, and two lines are built.
        assertEquals("EXT-00001|yetconfirm|1001|A|1001|P-7|2026-03-01|2027-03-01|4.2|1|1|2", eb(out, "billno,confirmstatus,confirmer,"
                + "billstatus,auditor,protocolno,bizdate,renewalexpiredate,renewalinterestrate,isadjustinterestrate,isinit,loanbilllist"));
        assertEquals("1|81|LB-1|1|900|2026-06-30|500|1|500|2026-06-30|2026-12-31|2026-07-01", eb(out, String.join(",loanbilllist/0/",
                "loanbilllist/0/seq", "drawbillid", "drawbillno", "drawcurrency", "ldrawamount", "expiredate", "lnotrepayamount", "isrenewal",
                "extendamount", "e_prevrenewalexpiredate", "lrenewalexpiredate", "exrateadjustdate")));
        assertEquals("2|82|LB-2|300|0|0|", eb(out, String.join(",loanbilllist/1/", "loanbilllist/1/seq", "drawbillid", "drawbillno",
                "lnotrepayamount", "isrenewal", "extendamount", "lrenewalexpiredate")));
    }

    @Test
    void saveByInitFloatRateTakesReferenceRateAndCycle() {
        // No loan bill has source contract 79, so no lines are built.
        JsonNode out = op("ExtendBillSaveService", "cfm_extendbill", """
                "byInit":"true","contractId":"79","renewalinteresttype":"float","exreferencerate":"9","exratesign":"+",
                "exratefloatpoint":"50","exrateadjuststyle":"cycle","exrateadjustcycletype":"month","exrateadjustcycle":"3\"""",
                INIT.formatted("cfm_extendbill", "cfm"), "61");
        // Reference rate id 9 resolves to LPR, and a float rate stores 0. The empty last value
        // means no line array is stored at all.
        assertEquals("LPR|+|50|cycle|month|3|0|", eb(out,
                "referencerate/name,ratesign,ratefloatpoint,rateadjuststyle,rateadjustcycletype,rateadjustcycle,renewalinterestrate,loanbilllist"));
    }

    @Test
    void saveByInitWithoutCodeRuleFailsWithBondMessage() {
        JsonNode bond = op("ExtendBillSaveService", "cfm_extendbill", "\"byInit\":\"true\",\"contractId\":\"71\",\"renewalinteresttype\":\"fixed\","
                + "\"renewalinterestrate\":\"4\"", INIT.formatted("x", "bond"), "61");
        // With no code rule for cfm_extendbill and data source bond, the run fails with the
        // bond-worded message, and no confirm status is set.
        assertEquals("false|债券展期单未能按编码规则生成单据编号，请检查编码规则。|", bond.at("/success").asText() + "|"
                + bond.at("/exception").asText() + "|" + eb(bond, "confirmstatus"));
    }

    private static JsonNode submit(String way, boolean handPlan, String dataSource) {
        // Tracker row links application 51 to extension bill 61, and application 51 carries one
        // attachment. Loan 81's repayment way and manual-plan flag drive the message.
        return op("ExtendBillSubmitService", "cfm_extendbill", "", """
                "cfm_loancontractbill":[{"id":71,"extendstatus":"save"}],"cfm_loanbill":[{"id":81,"repaymentway":"%s","handinstplan":%s}],
                "botp_billtracker":[{"srcentity":"cfm_extendapplybill","srcbillid":51,"tarentity":"cfm_extendbill","tarbillid":61}],
                "bos_attachment":[{"billentity":"cfm_extendapplybill","billid":51,"name":"apply.pdf"}],
                "cfm_extendbill":[{"id":61,"sourcebillid":71,"datasource":"%s","returnreason":"no",
                "renewalinteresttype":"float","renewalinterestrate":3,"loanbilllist":[{"drawbillid":81}]}]""".formatted(way, handPlan, dataSource), "61");
    }

    @Test
    void submitMarksContractSubmittedAndAsksForLoanRepaymentPlan() {
        JsonNode out = submit("debx", false, "cfm");
        assertEquals("提交成功，展期审核后请及时维护对应借款的还款计划。", out.at("/message").asText());
        // On submit, the contract moves to submit and the return reason is cleared. The float rate
        // keeps 3, unlike save, and a second attachment appears.
        assertEquals("submit||0|2", f(out, "cfm_loancontractbill", 71, "extendstatus") + "|" + eb(out, "returnreason,renewalinterestrate")
                + "|" + out.at("/store/bos_attachment").size());
        // The copied attachment is the second stored one. It keeps the name but is filed under
        // cfm_extendbill 61.
        assertEquals("cfm_extendbill|61|apply.pdf", f(out, "bos_attachment", out.at("/store/bos_attachment/1/id").asLong(), "billentity,billid,name"));
    }

    @Test
    void submitMessageByRepaymentWayAndDataSource() {
        // With repayment way debj, a bond bill gets the repayment-plan notice in bond wording.
        assertEquals("提交成功，展期审核后请及时维护对应债券的还款计划。", submit("debj", true, "bond").at("/message").asText());
        // With repayment way bqhblsbq and a manual interest plan, a bond bill gets the
        // interest-plan notice instead.
        assertEquals("提交成功，展期审核后请及时维护对应债券的付息计划。", submit("bqhblsbq", true, "bond").at("/message").asText());
        // No message is given for bqhbdqhx without a manual plan, nor for bqhblsbq with data
        // source cfm.
        assertTrue(submit("bqhbdqhx", false, "bond").at("/message").isNull());
        assertTrue(submit("bqhblsbq", true, "cfm").at("/message").isNull());
    }
}
