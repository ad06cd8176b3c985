/* Tests BizBillAmountMaxValidator (largest amount) and BusinessInfoSaveValidator (syndicate, trade-finance, supply-chain). */
package kd.tmc.cfm.business.validate.bill;

import static kd.tmc.cfm.business.validate.ValidatorRuns.assertErrors;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.business.validate.ValidatorRuns;

/**
 * Runs the amount-limit validator on loan bills, and the business-info validator on contract and
 * bond bills. Each test checks either the messages for a bill number or the run's exception.
 * amountMax wraps one bill for a save, while check passes the entity, operation and store data
 * straight through so tests can vary them.
 */
class BillValidatorTest {

    private static JsonNode amountMax(String bill) {
        return ValidatorRuns.run("bill.BizBillAmountMaxValidator", "cfm_loanbill", "save",
                "\"cfm_loanbill\": [" + bill + "]", "1", "");
    }

    private static JsonNode check(String entity, String operation, String data, String ids) {
        return ValidatorRuns.run("bill.BusinessInfoSaveValidator", entity, operation, data, ids, "");
    }

    private static String row(String role, int bank, int share) {
        // One syndicate row: role mb or pb, a bank id and that bank's share amount.
        return "{\"e_bankrole\": \"%s\", \"e_bank\": {\"id\": %d}, \"e_shareamount\": %d}".formatted(role, bank, share);
    }

    @Test
    void amountAboveThirteenDigitsIsRefused() {
        // 10^13 has fourteen digits, one more than the limit of thirteen nines. It surfaces as the
        // run's exception rather than as a per-bill error.
        JsonNode out = amountMax("{\"id\": 1, \"billno\": \"LB-1\", \"amount\": 10000000000000}");
        assertEquals("字段“amount”的金额10000000000000超过了最大值9999999999999。", out.at("/exception").asText());
    }

    @Test
    void amountMaxCoversAmtFieldsAndNegativesButNotOtherFields() {
        // 9999999999999.99 and its negative both pass, so values below 10^13 in size are accepted
        // even with decimals. rate at 1E+20 passes because it is not an amount field.
        assertTrue(amountMax("""
                {"id": 1, "billno": "LB-1", "amount": 9999999999999.99, "drawamt": -9999999999999.99, "rate": 1E+20}""")
                .at("/success").asBoolean());
        // feeamt at -10000000000000.5 is refused, so negative amounts are checked by their size.
        JsonNode out = amountMax("{\"id\": 1, \"billno\": \"LB-1\", \"feeamt\": -10000000000000.5}");
        assertEquals("字段“feeamt”的金额-10000000000000.5超过了最大值9999999999999。", out.at("/exception").asText());
    }

    @Test
    void syndicateSharesMustAddUpToContractAmount() {
        // Shares of 600 + 300 = 900 fall short of the contract amount of 1000.
        JsonNode out = check("cfm_loancontractbill", "submit", """
                "cfm_loancontractbill": [{"id": 1, "billno": "C-1", "loantype": "sl", "amount": 1000,
                 "banksyndicate_entry": [%s, %s]}]""".formatted(row("mb", 1, 600), row("pb", 2, 300)), "1");
        assertErrors(out, "C-1", "银团份额总金额不等于合同金额。");
    }

    @Test
    void syndicateNeedsManagerParticipantDistinctBanksOfBankTypeAndNonZeroShares() {
        // bd_finorginfo gives Fin A category type 1 and Bank B type 0; only Fin A is named as not
        // a bank.
        JsonNode out = check("cfm_loancontractbill", "submit", """
                "bd_finorginfo": [{"id": 1, "name": "Fin A", "finorgtype": {"id": 8, "type": "1"}},
                 {"id": 2, "name": "Bank B", "finorgtype": {"id": 9, "type": "0"}}],
                "cfm_loancontractbill": [{"id": 1, "billno": "C-1", "loantype": "sl", "amount": 1000, "banksyndicate_entry": [%s, %s]},
                 {"id": 2, "billno": "C-2", "loantype": "sl", "amount": 1000, "banksyndicate_entry": [%s]},
                 {"id": 3, "billno": "C-3", "loantype": "loan", "amount": 1000, "banksyndicate_entry": [%s]}]"""
                .formatted(row("pb", 1, 0), row("pb", 1, 1000), row("mb", 2, 1000), row("pb", 1, 0)), "1, 2, 3");
        // C-1 has a zero share, two participant rows, no manager and bank 1 twice; its shares
        // still add up to 1000, so there is no sum message. C-2 has only a manager row, and C-3,
        // with loantype loan, is not checked.
        assertErrors(out, "C-1", "存在份额金额为0的银团信息", "需要录入一条管理行", "存在重复银行", "“Fin A”金融机构类别不是银行");
        assertErrors(out, "C-2", "至少需要录入一条参与行");
        assertEquals(2, out.at("/errors").size());
    }

    @Test
    void syndicateCheckSkipsSaveAndIfmBillsAndUsesIssueAmountForBonds() {
        // Shares of 500 + 500 match amount 1000 but not drawamount 900.
        String bill = "[{\"id\": 1, \"billno\": \"C-1\", \"loantype\": \"sl\", \"amount\": 1000, \"drawamount\": 900, "
                + "\"banksyndicate_entry\": [%s, %s]}]".formatted(row("mb", 1, 500), row("pb", 2, 500));
        // The save operation and the ifm entity skip the check; the bond entity compares the
        // shares with drawamount and fails.
        assertEquals(0, check("cfm_loancontractbill", "save", "\"cfm_loancontractbill\": " + bill, "1").at("/errors").size());
        assertEquals(0, check("ifm_loancontractbill", "submit", "\"ifm_loancontractbill\": " + bill, "1").at("/errors").size());
        assertErrors(check("cfm_loanbill_bond", "submit", "\"cfm_loanbill_bond\": " + bill, "1"), "C-1", "不等于发行金额");
    }

    @Test
    void productFactorySwitchesTradeFinanceAndSupplyChainChecks() {
        // Factory 5 enables both checks. Factory 6 lacks islkbizprop. Factory 7 is the default,
        // used by C-3, which names no factory, and it turns on only the supply-chain check.
        JsonNode out = check("cfm_loancontractbill", "submit", """
                "cfm_productfactory": [{"id": 5, "islkbizprop": true, "istradefininfo": true, "isscminfo": true},
                 {"id": 6, "istradefininfo": true, "isscminfo": true},
                 {"id": 7, "isdefault": true, "islkbizprop": true, "isscminfo": true}],
                "cfm_loancontractbill": [{"id": 1, "billno": "C-1", "productfactory": {"id": 5},
                  "tradefin_entry": [{"e_tf_relatebillno": "R1"}, {"e_tf_relatebillno": "R2"}, {"e_tf_relatebillno": "R1"}, %1$s],
                  "supplychainfin_entry": [{"e_sc_coreenterprise": {"id": 1}}, {"e_sc_coreenterprise": null}, %2$s]},
                 {"id": 2, "billno": "C-2", "productfactory": {"id": 6}, "tradefin_entry": [%1$s, %1$s],
                  "supplychainfin_entry": [%2$s, {"e_sc_coreenterprise": {"id": 2}}]},
                 {"id": 3, "billno": "C-3", "tradefin_entry": [%1$s, %1$s],
                  "supplychainfin_entry": [%2$s, {"e_sc_coreenterprise": {"id": 2}}, {"e_sc_coreenterprise": {"id": 3}}]}]"""
                .formatted("{\"e_tf_relatebillno\": \"R1\"}", "{\"e_sc_coreenterprise\": {\"id\": 1}}"), "1, 2, 3");
        // C-1 repeats R1 three times but gets one message, and its null core enterprise does not
        // count as a second company. C-2's duplicates pass under factory 6. C-3 gets only the
        // core-enterprise message, since factory 7 has no trade-finance flag.
        assertErrors(out, "C-1", "贸融关联信息存在重复关联单号R1。");
        assertErrors(out, "C-3", "供应链融资核心企业必须为同一家。");
        assertEquals(2, out.at("/errors").size());
    }
}
