/* Tests ContractBondUnauditValidator: only registered contracts without downstream bills may be unaudited. */
package kd.tmc.cfm.business.validate.contractbill;

import static kd.tmc.cfm.business.validate.ValidatorRuns.assertErrors;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.business.validate.ValidatorRuns;

/**
 * Runs the validator under unaudit on cfm_loancontractbill rows. Their datasource picks loan or
 * bond wording, their contractstatus must be registered, and botp_billtracker rows link a contract
 * to downstream bills. One case checks the status rule alone; the other mixes it with tracker
 * links and counts errors.
 */
class ContractBondUnauditValidatorTest {

    private static JsonNode unaudit(String data, String ids) {
        return ValidatorRuns.run("contractbill.ContractBondUnauditValidator", "cfm_loancontractbill", "unaudit", data, ids, "");
    }

    @Test
    void unauditRefusedUnlessContractRegistered() {
        JsonNode out = unaudit("""
                "cfm_loancontractbill": [{"id": 1, "billno": "CB-1", "contractstatus": "executing", "datasource": "cfm"}]""", "1");
        assertErrors(out, "CB-1", "借款合同的合同状态不为已登记，不能反审核。");
    }

    @Test
    void bondWordingAndDownstreamBillsAreReported() {
        // CB-2 is executing and is tracked to bond bill 70 (BB-7), so it breaks both rules. CB-3
        // is registered; its tracker row points at bill 71, which has no row in cfm_loanbill_bond.
        JsonNode out = unaudit("""
                "botp_billtracker": [{"srcentity": "cfm_loancontractbill", "srcbillid": 2, "tarentity": "cfm_loanbill_bond",
                  "tarbillid": 70}, {"srcentity": "cfm_loancontractbill", "srcbillid": 3, "tarentity": "cfm_loanbill_bond",
                  "tarbillid": 71}],
                "cfm_loanbill_bond": [{"id": 70, "billno": "BB-7"}],
                "cfm_loancontractbill": [{"id": 2, "billno": "CB-2", "contractstatus": "executing", "datasource": "bond"},
                 {"id": 3, "billno": "CB-3", "contractstatus": "registered", "datasource": "bond"}]""", "2, 3");
        assertErrors(out, "CB-2", "债券合同的合同状态不为已登记", "单据已生成下游单据（cfm_loanbill_bond：BB-7），请先删除下游单据。");
        // Only CB-2 errs, so CB-3's link to a bill that does not exist does not block it.
        assertEquals(1, out.at("/errors").size());
    }
}
