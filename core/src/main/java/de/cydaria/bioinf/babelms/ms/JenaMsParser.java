/*
 * Reads one compound of the .ms format per call into a MutableMs2Experiment. parse feeds each
 * non-empty trimmed line to a fresh Compound, which keeps the metadata and directs peak lines to
 * the spectrum opened by the last spectrum header; at the next >compound line the reader is
 * rewound so that line starts the following call. Only after the compound ends does toExperiment
 * build the experiment, fill in the ion type and precursor masses, and attach the annotations.
 */
package de.cydaria.bioinf.babelms.ms;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.chem.Smiles;
import de.cydaria.bioinf.ChemistryBase.ms.CollisionEnergy;
import de.cydaria.bioinf.ChemistryBase.ms.MsInstrumentation;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.Splash;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleMutableSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.babelms.Parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the .ms text format, one compound per call (null at the end of the input):
 * <pre>
 * &gt;compound Glucose
 * &gt;formula C6H12O6
 * &gt;parentmass 181.0707
 * &gt;ionization [M+H]+        (or &gt;charge 1)
 * &gt;inchi InChI=1S/...  &gt;inchikey ...  &gt;smiles ...  &gt;instrumentation qtof  &gt;splash splash10-...
 * #cas 50-99-7              (further fields, also unknown "&gt;" ones: a Map annotation)
 *
 * &gt;ms1                      (also &gt;ms1merged)
 * 181.0707 100
 * &gt;collision 20 eV          (or &gt;ms2: an MS/MS spectrum)
 * 85.0284 34.5
 * </pre>
 * A new "&gt;compound" line starts the next compound. A malformed line throws an IOException
 * after the rest of its compound was skipped, so the next call reads the next compound.
 */
public class JenaMsParser implements Parser<MutableMs2Experiment> {
    /**
     * How many characters may be read after a mark before reset can still return to it; a rewound
     * line must fit within this bound.
     */
    private static final int READ_AHEAD_LIMIT = 1 << 16;

    @Override
    public MutableMs2Experiment parse(BufferedReader reader, URL source) throws IOException {
        final Compound compound = new Compound();
        boolean started = false;
        String line;
        while (true) {
            // Marking before every line lets the loop step back over a >compound line that belongs
            // to the next call.
            reader.mark(READ_AHEAD_LIMIT);
            line = reader.readLine();
            if (line == null) break;
            line = line.trim();
            if (line.isEmpty()) continue;
            // The first non-empty line is accepted whatever it is, so a compound need not begin
            // with >compound; only a later >compound ends it.
            if (started && isCompoundStart(line)) {
                reader.reset();
                break;
            }
            started = true;
            try {
                compound.read(line);
            } catch (RuntimeException e) {
                // Consuming the rest of the broken compound first leaves the reader at the next
                // >compound, so a caller that catches the exception can keep iterating.
                skipToNextCompound(reader);
                throw new IOException("Malformed line '" + line + "' in compound " + compound.name + (source == null ? "" : " of " + source) + ": " + e.getMessage(), e);
            }
        }
        // Only blank lines or no lines at all remained, which is the end-of-input signal.
        if (!started) return null;
        return compound.toExperiment(source);
    }

    private static boolean isCompoundStart(String line) {
        return line.toLowerCase(Locale.ROOT).startsWith(">compound");
    }

    /**
     * Uses the same mark/reset step as parse so the found >compound line stays unread; at end of
     * input it just returns.
     */
    private static void skipToNextCompound(BufferedReader reader) throws IOException {
        String line;
        while (true) {
            reader.mark(READ_AHEAD_LIMIT);
            line = reader.readLine();
            if (line == null) return;
            if (isCompoundStart(line.trim())) {
                reader.reset();
                return;
            }
        }
    }

    /**
     * Collects the parsed state of one compound; current is the spectrum that peak lines go into
     * and changes with each spectrum header line.
     */
    private static class Compound {
        private String name;
        private MolecularFormula formula;
        private double parentMass = 0d;
        private PrecursorIonType ionType;
        private int charge = 0;
        private String inchi, inchiKey, smiles, splash;
        private MsInstrumentation instrumentation;
        private final Map<String, String> fields = new LinkedHashMap<>();
        private final List<SimpleMutableSpectrum> ms1 = new ArrayList<>();
        private SimpleMutableSpectrum mergedMs1;
        private final List<MutableMs2Spectrum> ms2 = new ArrayList<>();
        private SimpleMutableSpectrum current;

        private void read(String line) {
            if (line.startsWith(">")) {
                // Splits at the first whitespace run only, so the value may contain spaces; e.g.
                // ">collision 20 eV" gives key collision and value "20 eV".
                final String[] kv = line.substring(1).split("\\s+", 2);
                final String key = kv[0].toLowerCase(Locale.ROOT);
                final String value = kv.length > 1 ? kv[1].trim() : "";
                switch (key) {
                    case "compound":
                        name = value.isEmpty() ? null : value;
                        break;
                    case "formula":
                        formula = value.isEmpty() ? null : MolecularFormula.parse(value);
                        break;
                    case "parentmass":
                        // An empty or non-numeric value throws here, which parse turns into an
                        // IOException for the compound.
                        parentMass = Double.parseDouble(value);
                        break;
                    case "ionization":
                        ionType = PrecursorIonType.getPrecursorIonType(value);
                        break;
                    case "charge":
                        charge = parseCharge(value);
                        break;
                    case "inchi":
                        inchi = value;
                        break;
                    case "inchikey":
                        inchiKey = value;
                        break;
                    case "smiles":
                        smiles = value;
                        break;
                    case "instrument":
                    case "instrumentation":
                        instrumentation = MsInstrumentation.Instrument.fromName(value);
                        break;
                    case "splash":
                        splash = value;
                        break;
                    case "ms1":
                        // Each >ms1 header opens another MS1 spectrum, while >ms1merged replaces
                        // any earlier merged one.
                        current = new SimpleMutableSpectrum();
                        ms1.add(current);
                        break;
                    case "ms1merged":
                        current = mergedMs1 = new SimpleMutableSpectrum();
                        break;
                    case "ms2":
                        current = newMs2(CollisionEnergy.none());
                        break;
                    case "collision":
                        current = newMs2(CollisionEnergy.fromString(value));
                        break;
                    default:
                        // Unknown keys are kept with their original spelling, not the lowercased
                        // key used for matching.
                        fields.put(kv[0], value);
                }
            } else if (line.startsWith("#")) {
                // A # line is a free field, e.g. "#cas 50-99-7" stores cas with value 50-99-7; a
                // field without a value gets an empty string.
                final String[] kv = line.substring(1).trim().split("\\s+", 2);
                fields.put(kv[0], kv.length > 1 ? kv[1].trim() : "");
            } else {
                // A peak line before any spectrum header has nowhere to go and is rejected.
                if (current == null) throw new IllegalArgumentException("peak outside of a spectrum block");
                final String[] parts = line.split("\\s+");
                if (parts.length < 2) throw new IllegalArgumentException("expected 'mass intensity'");
                current.addPeak(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            }
        }

        /**
         * Every MS/MS header starts a new spectrum at MS level 2, appended in file order.
         */
        private MutableMs2Spectrum newMs2(CollisionEnergy energy) {
            final MutableMs2Spectrum spec = new MutableMs2Spectrum();
            spec.setCollisionEnergy(energy);
            spec.setMsLevel(2);
            ms2.add(spec);
            return spec;
        }

        private MutableMs2Experiment toExperiment(URL source) {
            final MutableMs2Experiment exp = new MutableMs2Experiment();
            exp.setSource(source);
            exp.setName(name);
            exp.setMolecularFormula(formula);
            exp.setIonMass(parentMass);
            // An explicit >ionization takes precedence; >charge only yields an unknown ion type of
            // that charge when no ionization was given.
            if (ionType == null && charge != 0) ionType = PrecursorIonType.unknown(charge);
            exp.setPrecursorIonType(ionType);
            for (SimpleMutableSpectrum s : ms1) exp.getMs1Spectra().add(new SimpleSpectrum(s));
            if (mergedMs1 != null) exp.setMergedMs1Spectrum(new SimpleSpectrum(mergedMs1));
            for (MutableMs2Spectrum s : ms2) {
                // Spectra whose precursor m/z is still 0 take the parent mass; e.g. >parentmass
                // 181.0707 gives each such MS/MS spectrum a precursor of 181.0707.
                if (s.getPrecursorMz() == 0d) s.setPrecursorMz(parentMass);
                // All MS/MS spectra share the compound's ionization when an ion type is known.
                if (ionType != null) s.setIonization(ionType.getIonization());
                exp.getMs2Spectra().add(s);
            }
            if (inchi != null || inchiKey != null) exp.setAnnotation(InChI.class, new InChI(inchiKey, inchi));
            if (smiles != null) exp.setAnnotation(Smiles.class, new Smiles(smiles));
            if (instrumentation != null) exp.setAnnotation(MsInstrumentation.class, instrumentation);
            if (splash != null) exp.setAnnotation(Splash.class, new Splash(splash));
            if (!fields.isEmpty()) exp.setAnnotation(Map.class, fields);
            return exp;
        }
    }

    /**
     * "1", "+1", "1+", "-1" or "1-"
     */
    static int parseCharge(String value) {
        final String v = value.trim();
        // The trailing sign is checked first: "1-" gives -1, "+1" gives 1, and "-1" is left to
        // Integer.parseInt, which reads the minus itself.
        if (v.endsWith("+")) return Integer.parseInt(v.substring(0, v.length() - 1));
        if (v.endsWith("-")) return -Integer.parseInt(v.substring(0, v.length() - 1));
        return Integer.parseInt(v.startsWith("+") ? v.substring(1) : v);
    }
}
