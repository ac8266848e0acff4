/*
 * Checks that Canopus trains class models on predicted fingerprints and that a written and
 * reloaded model behaves like the trained one. The ontology is a gzipped table with a root and two
 * classes. Twenty synthetic compounds are built so that their class decides which three of six
 * fingerprint bits are set. One class A query with a wrongly predicted third bit then checks the
 * class probabilities, the decision values, and the corrected fingerprint, which must lie closer
 * to the truth than the input.
 */
package de.cydaria.bioinf.canopus;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ClassyFireFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ClassyfireProperty;
import de.cydaria.bioinf.ChemistryBase.fp.FPIter;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Tanimoto;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class CanopusTest {

    /**
     * bits 20..25 of the CDK fingerprint; class A compounds have the first three, class B the last three
     */
    private static final MaskedFingerprintVersion BITS = MaskedFingerprintVersion.buildMaskFor(CdkFingerprintVersion.getDefault()).disableAll().enable(20, 26).toMask();

    /**
     * The probabilities are given in the order of the six enabled bits, 20 to 25.
     */
    private static ProbabilityFingerprint platts(double... p) {
        return new ProbabilityFingerprint(BITS, p);
    }

    /**
     * 20 compounds, 10 per class. Their predictions are right except for the last bit of their
     * class, predicted 0.2 for every third compound. Every compound is an organic compound (the
     * root), so the root gets no model.
     */
    @Test
    void trainsWritesLoadsAndPredictsClassesAndCorrectedFingerprints(@TempDir File dir) throws IOException {
        final File chemont = new File(dir, "chemont.csv.gz");
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(chemont)), StandardCharsets.UTF_8)) {
            // A header and three classes; the root has an empty parent, and both classes hang
            // under the root.
            w.write("id\tname\tparent\tdescription\nCHEMONTID:0000001\tOrganic compounds\t\troot\n"
                    + "CHEMONTID:0000002\tClass A\tCHEMONTID:0000001\tnitrogenous\nCHEMONTID:0000003\tClass B\tCHEMONTID:0000001\toxygenated\n");
        }
        final ClassyFireFingerprintVersion classes = ClassyFireFingerprintVersion.loadClassyfire(chemont);
        final int n = 20;
        final MolecularFormula[] formulas = new MolecularFormula[n];
        final ProbabilityFingerprint[] predicted = new ProbabilityFingerprint[n];
        final Fingerprint[] truth = new Fingerprint[n];
        final boolean[][] labels = new boolean[n][];
        for (int i = 0; i < n; ++i) {
            final boolean a = i < n / 2;
            // c cycles through 6, 7 and 8, giving formulas such as C6H7N, C7H9N and C8H11N for
            // class A (O in place of N for class B).
            final int c = 6 + i % 3;
            formulas[i] = MolecularFormula.parse("C" + c + "H" + (2 * c - 5) + (a ? "N" : "O"));
            // hi runs 0.85, 0.83, 0.81, 0.79 and lo 0.15 to 0.21 in a four-step cycle. For i = 3:
            // hi = 0.79, lo = 0.21, and miss = 0.2 because 3 % 3 == 0.
            final double hi = 0.85 - 0.02 * (i % 4), lo = 0.15 + 0.02 * (i % 4), miss = i % 3 == 0 ? 0.2 : hi;
            predicted[i] = a ? platts(hi, hi, miss, lo, lo, lo) : platts(lo, lo, lo, hi, hi, miss);
            truth[i] = a ? new ArrayFingerprint(BITS, new short[]{20, 21, 22}) : new ArrayFingerprint(BITS, new short[]{23, 24, 25});
            // The label positions are root, class A and class B; the root is true for every
            // compound.
            labels[i] = new boolean[]{true, a, !a};
        }
        final Canopus canopus = Canopus.train(classes, formulas, predicted, truth, labels);
        final File file = new File(dir, "canopus.data.gz");
        canopus.writeToFile(file);
        final Canopus loaded = Canopus.loadFromFile(file);

        // a class A compound whose third bit is predicted wrong
        final MolecularFormula formula = MolecularFormula.parse("C7H9N");
        final ProbabilityFingerprint fp = platts(0.9, 0.9, 0.1, 0.1, 0.1, 0.1);
        final ProbabilityFingerprint[] prediction = loaded.predict(formula, fp);
        final ProbabilityFingerprint[] original = canopus.predict(formula, fp);
        // The reloaded model must give exactly the same class and fingerprint probabilities as the
        // trained one.
        assertArrayEquals(original[0].toProbabilityArray(), prediction[0].toProbabilityArray());
        assertArrayEquals(original[1].toProbabilityArray(), prediction[1].toProbabilityArray());
        assertArrayEquals(loaded.predictClassificationFingerprint(formula, fp).toProbabilityArray(), prediction[0].toProbabilityArray());

        final List<String> names = new ArrayList<>();
        // The classification fingerprint lists only the two classes, not the root.
        for (FPIter x : prediction[0]) names.add(((ClassyfireProperty) x.getMolecularProperty()).getName());
        assertEquals(List.of("Class A", "Class B"), names);
        // The test reads index 1 as class A and index 2 as class B.
        assertTrue(prediction[0].getProbability(1) > 0.7, prediction[0].toString());
        assertTrue(prediction[0].getProbability(2) < 0.3, prediction[0].toString());
        // With false the values are raw: positive for class A and negative for class B. With true
        // the test expects 1 and 0, matching those signs.
        final double[] decisionValues = loaded.predictDecisionValues(formula, fp, false);
        assertTrue(decisionValues[0] > 0 && decisionValues[1] < 0);
        assertArrayEquals(new double[]{1, 0}, loaded.predictDecisionValues(formula, fp, true));

        final Fingerprint real = new ArrayFingerprint(BITS, new short[]{20, 21, 22});
        // The corrected fingerprint keeps the very same version object as the input.
        assertSame(BITS, prediction[1].getFingerprintVersion());
        // Bit 22 came in at 0.1, but class A training compounds have it set, so the correction
        // must lift it above 0.5.
        assertTrue(prediction[1].getProbability(22) > 0.5, prediction[1].toString());
        assertTrue(Tanimoto.probabilisticTanimoto(real, prediction[1]).expectationValue() > Tanimoto.probabilisticTanimoto(real, fp).expectationValue());
    }
}
