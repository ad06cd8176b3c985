/* Tests LoanApplySchemeSaveOrSubmitValidator: the financing schemes of applications submitted by card. */
package kd.tmc.cfm.business.validate.apply;

import static kd.tmc.cfm.business.validate.ValidatorRuns.assertErrors;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.business.validate.ValidatorRuns;

/**
 * Runs the scheme validator on the submit of loan applications and checks which schemes get
 * messages and how the stored application changes. bill builds each application from scheme
 * objects, each holding its own s_entry rows and c_entry cost rows. The submit_by_card variable
 * decides whether anything is reported.
 */
class LoanApplySchemeValidatorTest {

    /**
     * A scheme with no scheme rows.
     */
    private static final String EMPTY = "{\"s_entry\": []}";
    private static final String CARD = "\"submit_by_card\": \"1\"";

    private static JsonNode submit(String bills, String ids, String variables) {
        return ValidatorRuns.run("apply.LoanApplySchemeSaveOrSubmitValidator", "cfm_loanapply", "submit",
                "\"cfm_loanapply\": [" + bills + "]", ids, variables);
    }

    private static String bill(int id, boolean needScheme, String status, String... schemes) {
        // Each scheme becomes one row of the application's entry list; isneedscheme and billstatus
        // decide whether the application is checked at all.
        return "{\"id\": %d, \"billno\": \"A-%d\", \"isneedscheme\": %b, \"billstatus\": \"%s\", \"entry\": [%s]}"
                .formatted(id, id, needScheme, status, String.join(",", schemes));
    }

    @Test
    void submitByCardReportsUnfilledSchemeFields() {
        // S1 has an empty name and S2 an empty guarantee way, so each gets one message prefixed
        // with its number; an interest rate of 0 passes for both.
        JsonNode out = submit(bill(1, true, "A", """
                {"s_entry": [{"s_number": "S1", "s_name": "", "s_interestrate": 0, "s_creditor": {"id": 1}, "s_guaranteeway": "none"}],
                 "c_entry": [{"e_costamt": 10}]}""", """
                {"s_entry": [{"s_number": "S2", "s_name": "N", "s_interestrate": 0, "s_creditor": {"id": 1}, "s_guaranteeway": ""}],
                 "c_entry": [{"e_costamt": 10}]}"""), "1", CARD);
        assertErrors(out, "A-1", "S1：请按要求填写““方案名称””。", "S2：请按要求填写““担保方式””。");
    }

    @Test
    void onlySavedApplicationsNeedingSchemeAreCheckedAndEmptySchemesAreDropped() {
        // Bill 1 needs a scheme but has only an empty one. Bill 2 needs none, bill 3 has status B,
        // and bill 4 has an empty scheme next to S9.
        String bills = String.join(",", bill(1, true, "A", EMPTY), bill(2, false, "A", EMPTY), bill(3, true, "B", EMPTY),
                bill(4, true, "A", EMPTY, """
                {"s_entry": [{"s_number": "S9", "s_interestrate": 0, "s_creditor": {"id": 1}, "s_guaranteeway": "none"}], "c_entry": [{"e_costamt": 0}]}"""));
        // Without submit_by_card, nothing is reported.
        assertEquals(0, submit(bills, "1", "").at("/errors").size());
        JsonNode out = submit(bills, "1, 2, 3, 4", CARD);
        assertErrors(out, "A-1", "请录入方案。");
        assertEquals(1, out.at("/errors").size());
        // Index 3 is bill 4; its empty scheme was dropped, leaving only S9.
        JsonNode stored = out.at("/store/cfm_loanapply/3");
        assertEquals("A-4", stored.path("billno").asText());
        assertEquals("[\"S9\"]", stored.findValues("s_number").toString());
    }

    @Test
    void specialFieldRulesCostRowsAndGuaranteeMix() {
        // S1 (float rate, other creditor, a bare comma as guarantee) misses several fields and has
        // cost rows with null amounts. S2 (fixed rate, bank) lacks a creditor and mixes none with
        // ensure. S3 fills every field and passes.
        JsonNode out = submit(bill(1, true, "A", """
                {"s_entry": [{"s_number": "S1", "s_interesttype": "float", "s_creditortype": "other",
                  "s_guaranteeway": ","}], "c_entry": [{"e_costamt": 5}, {"e_costamt": null}, {"e_costamt": null}]}""", """
                {"s_entry": [{"s_number": "S2", "s_interesttype": "fixed", "s_creditortype": "bank", "s_interestrate": 0,
                  "s_guaranteeway": "none,ensure"}]}""", """
                {"s_entry": [{"s_number": "S3", "s_interesttype": "fixed", "s_creditortype": "other", "s_textcreditor": "X",
                  "s_interestrate": 1, "s_guaranteeway": "none"}], "c_entry": [{"e_costamt": 1}]}"""), "1", CARD);
        assertErrors(out, "A-1", "S1：请按要求填写“", "请按要求填写“融资成本”。", "S2：请按要求填写““债权人””。",
                "担保方式选择“信用/无担保”时，不能再选择“保证/抵押/质押/其他”。");
        String first = out.at("/errors/A-1/0").asText();
        // The first message lists the missing field names between its outermost quotes, joined by
        // an ideographic comma. They are compared as a set, so their order does not matter.
        assertEquals(Set.of("“贷款年利率（%）”", "“参考利率”", "“债权人”", "“担保方式”", "“成本金额”"),
                Set.of(first.substring(first.indexOf('“') + 1, first.lastIndexOf('”')).split("、")));
    }
}
