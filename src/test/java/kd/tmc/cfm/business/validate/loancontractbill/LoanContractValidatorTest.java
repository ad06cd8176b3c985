/*
 * Tests the loan contract checks: unaudit (LoanContractBillUnAuditValidator), unconfirm
 * (LoanContractBillUnConfirmValidator), editing the latest rate (LoanContractLastRateUpdateValidator),
 * adjusting the rate (LoanContractRateAdjustOpValidator) and trade-finance links on save or submit
 * (LoanContractTradeSaveOrSubValidator).
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.Runs;

/**
 * Runs each loan-contract validator through Runs.run on a JSON request that names the entity, the
 * ids to check, the seed records by entity and the validator class. It then compares the "errors"
 * node of the result with an expected map from bill number to messages. A bill left out of that
 * map is expected to pass. Bill-tracker rows come from link, and TARGETS gives the text of the
 * downstream-bill refusal.
 */
class LoanContractValidatorTest {

    /**
     * The placeholder takes "entity：billno", written with the full-width colon, as in
     * "cfm_loanbill：LB-1".
     */
    private static final String TARGETS = "单据已生成下游单据（%s），请先删除下游单据。";

    /**
     * Both sides are compared as Jackson trees, so key order and spacing do not matter. data is
     * the inside of an object, so callers pass comma-joined entity arrays without braces. ids is a
     * bare list such as "1,2". validator is a simple class name, and the package is put in front
     * of it.
     */
    private static void assertErrors(String validator, String entity, String ids, String data, String expected) throws Exception {
        assertEquals(new ObjectMapper().readTree(expected), Runs.run("""
                {"entity":"%s","ids":[%s],"data":{%s},"plugins":["kd.tmc.cfm.business.validate.loancontractbill.%s"]}"""
                .formatted(entity, ids, data, validator)).get("errors"));
    }

    /**
     * Checks bills of cfm_loancontractbill, the entity most tests use.
     */
    private static void assertErrors(String validator, String ids, String data, String expected) throws Exception {
        assertErrors(validator, "cfm_loancontractbill", ids, data, expected);
    }

    /**
     * Builds one botp_billtracker row that ties source bill srcId of src to target bill tarId of
     * tar.
     */
    private static String link(String src, long srcId, String tar, long tarId) {
        return "{\"srcentity\":\"%s\",\"srcbillid\":%d,\"tarentity\":\"%s\",\"tarbillid\":%d}".formatted(src, srcId, tar, tarId);
    }

    @Test
    void unauditRefusedWhenContractHasDownstreamBills() throws Exception {
        // An audited, waiting-for-confirm contract with one tracked loan bill LB-1 is refused with
        // that bill named.
        assertErrors("LoanContractBillUnAuditValidator", "1", """
                "cfm_loancontractbill":[{"id":1,"billno":"CT-1","billstatus":"C","confirmstatus":"waitconfirm"}],
                "cfm_loanbill":[{"id":41,"billno":"LB-1"}],"botp_billtracker":[%s]""".formatted(link("cfm_loancontractbill", 1, "cfm_loanbill", 41)),
                "{\"CT-1\":[\"" + TARGETS.formatted("cfm_loanbill：LB-1") + "\"]}");
    }

    @Test
    void unauditChecksHeadStatusTargetsAndApplications() throws Exception {
        // The cases that pass: CT-2 (status B), CT-6 (outgroup but registered) and CT-8. CT-8
        // passes even though it has two tracker rows, one to ifm_rectransbill and one to loan bill
        // 99, which has no record. CT-9 gets only the draw-application message, with DA-1 and DA-2
        // joined by a comma, although CA-2 also points at it.
        assertErrors("LoanContractBillUnAuditValidator", "2,3,4,5,6,7,8,9,10", """
                "cfm_loancontractbill":[{"id":2,"billno":"CT-2","billstatus":"B"},{"id":3,"billno":"CT-3","billstatus":"C","isinit":true},
                 {"id":4,"billno":"CT-4","billstatus":"C","creditortype":"settlecenter"},
                 {"id":5,"billno":"CT-5","billstatus":"C","lendernature":"outgroup","contractstatus":"executing"},
                 {"id":6,"billno":"CT-6","billstatus":"C","lendernature":"outgroup","contractstatus":"registered"},
                 {"id":7,"billno":"CT-7","billstatus":"C","confirmstatus":"yetconfirm"},
                 {"id":8,"billno":"CT-8","billstatus":"C","confirmstatus":"waitconfirm"},
                 {"id":9,"billno":"CT-9","billstatus":"C","confirmstatus":"waitconfirm"},
                 {"id":10,"billno":"CT-10","billstatus":"C","confirmstatus":"waitconfirm"}],
                "ifm_rectransbill":[{"id":51,"billno":"RT-1"}],"botp_billtracker":[%s,%s],
                "cfm_draw_apply":[{"billno":"DA-1","loancontractbill":9},{"billno":"DA-2","loancontractbill":9}],
                "cfm_contract_apply":[{"billno":"CA-1","loancontractbill":10},{"billno":"CA-2","loancontractbill":9}]"""
                .formatted(link("cfm_loancontractbill", 8, "ifm_rectransbill", 51), link("cfm_loancontractbill", 8, "cfm_loanbill", 99)),
                """
                {"CT-3":["初始化的借款合同不能反审核。"],"CT-4":["债权人为结算中心的合同不支持反审核。"],
                 "CT-5":["借款合同的合同状态不为已登记，不能反审核。"],"CT-7":["借款合同的确认状态不为待确认，不能反审核。"],
                 "CT-9":["合同存在提款申请单“DA-1,DA-2”，不能反审核。"],"CT-10":["合同存在合同申请单“CA-1”，不能反审核。"]}""");
    }

    @Test
    void unauditOfFinanceLeaseContracts() throws Exception {
        // The shared audited outgroup finance-lease fields, inserted as %1$s. FL-3 repeats
        // loantype and contractstatus after them.
        String lease = "\"billstatus\":\"C\",\"loantype\":\"finlease\",\"lendernature\":\"outgroup\",\"contractstatus\":\"executing\"";
        // The expected map: FL-1 passes although it is executing and tracked to RB-1, because its
        // product is a finance lease. FL-2, an operating lease, is refused on contract status.
        // FL-3 is refused for its receipt RB-3.
        assertErrors("LoanContractBillUnAuditValidator", "fl_leasecontractbill", "1,2,3", """
                "fl_leasecontractbill":[{"id":1,"billno":"FL-1",%1$s,"finproduct":{"id":9,"financeleasetype":"financelease"}},
                 {"id":2,"billno":"FL-2",%1$s,"finproduct":{"id":8,"financeleasetype":"operatelease"}},
                 {"id":3,"billno":"FL-3",%1$s,"loantype":"loan","contractstatus":"registered","finproduct":{"id":9,"financeleasetype":"financelease"}}],
                "fl_receiptbill":[{"id":51,"billno":"RB-1"},{"id":52,"billno":"RB-3"}],"botp_billtracker":[%2$s,%3$s]"""
                .formatted(lease, link("fl_leasecontractbill", 1, "fl_receiptbill", 51), link("fl_leasecontractbill", 3, "fl_receiptbill", 52)),
                "{\"FL-2\":[\"借款合同的合同状态不为已登记，不能反审核。\"],\"FL-3\":[\"" + TARGETS.formatted("fl_receiptbill：RB-3") + "\"]}");
    }

    @Test
    void initialFinanceLeaseContractIsFoundInTheLeaseContractTable() throws Exception {
        // The store keeps fl_leasecontractbill_init records in the fl_leasecontractbill table.
        // This init contract is expected to pass even though it is executing and tracked to a
        // receipt.
        assertErrors("LoanContractBillUnAuditValidator", "fl_leasecontractbill_init", "1", """
                "fl_leasecontractbill_init":[{"id":1,"billno":"FLI-1","billstatus":"C","isinit":true,"loantype":"finlease",
                 "lendernature":"outgroup","contractstatus":"executing"}],
                "fl_receiptbill":[{"id":51,"billno":"RB-1"}],"botp_billtracker":[%s]""".formatted(
                link("fl_leasecontractbill_init", 1, "fl_receiptbill", 51)), "{}");
    }

    @Test
    void unconfirmRefusedWhenContractNotConfirmed() throws Exception {
        // Cancelling confirmation is refused while the contract is only waiting for confirmation.
        assertErrors("LoanContractBillUnConfirmValidator", "1", """
                "cfm_loancontractbill":[{"id":1,"billno":"CT-1","confirmstatus":"waitconfirm","contractstatus":"registered","datasource":"ifm"}]""",
                "{\"CT-1\":[\"借款单据的确认状态不为已确认，不能进行此操作。\"]}");
    }

    @Test
    void unconfirmChecksInitStatusTargetsLenderAndSource() throws Exception {
        // Fields that pass every check. Keys written after %1$s in a record change one field for
        // that case.
        String ok = "\"confirmstatus\":\"yetconfirm\",\"contractstatus\":\"registered\",\"datasource\":\"ifm\"";
        // Expected: CT-3 gets two messages, confirm status first, then contract status. CT-4 gets
        // the outgroup and same-data-source messages together. CT-5 passes because of
        // settlecenter. CT-6 (innerunit) is refused for a tracker row whose source is
        // cim_invest_contract 6. CT-7 passes even though it has the same kind of row.
        assertErrors("LoanContractBillUnConfirmValidator", "1,2,3,4,5,6,7", """
                "cfm_loancontractbill":[{"id":1,"billno":"CT-1",%1$s},{"id":2,"billno":"CT-2","isinit":true,"confirmstatus":"waitconfirm"},
                 {"id":3,"billno":"CT-3",%1$s,"confirmstatus":"waitconfirm","contractstatus":"executing"},
                 {"id":4,"billno":"CT-4",%1$s,"lendernature":"outgroup","datasource":"cfm"},
                 {"id":5,"billno":"CT-5",%1$s,"creditortype":"settlecenter","lendernature":"outgroup","datasource":"cfm"},
                 {"id":6,"billno":"CT-6",%1$s,"creditortype":"innerunit"},{"id":7,"billno":"CT-7",%1$s}],
                "cfm_loanbill":[{"id":41,"billno":"LB-1"}],"botp_billtracker":[%2$s,%3$s,%4$s]"""
                .formatted(ok, link("cfm_loancontractbill", 1, "cfm_loanbill", 41), link("cim_invest_contract", 6, "cfm_loanbill", 41),
                        link("cim_invest_contract", 7, "cfm_loanbill", 41)),
                """
                {"CT-1":["%1$s"],"CT-2":["初始化的借款单据不能取消确认。"],
                 "CT-3":["借款单据的确认状态不为已确认，不能进行此操作。","借款合同的合同状态不为已登记，不能取消确认。"],
                 "CT-4":["集团外的借款单据不能取消确认。","借款单据的数据来源与本单据相同，不能取消确认。"],"CT-6":["%1$s"]}"""
                        .formatted(TARGETS.formatted("cfm_loanbill：LB-1")));
    }

    @Test
    void lastRateUpdateRefusesZeroStartRate() throws Exception {
        // A fixed-rate contract with a start rate of 0 cannot have its latest rate changed.
        assertErrors("LoanContractLastRateUpdateValidator", "1", """
                "cfm_loancontractbill":[{"id":1,"billno":"CT-1","billstatus":"C","confirmstatus":"yetconfirm","interesttype":"fixed","startinterestrate":0}]""",
                "{\"CT-1\":[\"借款合同的起始利率为空或为0，不能修改利率。\"]}");
    }

    @Test
    void lastRateUpdateChecksStatusConfirmAndRateType() throws Exception {
        // Expected: CT-2 gets only the status message, even though it is also unconfirmed. The
        // bond data source of CT-3 changes the wording to bond bills. CT-4 (float) and CT-5
        // (fixed, 3.5) pass. CT-6, which has no rate type and no start rate, gets the zero-rate
        // message.
        assertErrors("LoanContractLastRateUpdateValidator", "2,3,4,5,6", """
                "cfm_loancontractbill":[{"id":2,"billno":"CT-2","billstatus":"B","confirmstatus":"waitconfirm"},
                 {"id":3,"billno":"CT-3","billstatus":"C","confirmstatus":"waitconfirm","datasource":"bond"},
                 {"id":4,"billno":"CT-4","billstatus":"C","confirmstatus":"yetconfirm","interesttype":"float"},
                 {"id":5,"billno":"CT-5","billstatus":"C","confirmstatus":"yetconfirm","interesttype":"fixed","startinterestrate":3.5},
                 {"id":6,"billno":"CT-6","billstatus":"C","confirmstatus":"yetconfirm"}]""",
                """
                {"CT-2":["借款合同的单据状态不为已审核，不能修改最近一次调整的利率。"],"CT-3":["债券单据的确认状态不为已确认，不能进行此操作。"],
                 "CT-6":["借款合同的起始利率为空或为0，不能修改利率。"]}""");
    }

    @Test
    void rateAdjustRefusesContractNotExecuting() throws Exception {
        // With datasource bond, the message speaks of a bond contract.
        assertErrors("LoanContractRateAdjustOpValidator", "1", """
                "cfm_loancontractbill":[{"id":1,"billno":"CT-1","billstatus":"C","contractstatus":"registered","datasource":"bond"}]""",
                "{\"CT-1\":[\"债券合同的合同状态不为执行中，不能调整利率。\"]}");
    }

    @Test
    void rateAdjustReportsBothChecksAndPassesExecutingContract() throws Exception {
        // An unaudited, registered contract fails both checks, reported in this order: bill
        // status, then contract status.
        assertErrors("LoanContractRateAdjustOpValidator", "1", """
                "cfm_loancontractbill":[{"id":1,"billno":"CT-1","billstatus":"B","contractstatus":"registered"}]""",
                "{\"CT-1\":[\"借款合同的单据状态不为已审核，不能调整利率。\",\"借款合同的合同状态不为执行中，不能调整利率。\"]}");
        // An audited, executing contract passes, so the result is an empty map.
        assertErrors("LoanContractRateAdjustOpValidator", "1", """
                "cfm_loancontractbill":[{"id":1,"billno":"CT-1","billstatus":"C","contractstatus":"executing"}]""", "{}");
    }

    @Test
    void tradeEntryLinkedByOtherPendingContractIsRefused() throws Exception {
        // Draft CT-1 and submitted CT-2 both link trade document 501, so CT-1 is refused and CT-2
        // is named.
        assertErrors("LoanContractTradeSaveOrSubValidator", "1", """
                "cfm_loancontractbill":[{"id":1,"billno":"CT-1","billstatus":"A","tradefin_entry":[{"e_tf_relatebillid":501}]},
                 {"id":2,"billno":"CT-2","billstatus":"B","tradefin_entry":[{"e_tf_relatebillid":501}]}]""",
                "{\"CT-1\":[\"信用证交单或到单已被其它合同“CT-2”关联。\"]}");
    }

    @Test
    void tradeLinksJoinPendingClashesAndIgnoreAuditedSelfEmptyAndOtherEntity() throws Exception {
        // CT-1 clashes with CT-2 over 501 and with draft CT-3 over 502, and both are named in one
        // message, "CT-2,CT-3". Its row with id 0 is ignored. CT-5 passes: it shares 503 only with
        // audited CT-4 and with loan bill LB-8 of another entity. CT-6 links only 0 and passes.
        // CT-3 is not in ids, so it is not reported itself.
        assertErrors("LoanContractTradeSaveOrSubValidator", "1,5,6", """
                "cfm_loancontractbill":[{"id":1,"billno":"CT-1","billstatus":"A","tradefin_entry":[{"e_tf_relatebillid":501},{"e_tf_relatebillid":502},{"e_tf_relatebillid":0}]},
                 {"id":2,"billno":"CT-2","billstatus":"B","tradefin_entry":[{"e_tf_relatebillid":501}]},
                 {"id":3,"billno":"CT-3","billstatus":"A","tradefin_entry":[{"e_tf_relatebillid":502}]},
                 {"id":4,"billno":"CT-4","billstatus":"C","tradefin_entry":[{"e_tf_relatebillid":503}]},
                 {"id":5,"billno":"CT-5","billstatus":"A","tradefin_entry":[{"e_tf_relatebillid":503}]},
                 {"id":6,"billno":"CT-6","billstatus":"A","tradefin_entry":[{"e_tf_relatebillid":0}]}],
                "cfm_loanbill":[{"id":8,"billno":"LB-8","billstatus":"A","tradefin_entry":[{"e_tf_relatebillid":503}]}]""",
                "{\"CT-1\":[\"信用证交单或到单已被其它合同“CT-2,CT-3”关联。\"]}");
    }
}
