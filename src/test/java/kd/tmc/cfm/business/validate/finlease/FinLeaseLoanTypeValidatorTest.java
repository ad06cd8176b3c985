/*
 * Tests that FinLeaseLoanTypeValidator matches a bill's entity (fl_ or not) with its loan type
 * (financial lease or not), and that the ignoreFinLeaseFlag variable turns the check off.
 */
package kd.tmc.cfm.business.validate.finlease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import kd.tmc.cfm.Runs;

/**
 * Each test runs the validator on two fixed rows, C-1 with loan type loan and C-2 with finlease,
 * under a chosen entity name, and compares the errors object. Under fl_leasecontractbill only C-1
 * is refused. Under cfm_loancontractbill only C-2 is, unless the ignoreFinLeaseFlag variable is
 * set.
 */
class FinLeaseLoanTypeValidatorTest {

    /**
     * entity fills both the entity field and the data key through %1$s; variables is the inner
     * text of the variables object.
     */
    private static JsonNode run(String entity, String variables) {
        return Runs.run("""
                {"entity":"%1$s","ids":[1,2],"variables":{%2$s},
                 "data":{"%1$s":[{"id":1,"billno":"C-1","loantype":"loan"},{"id":2,"billno":"C-2","loantype":"finlease"}]},
                 "plugins":["kd.tmc.cfm.business.validate.finlease.FinLeaseLoanTypeValidator"]}""".formatted(entity, variables));
    }

    @Test
    void leaseEntityRefusesNonLeaseLoanType() throws Exception {
        // The message quotes the entity name and the display name of the loan type.
        assertEquals(new ObjectMapper().readTree("{\"C-1\":[\"实体名称“fl_leasecontractbill”与借款类型“普通贷款”不匹配。\"]}"),
                run("fl_leasecontractbill", "").get("errors"));
    }

    @Test
    void otherEntityRefusesLeaseTypeUnlessFlagIgnoresCheck() throws Exception {
        assertEquals(new ObjectMapper().readTree("{\"C-2\":[\"实体名称“cfm_loancontractbill”与借款类型“融资租赁”不匹配。\"]}"),
                run("cfm_loancontractbill", "").get("errors"));
        JsonNode out = run("cfm_loancontractbill", "\"ignoreFinLeaseFlag\":\"1\"");
        // With the flag at "1", no bill errs and the run reports success.
        assertEquals(0, out.get("errors").size());
        assertTrue(out.get("success").asBoolean());
    }
}
