/*
 * Checks isotope pattern simulation for protonated glucose, and extraction of the measured pattern
 * from an MS1 spectrum. It also checks how candidate formulas score against that pattern and how
 * deisotope ranks every formula that fits the precursor mass. glucoseExperiment gives the
 * extraction and ranking tests the same noisy spectrum. The expected results hold only if the
 * noise peak and the off-pattern peak are left out.
 */
package de.cydaria.bioinf.IsotopePatternAnalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMeasurementProfile;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.IsotopePatternAnalysis.generation.IsotopePatternGenerator;

import java.util.List;

import org.junit.jupiter.api.Test;

class IsotopePatternAnalysisTest {

    private static final PrecursorIonType PROTONATED = PrecursorIonType.getPrecursorIonType("[M+H]+");

    // MS1 of glucose [M+H]+ (C6H13O6+, 181.0707), masses and intensities slightly off, with a
    // noise peak between M and M+1 and a peak 1.5 Da above M+2 that is no isotope peak
    private static MutableMs2Experiment glucoseExperiment() {
        // A fresh experiment on each call keeps the tests independent of each other.
        final MutableMs2Experiment exp = new MutableMs2Experiment();
        exp.setIonMass(181.0707);
        exp.setPrecursorIonType(PROTONATED);
        // The pattern peaks are 1024, 72 and 14, so M+1 is about 7.0% and M+2 about 1.4% of M.
        // Both are close to the simulated 6.87% and 1.43%.
        exp.setMs1Spectra(List.of(new SimpleSpectrum(
                new double[]{150.0, 181.0709, 181.6, 182.0744, 183.0750, 184.58},
                new double[]{50, 1024, 30, 72, 14, 20})));
        return exp;
    }

    @Test
    void simulatesTheProtonatedGlucosePattern() {
        final SimpleSpectrum p = new IsotopePatternGenerator().simulatePattern(MolecularFormula.parse("C6H12O6"), PROTONATED);
        assertEquals(3, p.size());   // M+3 is below 0.1% of M
        // The M+H mass, with the electron mass taken into account.
        assertEquals(181.07066, p.getMzAt(0), 1e-5);
        // M+1 lies about 1.00345 above M.
        assertEquals(182.07411, p.getMzAt(1), 1e-5);
        assertEquals(183.07529, p.getMzAt(2), 1e-5);
        // Intensities are scaled so that the first peak is 1.
        assertEquals(1.0, p.getIntensityAt(0), 1e-12);
        assertEquals(0.0687, p.getIntensityAt(1), 5e-4);  // 6 x 13C, 13 x 2H, 6 x 17O
        assertEquals(0.0143, p.getIntensityAt(2), 5e-4);
    }

    @Test
    void extractedPatternScoresTheRightFormulaAboveOneOfTheSameMass() {
        final IsotopePatternAnalysis analysis = new IsotopePatternAnalysis();
        final SimpleSpectrum pattern = analysis.extractPattern(glucoseExperiment(), 181.0707);
        // Only the three pattern peaks remain, scaled so that M is 1: 72/1024 is about 0.0703 and
        // 14/1024 about 0.0137. The peaks at 150, 181.6 and 184.58 are dropped.
        assertEquals(new SimpleSpectrum(new double[]{181.0709, 182.0744, 183.0750}, new double[]{1, 72 / 1024d, 14 / 1024d}), pattern);
        // No peak lies near 190, so there is no pattern.
        assertNull(analysis.extractPattern(glucoseExperiment(), 190.0));
        final MutableMeasurementProfile profile = new MutableMeasurementProfile();
        profile.setAllowedMassDeviation(new Deviation(10));
        // C5H6N7O is only 0.03 ppm lighter, but has more M+1 (7 N) and less M+2 (1 O)
        final double right = analysis.scoreFormula(pattern, MolecularFormula.parse("C6H12O6"), PROTONATED, profile);
        final double wrong = analysis.scoreFormula(pattern, MolecularFormula.parse("C5H6N7O"), PROTONATED, profile);
        // The message shows both scores if the order is wrong.
        assertTrue(right > wrong, right + " <= " + wrong);
    }

    @Test
    void deisotopeRanksTheRightFormulaFirst() {
        final MutableMeasurementProfile profile = new MutableMeasurementProfile();
        profile.setAllowedMassDeviation(new Deviation(10));
        // Limits the candidate formulas to the elements C, H, N, O, P and S.
        profile.setFormulaConstraints(new FormulaConstraints("CHNOPS"));
        final List<IsotopePattern> candidates = new IsotopePatternAnalysis().deisotope(glucoseExperiment(), profile);
        // The mass window admits more than five formulas, so the ranking has to decide between
        // them.
        assertTrue(candidates.size() > 5, candidates.toString());
        assertEquals(MolecularFormula.parse("C6H12O6"), candidates.get(0).getCandidate());
        // The top candidate carries its simulated pattern, which starts at the theoretical
        // 181.07066 rather than the measured 181.0709.
        assertEquals(181.07066, candidates.get(0).getPattern().getMzAt(0), 1e-5);
    }
}
