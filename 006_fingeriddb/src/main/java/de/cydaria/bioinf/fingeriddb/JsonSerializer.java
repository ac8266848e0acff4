/*
 * Converts spectra, MS inputs, job instances, tree candidates and status to and from JSON with the
 * javax.json streaming API. Write methods emit only an object's fields, so the caller opens and
 * closes the enclosing object, as writeMsInput does for each spectrum and writeInstance does for
 * the input. Read methods pull events in a loop and dispatch on KEY_NAME until END_OBJECT. An
 * unrecognized key leaves its value as the next event, which fails the KEY_NAME check. The private
 * expect helper turns any unexpected event into an IllegalStateException carrying the parser's
 * line and column.
 */
package de.cydaria.bioinf.fingeriddb;

import java.util.Arrays;

import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonLocation;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParser.Event;

public class JsonSerializer {

    public static void writeSpectrum(JsonGenerator generator, FingerSpectrum spectrum) {
        // The keys "ms1", "mz" and "int" must match the names readSpectrum compares against.
        generator.write("ms1", spectrum.ms1);
        generator.writeStartArray("mz");
        double[] mzs = spectrum.getMz();
        for (int i=0; i < mzs.length; ++i) {
            generator.write(mzs[i]);
        }
        generator.writeEnd();
        generator.writeStartArray("int");
        double[] ints = spectrum.getIntens();
        for (int i=0; i < ints.length; ++i) {
            generator.write(ints[i]);
        }
        generator.writeEnd();
    }

    /**
     * Expects the parser to have already consumed the spectrum's START_OBJECT, and returns at the
     * matching END_OBJECT.
     */
    public static FingerSpectrum readSpectrum(JsonParser parser) {
        Event event;
        FingerSpectrum spec = new FingerSpectrum();
        while(parser.hasNext()) {
            event = parser.next();
            switch (event) {
                case KEY_NAME:
                    if (parser.getString().equals("ms1")) {
                        event = parser.next();
                        // Any value other than JSON true, including false or null, sets ms1 to
                        // false.
                        spec.ms1 = event == JsonParser.Event.VALUE_TRUE;
                    } else if (parser.getString().equals("mz")) {
                        // The size hint reuses the intensity array's length if that array was read
                        // first, and otherwise uses 20; parseDoubleArray grows the array past the
                        // hint as needed.
                        spec.mz = parseDoubleArray(parser, spec.intens.length>0 ? spec.intens.length : 20);
                    } else if (parser.getString().equals("int")) {
                        spec.intens = parseDoubleArray(parser, spec.mz.length>0 ? spec.mz.length : 20);
                    }
                    break;
                case END_OBJECT:
                    return spec;
                default:
                    expect(parser, event, JsonParser.Event.KEY_NAME);
            }
        }
        // Because null never equals END_OBJECT, this always throws when the stream runs out, so
        // the following return is not reached.
        expect(parser, null, JsonParser.Event.END_OBJECT);
        return null;
    }

    /**
     * Writes only the fields of an MsInput. allowedElements and ionizations are used without null
     * checks, while molecularFormula and spectra are omitted when they are null.
     */
    public static void writeMsInput(JsonGenerator generator, MsInput input) {
        generator.write("parentMz", input.parentMass);
        generator.write("allowedElements", input.allowedElements.getId());
        generator.writeStartArray("ionization");
        for (String s : input.ionizations) {
            generator.write(s);
        }
        generator.writeEnd();
        generator.write("ppm", input.maxPPM);
        if (input.molecularFormula != null) generator.write("molecularFormula", input.molecularFormula);
        if (input.spectra != null) {
            generator.writeStartArray("spectra");
            for (FingerSpectrum spec : input.spectra) {
                generator.writeStartObject();
                writeSpectrum(generator, spec);
                generator.writeEnd();
            }
            generator.writeEnd();
        }
    }

    public static MsInput readMsInput(JsonParser parser) {
        return readMsInput(parser,true);
    }

    /**
     * When expectStartObject is true, the first event must be START_OBJECT and is consumed;
     * readInstance passes false because it has already checked that event itself.
     */
    public static MsInput readMsInput(JsonParser parser, boolean expectStartObject) {
        Event event;
        MsInput input = new MsInput();
        while (parser.hasNext()) {
            event = parser.next();
            if (expectStartObject) {
                expect(parser, event, Event.START_OBJECT);
                expectStartObject = false;
                continue;
            }
            switch(event) {
                case KEY_NAME:
                    if (parser.getString().equals("parentMz")) {
                        event = parser.next();
                        // The value is read through getString and parseDouble, so both a JSON
                        // number and a numeric string are accepted.
                        input.parentMass = Double.parseDouble(parser.getString());
                    } else if (parser.getString().equals("ppm")) {
                        event = parser.next();
                        input.maxPPM = Double.parseDouble(parser.getString());
                    } else if (parser.getString().equals("allowedElements")) {
                        event = parser.next();
                        // An id that getById does not know is stored as null, and writeMsInput
                        // later calls getId on that null.
                        input.allowedElements = ElementRestriction.getById(parser.getInt());
                    } else if (parser.getString().equals("ionization")) {
                        // A size hint of 3 is raised to 5 slots inside parseStringArray.
                        input.ionizations = parseStringArray(parser, 3);
                    } else if (parser.getString().equals("molecularFormula")) {
                        event = parser.next();
                        input.molecularFormula = parser.getString();
                    } else if (parser.getString().equals("spectra")) {
                        // Every array element must be an object; its START_OBJECT is consumed here
                        // so that readSpectrum starts inside it, and results are appended to the
                        // list MsInput creates.
                        expect(parser, parser.next(), Event.START_ARRAY);
                        while (parser.hasNext()) {
                            event = parser.next();
                            if (event == Event.END_ARRAY) break;
                            expect(parser, event, Event.START_OBJECT);
                            input.spectra.add(readSpectrum(parser));
                        }
                    }
                    break;
                case END_OBJECT:
                    return input;
                default:
                    expect(parser, event, Event.KEY_NAME);
            }
        }
        // Reached only if the stream ends before the input's closing END_OBJECT.
        throw new IllegalStateException("Unexpected end of JSON stream");
    }

    /**
     * With forUser set, the ip key is left out entirely; otherwise it is always written, as JSON
     * null when absent, and readInstance maps that null back. state must be non-null, and
     * submissionTime is neither written here nor read back.
     */
    public static void writeInstance(JsonGenerator generator, FingerIdInstance instance, boolean forUser) {
        generator.write("jobId", instance.id);
        generator.write("securityToken", instance.securityToken);
        if (!forUser) {
            if (instance.ip != null) generator.write("ip", instance.ip);
            else generator.writeNull("ip");
        }
        generator.write("state", instance.state.id);
        if (instance.input != null) {
            generator.writeStartObject("input");
            writeMsInput(generator, instance.input);
            generator.writeEnd();
        }
    }

    public static FingerIdInstance readInstance(JsonParser parser) {
        Event event;
        FingerIdInstance instance = new FingerIdInstance();
        while (parser.hasNext()) {
            event = parser.next();
            switch (event) {
                case KEY_NAME:
                    if (parser.getString().equals("jobId")) {
                        event = parser.next();
                        instance.id = parser.getLong();
                    } else if (parser.getString().equals("securityToken")) {
                        event = parser.next();
                        instance.securityToken = parser.getString();
                    } else if (parser.getString().equals("ip")) {
                        event = parser.next();
                        // Checking VALUE_NULL first avoids calling getString on a null event.
                        instance.ip = event == Event.VALUE_NULL ? null : parser.getString();
                    } else if (parser.getString().equals("state")) {
                        event = parser.next();
                        // The integer is mapped by position through InstanceState.withId.
                        instance.state = InstanceState.withId(parser.getInt());
                    } else if (parser.getString().equals("input")) {
                        // START_OBJECT is verified here, which is why readMsInput is told not to
                        // expect it.
                        expect(parser, parser.next(), Event.START_OBJECT);
                        instance.input =  readMsInput(parser, false);
                    }
                    break;
                case END_OBJECT:
                    return instance;
                default:
                    expect(parser, event, Event.KEY_NAME);
            }
        }
        throw new IllegalStateException("Unexpected end of JSON stream");
    }

    private static void expect(JsonParser parser, Event given, Event expected) {
        if (given!=expected) {
            JsonLocation loc = parser.getLocation();
            throw new IllegalStateException("Expected " + expected + " in line " + loc.getLineNumber() + " and column " + loc.getColumnNumber());
        }
    }

    /**
     * Consumes START_ARRAY, then reads strings until END_ARRAY into a buffer of max(5,
     * expectedSize) slots that doubles when full; for example, a hint of 3 with 7 items starts at
     * 5 slots, grows to 10 and is trimmed to 7.
     */
    private static String[] parseStringArray(JsonParser parser, int expectedSize) {
        expect(parser, parser.next(), Event.START_ARRAY);
        String[] xs = new String[Math.max(5,expectedSize)];
        int k=0;
        Event event;
        while (parser.hasNext()) {
            event = parser.next();
            if (event==Event.END_ARRAY) break;
            if (k >= xs.length) xs = Arrays.copyOf(xs, xs.length * 2);
            xs[k++] = parser.getString();
        }
        // The buffer is returned as is only when it is exactly full, which skips the copy.
        if (k!=xs.length) return Arrays.copyOf(xs,k); else return xs;
    }

    /**
     * Works like parseStringArray, but for doubles.
     */
    private static double[] parseDoubleArray(JsonParser parser, int expectedSize) {
        expect(parser, parser.next(), Event.START_ARRAY);
        double[] xs = new double[Math.max(5,expectedSize)];
        int k=0;
        Event event;
        while (parser.hasNext()) {
            event = parser.next();
            if (event==Event.END_ARRAY) break;
            if (k >= xs.length) xs = Arrays.copyOf(xs, xs.length * 2);
            // Going through getString accepts numeric strings as well as numbers; a non-numeric
            // string throws NumberFormatException.
            final double val = Double.parseDouble(parser.getString());
            xs[k++] = val;
        }
        if (k!=xs.length) return Arrays.copyOf(xs,k); else return xs;
    }


    private static final String PUBCHEM = "PubChem";
    /**
     * Writes a candidate's formula, rank, three scores, database names and tree string as fields
     * of an already opened object.
     */
    public static void writeTreeCandidate(JsonGenerator generator, FingerCandidate c) {
        generator.write("molecularFormula", c.formula);
        generator.write("rank", c.rank);
        generator.write("isoScore", c.isoScore);
        generator.write("treeScore", c.treeScore);
        generator.write("score", c.score);
        generator.writeStartArray("databases");
        // A null database set becomes an empty array, which produces an empty JSON array.
        String[] databases = c.getDatabases()==null ? new String[0] : c.getDatabases().toArray(new String[c.getDatabases().size()]);
        Arrays.sort(databases);
        // PubChem always comes first, the others in sorted order
        if (c.getDatabases() != null && c.getDatabases().contains(PUBCHEM)) {
            generator.write(PUBCHEM);
        }
        // PubChem was written before this loop, so it is skipped here; the set {"b","PubChem","a"}
        // comes out as PubChem, a, b.
        for (String db : databases) {
            if (!db.equals(PUBCHEM)) generator.write(db);
        }

        generator.writeEnd();
        generator.write("tree", c.getJsonTree());
    }

    /**
     * Writes the tree count, the tree job's text, and one object per fingerprint job.
     */
    public static void writeStatus(JsonGenerator generator, Status status) {
        generator.write("numberOfComputedTrees", status.numberOfComputedTrees);
        generator.write("treeJob", status.treeJob.toString());
        generator.writeStartArray("fingerprintJobs");
        // The loop runs over the length of fingerprintJobs and pairs each entry with
        // submittedFingerprintJobs at the same index, so that array must be at least as long.
        for (int k=0; k < status.fingerprintJobs.length; ++k) {
            generator.writeStartObject();
                generator.write("rank", status.submittedFingerprintJobs[k]);
                generator.write("status", status.fingerprintJobs[k].toString());
            generator.writeEnd();
        }
        generator.writeEnd();
    }
}
