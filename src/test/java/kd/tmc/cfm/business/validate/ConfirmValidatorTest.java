/* Tests ConfirmValidator: only bills waiting for confirmation and not of their own source may be confirmed. */
package kd.tmc.cfm.business.validate;

import static kd.tmc.cfm.business.validate.ValidatorRuns.assertErrors;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

/**
 * Runs ConfirmValidator on loan bills for the confirm operation and checks, for each bill number,
 * the messages produced by the confirm-status rule and the data-source rule.
 */
class ConfirmValidatorTest {

    private static JsonNode confirm(String bills, String ids) {
        // Wraps the given bill objects as the cfm_loanbill store list, with no variables.
        return ValidatorRuns.run("ConfirmValidator", "cfm_loanbill", "confirm", "\"cfm_loanbill\": [" + bills + "]", ids, "");
    }

    @Test
    void confirmRefusesBillNotWaitingForConfirmation() {
        JsonNode out = confirm("""
                {"id": 1, "billno": "LB-1", "confirmstatus": "yetconfirm", "datasource": "ifm", "creditortype": "bank"}""", "1");
        assertErrors(out, "LB-1", "借款单据的确认状态不为待确认，不能确认。");
    }

    @Test
    void sameSourceIsRefusedAndSettlementCenterBillsSkipBothChecks() {
        // LB-1 breaks both rules. LB-2 breaks only the source rule, since waitconfirm passes. LB-3
        // passes despite yetconfirm and source cfm because its creditor is the settlement centre.
        // LB-4, with source ifm, passes.
        JsonNode out = confirm("""
                {"id": 1, "billno": "LB-1", "confirmstatus": "", "datasource": "cfm", "creditortype": "bank"},
                {"id": 2, "billno": "LB-2", "confirmstatus": "waitconfirm", "datasource": "cfm", "creditortype": "innerunit"},
                {"id": 3, "billno": "LB-3", "confirmstatus": "yetconfirm", "datasource": "cfm", "creditortype": "settlecenter"},
                {"id": 4, "billno": "LB-4", "confirmstatus": "waitconfirm", "datasource": "ifm", "creditortype": "bank"}""",
                "1, 2, 3, 4");
        assertErrors(out, "LB-1", "不为待确认", "借款单据的数据来源与本单据相同，不能确认。");
        assertErrors(out, "LB-2", "数据来源与本单据相同");
        // Exactly two bills carry errors, which shows LB-3 and LB-4 pass.
        assertEquals(2, out.at("/errors").size());
    }
}
