/*
 * Checks JsonSerializer: an instance is written, parsed back and compared field by field, and the
 * JSON for a tree candidate and a status is read into a JsonObject and checked key by key. The
 * write and read helpers show the contract: writeInstance only adds fields to an object the caller
 * has opened and closes, and FingerIdInstance.fromJSON expects the parser just past that object's
 * START_OBJECT. Unknown keys make parsing fail.
 */
package de.cydaria.bioinf.fingeriddb;

import org.junit.jupiter.api.Test;

import de.cydaria.bioinf.fingeriddb.job.JobState;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParser;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.*;

class JsonSerializerTest {

    /**
     * With forUser set, the output is meant for users and leaves out the ip.
     */
    private static String write(FingerIdInstance instance, boolean forUser) {
        final StringWriter out = new StringWriter();
        try (JsonGenerator g = Json.createGenerator(out)) {
            g.writeStartObject();
            JsonSerializer.writeInstance(g, instance, forUser);
            g.writeEnd();
        }
        return out.toString();
    }

    private static FingerIdInstance read(String json) {
        final JsonParser parser = Json.createParser(new StringReader(json));
        // Consumes the opening brace so that fromJSON starts at the first key.
        assertEquals(JsonParser.Event.START_OBJECT, parser.next());
        return FingerIdInstance.fromJSON(parser);
    }

    @Test
    void instanceRoundTrip() {
        final FingerIdInstance instance = new FingerIdInstance();
        instance.id = 4711;
        instance.securityToken = "c0ffee";
        instance.ip = "192.0.2.7";
        instance.state = InstanceState.PREDICT_FINGERPRINT;
        final MsInput input = new MsInput();
        input.parentMass = 181.0707;
        input.maxPPM = 10;
        input.ionizations = new String[]{"[M+H]+", "[M+Na]+"};
        input.allowedElements = ElementRestriction.HALOGENS;
        input.molecularFormula = "C6H12O6";
        final FingerSpectrum spectrum = new FingerSpectrum();
        // Each non-blank line holds an m/z and an intensity; the blank line is skipped, so the
        // spectrum has two peaks.
        spectrum.readFromText("85.0284 12.5\n\n163.0601 100\n");
        input.spectra.add(spectrum);
        instance.input = input;

        final String json = write(instance, false);
        // The state goes out as a number, here 2, not as its name.
        assertTrue(json.contains("\"state\":2"), json);
        final FingerIdInstance back = read(json);
        assertEquals(4711, back.id);
        assertEquals("c0ffee", back.securityToken);
        assertEquals("192.0.2.7", back.ip);
        assertEquals(InstanceState.PREDICT_FINGERPRINT, back.state);
        // A delta of 0 requires the doubles to survive the text round trip exactly.
        assertEquals(181.0707, back.input.parentMass, 0);
        assertEquals(10, back.input.maxPPM, 0);
        assertArrayEquals(input.ionizations, back.input.ionizations);
        assertEquals(ElementRestriction.HALOGENS, back.input.allowedElements);
        assertEquals("C6H12O6", back.input.molecularFormula);
        assertEquals(1, back.input.spectra.size());
        assertArrayEquals(new double[]{85.0284, 163.0601}, back.input.spectra.get(0).getMz(), 0);
        assertArrayEquals(new double[]{12.5, 100}, back.input.spectra.get(0).getIntens(), 0);
        // A spectrum read from text is expected not to be MS1.
        assertFalse(back.input.spectra.get(0).isMs1());

        // the output for users has no ip; a missing ip is written as null internally
        assertFalse(write(instance, true).contains("ip"));
        // With both ip and input null, the round trip must give back nulls instead of failing or
        // inventing values.
        instance.ip = null;
        instance.input = null;
        final FingerIdInstance noIp = read(write(instance, false));
        assertNull(noIp.ip);
        assertNull(noIp.input);
    }

    @Test
    void unknownKeyIsRejectedWithItsPosition() {
        final IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> read("{\"jobId\":1,\"owner\":\"x\"}"));
        assertTrue(e.getMessage().contains("KEY_NAME"), e.getMessage());
    }

    @Test
    void treeCandidateListsPubChemFirstAndStatusPairsRanksWithStates() {
        final FingerCandidate c = new FingerCandidate("{\"root\":\"C6H12O6\"}", "C6H12O6", -1.5, 12.25, 3.5, 1, 0L);
        c.setDatabases(new HashSet<>(Arrays.asList("KEGG", "PubChem", "HMDB")));
        final Status status = new Status();
        status.numberOfComputedTrees = 2;
        status.treeJob = JobState.DONE;
        status.submittedFingerprintJobs = new int[]{1, 3};
        status.fingerprintJobs = new JobState[]{JobState.DONE, JobState.SUBMITTED};
        final StringWriter out = new StringWriter();
        try (JsonGenerator g = Json.createGenerator(out)) {
            g.writeStartObject();
            g.writeStartObject("candidate");
            JsonSerializer.writeTreeCandidate(g, c);
            g.writeEnd();
            g.writeStartObject("status");
            JsonSerializer.writeStatus(g, status);
            g.writeEnd();
            g.writeEnd();
        }
        // The output is parsed back into a tree so that keys can be checked one by one.
        final JsonObject json = Json.createReader(new StringReader(out.toString())).readObject();
        final JsonObject cand = json.getJsonObject("candidate");
        assertEquals("[\"PubChem\",\"HMDB\",\"KEGG\"]", cand.getJsonArray("databases").toString());
        assertEquals("C6H12O6", cand.getString("molecularFormula"));
        assertEquals(12.25, cand.getJsonNumber("treeScore").doubleValue(), 0);
        final JsonObject st = json.getJsonObject("status");
        assertEquals("DONE", st.getString("treeJob"));
        assertEquals(3, st.getJsonArray("fingerprintJobs").getJsonObject(1).getInt("rank"));
        assertEquals("SUBMITTED", st.getJsonArray("fingerprintJobs").getJsonObject(1).getString("status"));
    }
}
