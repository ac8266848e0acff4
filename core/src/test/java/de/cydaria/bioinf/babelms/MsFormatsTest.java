/*
 * Exercises the spectrum file readers and writers. The .ms and .mgf resources are parsed through
 * the parser chosen from the file name and checked field by field, then written as .ms and read
 * back to confirm nothing is lost. Malformed entries are expected to fail only their own entry, so
 * one reader can continue past them. A binary round trip checks that reading consumes exactly the
 * bytes written. writeMs, readMs and assertSameSpectra carry the round trips used by the first two
 * tests.
 */
package de.cydaria.bioinf.babelms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.chem.Smiles;
import de.cydaria.bioinf.ChemistryBase.ms.CollisionEnergy;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.MsInstrumentation;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.babelms.binary.SpectrumBinaryReader;
import de.cydaria.bioinf.babelms.binary.SpectrumBinaryWriter;
import de.cydaria.bioinf.babelms.mgf.MgfParser;
import de.cydaria.bioinf.babelms.ms.JenaMsParser;
import de.cydaria.bioinf.babelms.ms.JenaMsWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MsFormatsTest {

    /**
     * getResource returns null for a missing name, so a missing resource fails here with a
     * NullPointerException rather than a missing-file error.
     */
    private static File resource(String name) throws URISyntaxException {
        return new File(MsFormatsTest.class.getResource("/babelms/" + name).toURI());
    }

    /**
     * Each experiment is appended in list order to one text; closing the BufferedWriter flushes
     * it, so the string is read only after the try block.
     */
    private static String writeMs(List<? extends Ms2Experiment> experiments) throws IOException {
        final StringWriter sw = new StringWriter();
        try (BufferedWriter bw = new BufferedWriter(sw)) {
            for (Ms2Experiment exp : experiments) new JenaMsWriter().write(bw, exp);
        }
        return sw.toString();
    }

    /**
     * Reads entries until parse returns null, which marks the end of the text; each call uses a
     * fresh parser, so progress between entries lives only in the shared BufferedReader.
     */
    private static List<Ms2Experiment> readMs(String text) throws IOException {
        final List<Ms2Experiment> list = new ArrayList<>();
        final BufferedReader reader = new BufferedReader(new StringReader(text));
        Ms2Experiment exp;
        while ((exp = new JenaMsParser().parse(reader, null)) != null) list.add(exp);
        return list;
    }

    /**
     * Converting each MS2 spectrum to SimpleSpectrum compares the peaks regardless of the spectrum
     * class, so collision energy and precursor m/z are compared on their own.
     */
    private static void assertSameSpectra(Ms2Experiment a, Ms2Experiment b) {
        assertEquals(a.getMs1Spectra(), b.getMs1Spectra());
        assertEquals(a.getMs2Spectra().size(), b.getMs2Spectra().size());
        for (int i = 0; i < a.getMs2Spectra().size(); ++i) {
            final Ms2Spectrum<Peak> x = a.getMs2Spectra().get(i), y = b.getMs2Spectra().get(i);
            assertEquals(new SimpleSpectrum(x), new SimpleSpectrum(y));
            assertEquals(x.getCollisionEnergy(), y.getCollisionEnergy());
            assertEquals(x.getPrecursorMz(), y.getPrecursorMz());
        }
    }

    @Test
    void msFileWithSeveralCompoundsSurvivesWriteAndRead() throws Exception {
        final File file = resource("two_compounds.ms");
        // getParser picks the parser from the file name, and the count of 2 shows that one .ms
        // file can carry several compounds.
        final List<Ms2Experiment> experiments = new MsExperimentParser().getParser(file).parseFromFile(file);
        assertEquals(2, experiments.size());

        final Ms2Experiment glucose = experiments.get(0);
        assertEquals("Glucose", glucose.getName());
        assertEquals(MolecularFormula.parse("C6H12O6"), glucose.getMolecularFormula());
        assertEquals(203.0526, glucose.getIonMass());
        assertEquals(PrecursorIonType.getPrecursorIonType("[M+Na]+"), glucose.getPrecursorIonType());
        assertEquals("WQZGKKKJIJFFOK", glucose.getAnnotationOrThrow(InChI.class).key2D());
        assertEquals("OCC1OC(O)C(O)C(O)C1O", glucose.getAnnotationOrThrow(Smiles.class).smiles);
        assertTrue(glucose.getAnnotationOrThrow(MsInstrumentation.class).isInstrument("qtof"));
        assertEquals("50-99-7", glucose.getAnnotationOrThrow(Map.class).get("cas"));
        assertEquals(1, glucose.getMs1Spectra().size());
        assertEquals(2, glucose.getMs2Spectra().size());
        // Index 1 is the second MS2 spectrum; its precursor m/z equals the ion mass 203.0526 and
        // its first peak is 85.0284.
        final Ms2Spectrum<Peak> ms2 = glucose.getMs2Spectra().get(1);
        assertEquals(new CollisionEnergy(40, 40), ms2.getCollisionEnergy());
        assertEquals(203.0526, ms2.getPrecursorMz());
        assertEquals(85.0284, ms2.getMzAt(0));
        // The source is expected to be the URL of the parsed file.
        assertEquals(file.toURI().toURL(), glucose.getSource());

        final Ms2Experiment caffeine = experiments.get(1);
        assertEquals(1, caffeine.getPrecursorIonType().getCharge());
        // The second compound is expected to have charge +1 with unknown ionization and no InChI
        // annotation.
        assertTrue(caffeine.getPrecursorIonType().isIonizationUnknown());
        assertNull(caffeine.getAnnotation(InChI.class));

        final List<Ms2Experiment> again = readMs(writeMs(experiments));
        assertEquals(2, again.size());
        for (int i = 0; i < 2; ++i) {
            final Ms2Experiment a = experiments.get(i), b = again.get(i);
            assertEquals(a.getName(), b.getName());
            assertEquals(a.getMolecularFormula(), b.getMolecularFormula());
            assertEquals(a.getIonMass(), b.getIonMass());
            assertEquals(a.getPrecursorIonType(), b.getPrecursorIonType());
            // Comparing annotations covers the InChI, SMILES, instrument and free-form field map
            // checked above.
            assertEquals(a.getAnnotations(), b.getAnnotations());
            assertSameSpectra(a, b);
        }
        // An unknown file extension yields null instead of an exception.
        assertNull(new MsExperimentParser().getParser(new File("spectrum.txt")));
    }

    @Test
    void mgfFieldsReachTheExperimentAndSurviveWritingAsMs() throws Exception {
        final File file = resource("gnps.mgf");
        final List<Ms2Experiment> experiments = new MsExperimentParser().getParser(file).parseFromFile(file);
        assertEquals(2, experiments.size());

        final Ms2Experiment caffeine = experiments.get(0);
        assertEquals("Caffeine M+H", caffeine.getName());
        assertEquals(195.0877, caffeine.getIonMass());
        assertEquals(1, caffeine.getPrecursorIonType().getCharge());
        // The raw MGF header fields are kept as a Map annotation keyed by field name.
        final Map<?, ?> fields = caffeine.getAnnotation(Map.class);
        assertEquals("CCMSLIB00000001", fields.get("SPECTRUMID"));
        assertEquals("caffeine_maxis.mzXML", fields.get("FILENAME"));
        // The molecular formula is expected to come from the InChI annotation.
        assertEquals(MolecularFormula.parse("C8H10N4O2"), caffeine.getAnnotationOrThrow(InChI.class).extractFormula());
        assertEquals("Cn1cnc2c1c(=O)n(C)c(=O)n2C", caffeine.getAnnotationOrThrow(Smiles.class).smiles);
        // The cast expects the MGF parser to build MutableMs2Spectrum instances.
        final MutableMs2Spectrum spectrum = (MutableMs2Spectrum) caffeine.getMs2Spectra().get(0);
        assertEquals(2, spectrum.size());
        assertEquals(195.0877, spectrum.getPrecursorMz());
        // Index 1 is the second of the two peaks.
        assertEquals(12d, spectrum.getIntensityAt(1));

        // CHARGE=0 takes the sign of IONMODE; N/A marks a missing InChI and SMILES, an empty
        // MSLEVEL a missing level (2)
        final Ms2Experiment glucose = experiments.get(1);
        assertEquals(-1, glucose.getPrecursorIonType().getCharge());
        assertFalse(glucose.hasAnnotation(InChI.class));
        assertFalse(glucose.hasAnnotation(Smiles.class));
        assertEquals(2, glucose.getMs2Spectra().get(0).getMsLevel());

        // MGF entries are written as .ms and read back; unlike the .ms round trip, the ion mass
        // and formula are not compared here.
        final List<Ms2Experiment> asMs = readMs(writeMs(experiments));
        for (int i = 0; i < 2; ++i) {
            assertEquals(experiments.get(i).getName(), asMs.get(i).getName());
            assertEquals(experiments.get(i).getPrecursorIonType(), asMs.get(i).getPrecursorIonType());
            assertEquals(experiments.get(i).getAnnotations(), asMs.get(i).getAnnotations());
            assertSameSpectra(experiments.get(i), asMs.get(i));
        }
    }

    @Test
    void malformedLineFailsItsOwnEntryOnly() throws Exception {
        final File mgf = resource("broken.mgf");
        // One reader is shared by every parse call, so each call continues after the previous
        // entry, even after a failed one.
        try (BufferedReader reader = new BufferedReader(new FileReader(mgf))) {
            final MgfParser parser = new MgfParser();
            assertEquals("FIRST", parser.parse(reader, null).getAnnotation(Map.class).get("SPECTRUMID"));
            final IOException e = assertThrows(IOException.class, () -> parser.parse(reader, null));
            // The error message is expected to quote the offending line.
            assertTrue(e.getMessage().contains("PEPMASS=abc"), e.getMessage());
            // The third entry still parses, so the failure consumed the broken entry, and null
            // then marks the end.
            assertEquals("THIRD", parser.parse(reader, null).getAnnotation(Map.class).get("SPECTRUMID"));
            assertNull(parser.parse(reader, null));
        }
        final File ms = resource("broken.ms");
        try (BufferedReader reader = new BufferedReader(new FileReader(ms))) {
            final JenaMsParser parser = new JenaMsParser();
            assertEquals("First", parser.parse(reader, null).getName());
            final IOException e = assertThrows(IOException.class, () -> parser.parse(reader, null));
            assertTrue(e.getMessage().contains("85.0284 thirty"), e.getMessage());
            assertEquals("Third", parser.parse(reader, null).getName());
            assertNull(parser.parse(reader, null));
        }
        // Parsing the whole file through GenericParser is expected to throw rather than skip the
        // broken entry.
        assertThrows(IOException.class, () -> new GenericParser<>(new JenaMsParser()).parseFromFile(ms));
    }

    @Test
    void binarySpectraReadBackAsWritten() throws Exception {
        // The first spectrum lists its peaks in descending m/z order, and the second is empty to
        // cover the zero-peak case.
        final SimpleSpectrum[] spectra = {
                new SimpleSpectrum(new double[]{300.1, 100.5}, new double[]{1, 0.25}),
                new SimpleSpectrum(new double[0], new double[0])};
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            SpectrumBinaryWriter.writeSpectra(out, spectra);
            // The int written after the spectra is a sentinel: reading back 42 proves that
            // readSpectra stops exactly where writeSpectra ended.
            out.writeInt(42);
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            final SimpleSpectrum[] read = SpectrumBinaryReader.readSpectra(in);
            // List.of compares the arrays element by element with equals.
            assertEquals(List.of(spectra), List.of(read));
            // 100.5 at index 0 means the peaks come back ordered by ascending m/z.
            assertEquals(100.5, read[0].getMzAt(0));
            assertEquals(42, in.readInt());
        }
    }
}
