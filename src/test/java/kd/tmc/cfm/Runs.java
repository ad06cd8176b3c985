/*
 * Runs a JSON input through the host stand-in's runner, as the module's start does, and hands back
 * its output, for the tests.
 */
package kd.tmc.cfm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.runner.PluginRunner;

public final class Runs {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Runs() {
    }

    public static JsonNode run(String input) {
        try {
            return PluginRunner.run(MAPPER.readTree(input));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
