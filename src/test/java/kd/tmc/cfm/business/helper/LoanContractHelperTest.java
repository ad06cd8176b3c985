/*
 * LoanContractHelper's public calls through the runner: the creditor of a syndicated loan contract
 * taken from the managing bank with the largest share, and the message for the first letter of
 * guarantee that is not registered.
 */
package kd.tmc.cfm.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.Runs;

class LoanContractHelperTest {

    /**
     * The trailing dot lets a method name be appended to form the plugin name the runner invokes.
     * Results come back keyed under that same full name.
     */
    private static final String HELPER = "kd.tmc.cfm.business.helper.LoanContractHelper.";

    /**
     * Every call shares three financial organisations: Bank Two and Bank Four of type bank, and
     * Trust Six of type trust. The contracts, the ids to run and the method are inserted into that
     * input.
     */
    private static JsonNode call(String method, String contracts, String ids) {
        return Runs.run("""
                {"data":{"bd_finorginfo":[{"id":2,"name":"Bank Two","finorgtype":{"id":1,"number":"bank"}},
                 {"id":4,"name":"Bank Four","finorgtype":{"id":1,"number":"bank"}},{"id":6,"name":"Trust Six","finorgtype":{"id":7,"number":"trust"}}],
                 "cfm_loancontractbill":[%s]},"entity":"cfm_loancontractbill","ids":[%s],"user":1001,"plugins":["%s%s"]}"""
                .formatted(contracts, ids, HELPER, method));
    }

    /** Each contract's creditor, its text and its creditor type. */
    private static List<String> creditors(JsonNode out) {
        List<String> list = new ArrayList<>();
        out.at("/store/cfm_loancontractbill").forEach(c -> list.add(c.path("creditor").asText() + "|" + c.path("textcreditor").asText()
                + "|" + c.path("creditortype").asText()));
        return list;
    }

    /**
     * %1$d reuses the id in billno. Each contract starts with creditor 9 "Old" of type other, so
     * an unchanged "9|Old|other" result means the contract was left alone.
     */
    private static final String SL = """
            {"id":%d,"billno":"LC-%1$d","loantype":"%s","creditor":9,"textcreditor":"Old","creditortype":"other","banksyndicate_entry":[%s]}""";

    @Test
    void setCreditorInfoTakesManagingBankWithLargestShare() {
        // Only rows with role mb are considered, so the pb row's 900 is ignored. The mb shares are
        // 300 (bank 2), 500 (bank 4), 500 (bank 6) and one row with no share; the expected bank 4
        // shows that a tie at 500 goes to the earlier row.
        JsonNode out = call("setCreditorInfo", SL.formatted(61, "sl", """
                {"e_bankrole":"pb","e_shareamount":900,"e_bank":{"id":2}},{"e_bankrole":"mb","e_shareamount":300,"e_bank":{"id":2}},
                {"e_bankrole":"mb","e_shareamount":500,"e_bank":{"id":4}},{"e_bankrole":"mb","e_shareamount":500,"e_bank":{"id":6}},
                {"e_bankrole":"mb","e_bank":{"id":6}}"""), "61");
        assertEquals(List.of("4|Bank Four|bank"), creditors(out));
    }

    @Test
    void setCreditorInfoGivesFinorgForNonBankAndLeavesOtherContracts() {
        JsonNode out = call("setCreditorInfo", String.join(",",
                SL.formatted(61, "sl", "{\"e_bankrole\":\"mb\",\"e_shareamount\":1,\"e_bank\":{\"id\":6}}"),
                SL.formatted(62, "loan", "{\"e_bankrole\":\"mb\",\"e_shareamount\":1,\"e_bank\":{\"id\":4}}"),
                SL.formatted(63, "sl", "{\"e_bankrole\":\"pb\",\"e_shareamount\":1,\"e_bank\":{\"id\":4}},"
                        + "{\"e_bankrole\":\"mb\",\"e_shareamount\":0,\"e_bank\":{\"id\":4}}"),
                SL.formatted(64, "sl", "{\"e_bankrole\":\"mb\",\"e_shareamount\":1}")), "61,62,63,64");
        // Contract 61's winner is a trust, so its creditor type becomes finorg. Contract 62 is not
        // loan type sl, contract 63's only mb row has share 0, and contract 64's mb row has no
        // bank; all three stay untouched.
        assertEquals(List.of("6|Trust Six|finorg", "9|Old|other", "9|Old|other", "9|Old|other"), creditors(out));
    }

    /**
     * LC-1 has a registered, a pending and a status-less letter; LC-2 has only registered letters;
     * LC-3 has one status-less letter; LC-4 has no letter entry at all.
     */
    private static final String LETTERS = """
            {"id":61,"billno":"LC-1","entry_letterofgua":[{"letterofguarantee":{"billno":"LG-1","bizstatus":"registered"}},
             {"letterofguarantee":{"billno":"LG-2","bizstatus":"pending"}},{"letterofguarantee":{"billno":"LG-3"}}]},
            {"id":62,"billno":"LC-2","entry_letterofgua":[{"letterofguarantee":{"billno":"LG-4","bizstatus":"registered"}}]},
            {"id":63,"billno":"LC-3","entry_letterofgua":[{"letterofguarantee":{"billno":"LG-5"}}]},{"id":64,"billno":"LC-4"}""";

    @Test
    void letterOfGuaMsgNamesFirstUnregisteredGuarantee() {
        JsonNode out = call("getValidateLetterOfGuaMsg", LETTERS, "61");
        // Only LG-2, the first row not in registered status, is named. LG-3 after it is not
        // reported.
        assertEquals("保函分录中开函登记LG-2状态不为已登记。", out.at("/results/" + HELPER + "getValidateLetterOfGuaMsg/LC-1").asText());
    }

    @Test
    void letterOfGuaMsgEmptyOnlyWhenAllRegisteredOrNoRows() {
        JsonNode results = call("getValidateLetterOfGuaMsg", LETTERS, "62,63,64").at("/results/" + HELPER + "getValidateLetterOfGuaMsg");
        // A letter with no bizstatus counts as unregistered, as LC-3 shows. A contract with no
        // letter rows gets an empty message, the same as one whose letters are all registered.
        assertEquals("{\"LC-2\":\"\",\"LC-3\":\"保函分录中开函登记LG-5状态不为已登记。\",\"LC-4\":\"\"}", results.toString());
    }
}
