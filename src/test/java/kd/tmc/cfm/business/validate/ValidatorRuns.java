/* Runs one validator of this package tree through the runner and checks a bill's messages, for the validator tests. */
package kd.tmc.cfm.business.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import kd.tmc.cfm.Runs;

public final class ValidatorRuns {

    /** Runs kd.tmc.cfm.business.validate.plugin on the bills ids of entity, with the store data and variables. */
    public static JsonNode run(String plugin, String entity, String operation, String data, String ids, String variables) {
        return Runs.run("""
                {"data": {%s}, "entity": "%s", "ids": [%s], "operation": "%s", "variables": {%s},
                 "plugins": ["kd.tmc.cfm.business.validate.%s"]}""".formatted(data, entity, ids, operation, variables, plugin));
    }

    /** The bill got exactly these messages, in order, each containing its fragment. */
    public static void assertErrors(JsonNode out, String billno, String... fragments) {
        JsonNode errors = out.at("/errors/" + billno);
        assertEquals(fragments.length, errors.size(), errors::toString);
        for (int i = 0; i < fragments.length; i++) {
            assertTrue(errors.get(i).asText().contains(fragments[i]), errors::toString);
        }
    }
}
