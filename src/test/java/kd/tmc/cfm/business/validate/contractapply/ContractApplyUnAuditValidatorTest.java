/* Tests ContractApplyUnAuditValidator: applications, lease ones too, unaudit latest first, unchanged, without downstream bills. */
package kd.tmc.cfm.business.validate.contractapply;

import static kd.tmc.cfm.business.validate.ValidatorRuns.assertErrors;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.business.validate.ValidatorRuns;

/**
 * Runs the validator under unaudit on contract applications, every one linked through
 * loancontractbill to contract 50, numbered HT-1. The apply helper builds the rows, and tests vary
 * their status, creditor type, amount and modify time. Change history rows and bill-tracker rows
 * are added to reach each rule. The variables argument carries the "back" switch, and error counts
 * show that the bills not named pass.
 */
class ContractApplyUnAuditValidatorTest {

    /**
     * The message for an ordinary loan contract; the lease test expects the lease-worded form
     * instead.
     */
    private static final String UNFINISHED = "借款合同“HT-1”存在未完结的申请单，不能反审核。";

    /**
     * variables is the inner text of the variables object: empty, or a pair such as "back".
     */
    private static JsonNode unaudit(String data, String ids, String variables) {
        return ValidatorRuns.run("contractapply.ContractApplyUnAuditValidator", "cfm_contract_apply", "unaudit", data, ids, variables);
    }

    /**
     * Every application built here shares contract 50, so any two rows are siblings on one
     * contract; billno is CA- followed by the id.
     */
    private static String apply(int id, String status, String creditorType, int amount, String modified) {
        return ("{\"id\": %d, \"billno\": \"CA-%d\", \"loancontractbill\": {\"id\": 50, \"number\": \"HT-1\"}, "
                + "\"bizstatus\": \"%s\", \"creditortype\": \"%s\", \"amount\": %d, \"modifytime\": \"%s\"}")
                .formatted(id, id, status, creditorType, amount, modified);
    }

    @Test
    void unauditRefusedWhileContractHasUnfinishedApplication() {
        // Only CA-1, which is done, is unaudited; its sibling CA-2 is still doing, and that blocks
        // it.
        JsonNode out = unaudit("\"cfm_contract_apply\": [%s, %s]".formatted(apply(1, "done", "bank", 100, "2026-01-01"),
                apply(2, "doing", "bank", 100, "2026-01-02")), "1", "");
        assertErrors(out, "CA-1", UNFINISHED);
    }

    @Test
    void leaseApplicationsAreFoundInTheApplicationTable() {
        // The same rows under fl_contract_apply bring the lease wording, so applications are
        // looked up in the table of the entity being validated.
        JsonNode out = ValidatorRuns.run("contractapply.ContractApplyUnAuditValidator", "fl_contract_apply", "unaudit",
                "\"fl_contract_apply\": [%s, %s]".formatted(apply(1, "done", "bank", 100, "2026-01-01"),
                        apply(2, "doing", "bank", 100, "2026-01-02")), "1", "");
        assertErrors(out, "CA-1", "租赁合同“HT-1”存在未完结的申请单，不能反审核。");
    }

    @Test
    void onlyLatestApplicationMatchingLastChangedAmountMayBeUnaudited() {
        // Contract 50 last changed on 2026-02-01 to amount 200. CA-1 (100, modified 10:00) is not
        // the latest application, since CA-2 was modified at 11:00, and its 100 is not the last
        // changed amount. CA-2 is the latest and matches 200.
        JsonNode out = unaudit("""
                "fbp_billchangehistory": [{"billid": 50, "billentity": "cfm_loancontractbill", "changetime": "2026-02-01",
                  "billinfo": {"amount": 200}}, {"billid": 50, "billentity": "cfm_loancontractbill", "changetime": "2026-01-01",
                  "billinfo": {"amount": 100}}], "cfm_contract_apply": [%s, %s]""".formatted(
                apply(1, "done", "bank", 100, "2026-01-01 10:00:00"), apply(2, "done", "bank", 200, "2026-01-01 11:00:00")),
                "1, 2", "");
        assertErrors(out, "CA-1", "HT-1存在多张申请单，必须按倒序顺序依次反审核。", "合同变更金额后不支持反审核，请重新变更。");
        // Only CA-1 errs; CA-2 passes both rules.
        assertEquals(1, out.at("/errors").size());
    }

    @Test
    void backSkipsChecksAndDownstreamBillsOfSettlementCenterBlockFirst() {
        // Application 1 has produced loan bill 70 (LB-7); CA-1 is a settlement-center application
        // and CA-2 a bank one, and both are doing.
        String data = """
                "botp_billtracker": [{"srcentity": "cfm_contract_apply", "srcbillid": 1, "tarentity": "cfm_loanbill",
                  "tarbillid": 70}],
                "cfm_loanbill": [{"id": 70, "billno": "LB-7"}], "cfm_contract_apply": [%s, %s]"""
                .formatted(apply(1, "doing", "settlecenter", 100, "2026-01-01"), apply(2, "doing", "bank", 100, "2026-01-02"));
        // With back set, unauditing CA-1 raises nothing, despite its downstream bill and its
        // unfinished sibling.
        assertEquals(0, unaudit(data, "1", "\"back\": \"back\"").at("/errors").size());
        JsonNode out = unaudit(data, "1, 2", "");
        // Without back, CA-1 is expected with the downstream message, which names the target
        // entity and bill number. CA-2 is expected with UNFINISHED because its sibling CA-1 is
        // doing.
        assertErrors(out, "CA-1", "单据已生成下游单据（cfm_loanbill：LB-7）");
        assertErrors(out, "CA-2", UNFINISHED);
    }
}
