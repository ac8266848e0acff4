package de.cydaria.bioinf.IsotopePatternAnalysis.generation;

import de.cydaria.bioinf.ChemistryBase.chem.Element;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PeriodicTable;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;

/**
 * Simulates the isotope pattern of an ion from the isotopes of the element table. Isotopologues
 * of the same nominal mass shift are merged into one peak at their abundance-weighted mean mass.
 * The pattern starts at the lightest isotopologue; intensities are relative to the most intensive
 * peak (1.0, the monoisotopic one for small molecules). It is cut after a number of peaks and
 * before the first peak below a minimal relative intensity.
 */
public class IsotopePatternGenerator {

    private final int maximalNumberOfPeaks;
    private final double minimalIntensity;

    /**
     * at most 5 peaks, none below 0.1% of the most intensive one
     */
    public IsotopePatternGenerator() {
        this(5, 0.001);
    }

    public IsotopePatternGenerator(int maximalNumberOfPeaks, double minimalIntensity) {
        this.maximalNumberOfPeaks = maximalNumberOfPeaks;
        this.minimalIntensity = minimalIntensity;
    }

    /**
     * The m/z and relative intensities of the ion of the neutral formula with this ion type: the
     * formula minus in-source loss plus adduct plus the ionization's atoms, minus one electron mass
     * per positive charge (as {@link PrecursorIonType#neutralMassToPrecursorMass} does). Throws
     * IllegalArgumentException if the ion would have a negative amount of an element.
     */
    public SimpleSpectrum simulatePattern(MolecularFormula formula, PrecursorIonType ionType) {
        final MolecularFormula ion = ionType.neutralMoleculeToMeasuredNeutralMolecule(formula).add(ionType.getIonization().getAtoms());
        if (!ion.isAllPositiveOrZero())
            throw new IllegalArgumentException("No ion " + ionType + " of " + formula + ": negative amount in " + ion);
        // distribution by nominal shift: {probability, probability-weighted mass}
        double[][] dist = {{1d}, {0d}};
        for (Element e : ion.elementArray()) dist = convolve(dist, power(isotopesOf(e), ion.numberOf(e)));
        final double[] p = dist[0], w = dist[1];
        double max = 0d;
        for (double x : p) max = Math.max(max, x);
        int n = 0;
        while (n < p.length && p[n] / max >= minimalIntensity) ++n;
        final double[] masses = new double[n], intensities = new double[n];
        final double electrons = ionType.getCharge() * PeriodicTable.ELECTRON_MASS;
        for (int k = 0; k < n; ++k) {
            masses[k] = w[k] / p[k] - electrons;
            intensities[k] = p[k] / max;
        }
        return new SimpleSpectrum(masses, intensities);
    }

    private double[][] isotopesOf(Element e) {
        int lightest = 0;
        for (int i = 1; i < e.numberOfIsotopes(); ++i)
            if (e.getIsotopeNominalMass(i) < e.getIsotopeNominalMass(lightest)) lightest = i;
        final double[] p = new double[maximalNumberOfPeaks], w = new double[maximalNumberOfPeaks];
        for (int i = 0; i < e.numberOfIsotopes(); ++i) {
            final int shift = e.getIsotopeNominalMass(i) - e.getIsotopeNominalMass(lightest);
            if (shift >= maximalNumberOfPeaks) continue;
            p[shift] += e.getIsotopeAbundance(i);
            w[shift] += e.getIsotopeAbundance(i) * e.getIsotopeMass(i);
        }
        return new double[][]{p, w};
    }

    private double[][] power(double[][] dist, int n) {
        double[][] result = {{1d}, {0d}};
        for (double[][] base = dist; n > 0; n >>= 1) {
            if ((n & 1) != 0) result = convolve(result, base);
            if (n > 1) base = convolve(base, base);
        }
        return result;
    }

    /**
     * the distribution of the sum of two independent parts, cut after the maximal number of peaks;
     * the weighted masses add as sum of p_a*p_b*(m_a+m_b) = p_a*(p_b*m_b) + (p_a*m_a)*p_b
     */
    private double[][] convolve(double[][] a, double[][] b) {
        final int n = Math.min(maximalNumberOfPeaks, a[0].length + b[0].length - 1);
        final double[] p = new double[n], w = new double[n];
        for (int i = 0; i < a[0].length && i < n; ++i) {
            for (int j = 0; j < b[0].length && i + j < n; ++j) {
                p[i + j] += a[0][i] * b[0][j];
                w[i + j] += a[0][i] * b[1][j] + a[1][i] * b[0][j];
            }
        }
        return new double[][]{p, w};
    }
}
