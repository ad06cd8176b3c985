/*
 * Financing application services through the runner: the audit copying the selected financing
 * scheme onto the application and closing out the schemes, and the push to loan or investment
 * contracts by creditor type and the organisation's parameter cfm009.
 */
package kd.tmc.cfm.business.opservice.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.Runs;

class LoanApplyServicesTest {

    /**
     * data is the inside of the "data" object, so callers concatenate entity arrays into it. The
     * service runs on cfm_loan_apply records with the given ids as user 1001.
     */
    private static JsonNode op(String service, String data, String ids) {
        return Runs.run("""
                {"data":{%s},"entity":"cfm_loan_apply","ids":[%s],"user":1001,
                 "plugins":["kd.tmc.cfm.business.opservice.apply.%s"]}""".formatted(data, ids, service));
    }

    /** Each stored record of the entity as the values of the fields joined by "|" (references by id). */
    private static List<String> f(JsonNode out, String entity, String fields) {
        List<String> records = new ArrayList<>();
        for (JsonNode r : out.at("/store/" + entity)) {
            StringJoiner values = new StringJoiner("|");
            for (String name : fields.split(",")) {
                // Reference fields are stored as objects and compared by their id.
                JsonNode v = r.path(name).isObject() ? r.path(name).path("id") : r.path(name);
                // Trailing zeros are stripped so a stored 4.20 compares as 4.2. Absent fields read
                // as "", which lets unchanged schemes show as empty columns.
                values.add(v.isNumber() ? v.decimalValue().stripTrailingZeros().toPlainString() : v.asText());
            }
            records.add(values.toString());
        }
        return records;
    }

    /**
     * The constant ends with an open cfm_loan_apply array, so each test appends its applications
     * and closes the array itself. Scheme 32 is the only fully filled scheme; 31 carries an
     * existing opinion, and 33 to 36 carry only their type.
     */
    private static final String SCHEMES = """
            "cfm_financingscheme":[{"id":31,"fintype":"loan","opinion":"old"},
            {"id":32,"finproduct":{"id":3},"fintype":"sl","creditortype":"bank","creditor":{"id":5},"enddate":"2027-01-01",
             "rateadjustdate":"2026-07-01","interestrate":4.2,"guaranteeway":"ensure","settlescheme":"quarter","referrate":{"id":9},
             "ratefloatpoint":10,"currency":{"id":1},"amount":5000,"iscycleloan":"1","compcostrate":4.6},
            {"id":33,"fintype":"bond"},{"id":34,"fintype":"bond"},{"id":35,"fintype":"finlease"},{"id":36,"fintype":"bond"}],
            "cfm_loan_apply":[""";

    @Test
    void auditCopiesSelectedSchemeAndClosesOutSchemes() {
        JsonNode out = op("LoanApplyAuditSynSchemeService", SCHEMES + """
                {"id":41,"isneedscheme":true,"entrys":[{"e_scheme":{"id":31},"e_isselect":false,"e_reson":"no"},
                {"e_scheme":{"id":32},"e_isselect":true,"e_reson":"cheapest"}]}]""", "41");
        // Field names differ between scheme and application: fintype becomes loantype,
        // guaranteeway becomes guarantee, settlescheme becomes interestsettledplan and referrate
        // becomes ratetype. The "1" in iscycleloan comes back as true.
        assertEquals(List.of("3|sl|bank|5|2027-01-01|2026-07-01|4.2|ensure|quarter|9|10|1|5000|true|4.6"), f(out, "cfm_loan_apply", "finproduct,"
                + "loantype,creditortype,creditor,enddate,rateadjustdate,interestrate,guarantee,interestsettledplan,ratetype,ratefloatpoint,currency,"
                + "amount,iscycleloan,compcostrate"));
        // Both schemes listed on the application get status C and auditor 1001. Only the accepted
        // one takes its row's reason as opinion; abandoned 31 keeps "old" instead of "no". Schemes
        // not listed are untouched, and sorting keeps the check independent of store order.
        assertEquals(List.of("31|C|1001|abandoned|old", "32|C|1001|accept|cheapest", "33||||", "34||||", "35||||", "36||||"),
                f(out, "cfm_financingscheme", "id,status,auditor,bizstatus,opinion").stream().sorted().toList());
    }

    @Test
    void auditAbandonsSchemesNotNeededOrNotSelectedAndTakesFirstSelected() {
        // Application 42 needs no scheme, so its selected scheme 33 is abandoned and its loantype
        // stays loan. Application 43 selects nothing, so 34 is abandoned. Application 44 selects
        // two schemes; only the first, 35, is accepted and copied, turning loantype into finlease.
        JsonNode out = op("LoanApplyAuditSynSchemeService", SCHEMES + """
                {"id":42,"isneedscheme":false,"loantype":"loan","entrys":[{"e_scheme":{"id":33},"e_isselect":true,"e_reson":"r3"}]},
                {"id":43,"isneedscheme":true,"loantype":"loan","entrys":[{"e_scheme":{"id":34},"e_isselect":false}]},
                {"id":44,"isneedscheme":true,"loantype":"loan","entrys":[{"e_scheme":{"id":35},"e_isselect":true,"e_reson":"r5"},
                {"e_scheme":{"id":36},"e_isselect":true,"e_reson":"r6"}]}]""", "42,43,44");
        assertEquals(List.of("loan", "loan", "finlease"), f(out, "cfm_loan_apply", "loantype"));
        // Abandoned schemes get no opinion, even where their row gave a reason (r3, r6).
        assertEquals(List.of("31|||old", "32|||", "33|C|abandoned|", "34|C|abandoned|", "35|C|accept|r5", "36|C|abandoned|"),
                f(out, "cfm_financingscheme", "id,status,bizstatus,opinion").stream().sorted().toList());
    }

    /**
     * Parameter cfm009 is kept per organisation under app cfm. Organisation 3's value sits under
     * app fbp, so for cfm it is missing.
     */
    private static final String APPLIES = """
            "bos_appparam":[{"appid":"cfm","org":{"id":1},"cfm009":"B"},{"appid":"cfm","org":{"id":2},"cfm009":"A"},
            {"appid":"fbp","org":{"id":3},"cfm009":"B"}],
            "cfm_loan_apply":[{"id":41,"company":{"id":1},"creditortype":"innerunit","amount":100},
            {"id":42,"company":{"id":1},"creditortype":"bank","amount":200},
            {"id":43,"company":{"id":2},"creditortype":"innerunit","amount":300},
            {"id":44,"company":{"id":3},"creditortype":"innerunit","amount":400}]""";

    @Test
    void generateContractPushesInnerUnitWithCfm009BToInvestContract() {
        // Application 41 is innerunit with cfm009 B, so it goes to an investment contract.
        // Application 42's bank creditor sends it to a loan contract.
        JsonNode out = op("LoanApplyGenerateContractService", APPLIES, "41,42");
        assertEquals(List.of("200|A|1"), f(out, "cfm_loancontractbill", "amount,billstatus,company"));
        assertEquals(List.of("100|A|1"), f(out, "cim_invest_contract", "amount,billstatus,company"));
        List<String> saves = new ArrayList<>();
        // Each operation run is recorded as key, entity and id count. The check expects one save
        // per target entity, loan contract first.
        out.at("/operations").forEach(o -> saves.add(o.path("key").asText() + o.path("entity").asText() + o.path("ids").size()));
        assertEquals(List.of("savecfm_loancontractbill1", "savecim_invest_contract1"), saves);
    }

    @Test
    void generateContractSendsOtherParameterOrMissingParameterToLoanContract() {
        // Application 43 is innerunit, but its organisation has cfm009 A; application 44's
        // organisation has no cfm parameter. Both therefore land on loan contracts, and no
        // investment contract is created.
        JsonNode out = op("LoanApplyGenerateContractService", APPLIES, "43,44");
        assertEquals(List.of("300", "400"), f(out, "cfm_loancontractbill", "amount").stream().sorted().toList());
        assertEquals(List.of(), f(out, "cim_invest_contract", "amount"));
    }
}
