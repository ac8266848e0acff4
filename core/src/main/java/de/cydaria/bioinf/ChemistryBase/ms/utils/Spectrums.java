package de.cydaria.bioinf.ChemistryBase.ms.utils;

import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.MutableSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.Normalization;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.Spectrum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Algorithms on spectra: merging, normalising, filtering, peak search and comparison.
 */
public final class Spectrums {
    private Spectrums() {
    }

    /**
     * Merges the peaks of all spectra into one spectrum. Going from the most intensive peak
     * downwards, each peak not yet merged takes all unmerged peaks within the deviation around its
     * m/z.
     *
     * @param sumIntensities true: the merged intensity is the sum of the group, false: its maximum
     * @param mergeMasses    true: the merged m/z is the intensity-weighted mean of the group,
     *                       false: the m/z of the group's most intensive peak
     * @return the merged peaks sorted by m/z
     */
    public static SimpleSpectrum mergeSpectra(Deviation deviation, boolean sumIntensities, boolean mergeMasses, Collection<? extends Spectrum<?>> spectra) {
        final List<double[]> peaks = new ArrayList<>();
        for (Spectrum<?> s : spectra) {
            for (int i = 0; i < s.size(); ++i) peaks.add(new double[]{s.getMzAt(i), s.getIntensityAt(i)});
        }
        final double[][] byMass = peaks.toArray(new double[peaks.size()][]);
        Arrays.sort(byMass, (a, b) -> Double.compare(a[0], b[0]));
        final Integer[] byIntensity = new Integer[byMass.length];
        for (int i = 0; i < byIntensity.length; ++i) byIntensity[i] = i;
        Arrays.sort(byIntensity, (a, b) -> Double.compare(byMass[b][1], byMass[a][1]));
        final boolean[] merged = new boolean[byMass.length];
        final SimpleMutableSpectrum result = new SimpleMutableSpectrum(byMass.length);
        for (int index : byIntensity) {
            if (merged[index]) continue;
            final double mz = byMass[index][0];
            final double window = deviation.absoluteFor(mz);
            int from = index, to = index;
            while (from > 0 && mz - byMass[from - 1][0] <= window) --from;
            while (to + 1 < byMass.length && byMass[to + 1][0] - mz <= window) ++to;
            double intensity = 0d, weightedMass = 0d, weight = 0d;
            for (int k = from; k <= to; ++k) {
                if (merged[k]) continue;
                merged[k] = true;
                intensity = sumIntensities ? intensity + byMass[k][1] : Math.max(intensity, byMass[k][1]);
                weightedMass += byMass[k][0] * byMass[k][1];
                weight += byMass[k][1];
            }
            result.addPeak(mergeMasses && weight > 0 ? weightedMass / weight : mz, intensity);
        }
        return new SimpleSpectrum(result);
    }

    /**
     * A copy whose intensities sum to (Sum) or peak at (Max) the normalization's base.
     */
    public static SimpleSpectrum getNormalizedSpectrum(Spectrum<?> spectrum, Normalization norm) {
        double reference = 0d;
        for (int i = 0; i < spectrum.size(); ++i) {
            if (norm.getMode() == Normalization.Mode.SUM) reference += spectrum.getIntensityAt(i);
            else reference = Math.max(reference, spectrum.getIntensityAt(i));
        }
        final double scale = reference > 0 ? norm.getBase() / reference : 0d;
        final double[] masses = SimpleSpectrum.massesOf(spectrum);
        final double[] intensities = SimpleSpectrum.intensitiesOf(spectrum);
        for (int i = 0; i < intensities.length; ++i) intensities[i] *= scale;
        return new SimpleSpectrum(masses, intensities);
    }

    /**
     * A copy whose m/z values are turned into neutral masses by the given ion type.
     */
    public static SimpleSpectrum neutralMassSpectrum(Spectrum<?> spectrum, PrecursorIonType ionType) {
        final double[] masses = SimpleSpectrum.massesOf(spectrum);
        for (int i = 0; i < masses.length; ++i) masses[i] = ionType.precursorMassToNeutralMass(masses[i]);
        return new SimpleSpectrum(masses, SimpleSpectrum.intensitiesOf(spectrum));
    }

    /**
     * Index of the most intensive peak within the deviation around mz, or -1 if there is none.
     */
    public static int mostIntensivePeakWithin(Spectrum<?> spectrum, double mz, Deviation deviation) {
        final double window = deviation.absoluteFor(mz);
        int best = -1;
        for (int i = 0; i < spectrum.size(); ++i) {
            if (Math.abs(spectrum.getMzAt(i) - mz) <= window && (best < 0 || spectrum.getIntensityAt(i) > spectrum.getIntensityAt(best)))
                best = i;
        }
        return best;
    }

    /**
     * The largest intensity, 0 for an empty spectrum.
     */
    public static double getMaximalIntensity(Spectrum<?> spectrum) {
        double max = 0d;
        for (int i = 0; i < spectrum.size(); ++i) max = Math.max(max, spectrum.getIntensityAt(i));
        return max;
    }

    /**
     * Removes all peaks with an m/z above the threshold.
     */
    public static void cutByMassThreshold(MutableSpectrum<?> spectrum, double maximalMass) {
        for (int i = spectrum.size() - 1; i >= 0; --i) {
            if (spectrum.getMzAt(i) > maximalMass) spectrum.removePeakAt(i);
        }
    }

    /**
     * Removes all peaks with an intensity below the baseline.
     */
    public static void applyBaseline(MutableSpectrum<?> spectrum, double baseline) {
        for (int i = spectrum.size() - 1; i >= 0; --i) {
            if (spectrum.getIntensityAt(i) < baseline) spectrum.removePeakAt(i);
        }
    }

    /**
     * Scales the intensities so that the largest one becomes norm.
     */
    public static void normalizeToMax(MutableSpectrum<?> spectrum, double norm) {
        final double max = getMaximalIntensity(spectrum);
        if (max <= 0) return;
        for (int i = 0; i < spectrum.size(); ++i) spectrum.setIntensityAt(i, spectrum.getIntensityAt(i) * norm / max);
    }

    /**
     * Sorts the peaks by ascending m/z, in place.
     */
    public static void sortSpectrumByMass(MutableSpectrum<?> spectrum) {
        final SimpleSpectrum sorted = new SimpleSpectrum(spectrum);
        for (int i = 0; i < sorted.size(); ++i) {
            spectrum.setMzAt(i, sorted.getMzAt(i));
            spectrum.setIntensityAt(i, sorted.getIntensityAt(i));
        }
    }

    /**
     * Cosine of the two intensity vectors: peaks are paired, each at most once, when their m/z
     * differ by no more than the smaller of the two allowed errors. 1 for identical spectra, 0 if
     * no peak matches or a spectrum is empty.
     */
    public static double cosineProduct(Spectrum<?> left, Spectrum<?> right, Deviation deviation) {
        final SimpleSpectrum a = left instanceof SimpleSpectrum ? (SimpleSpectrum) left : new SimpleSpectrum(left);
        final SimpleSpectrum b = right instanceof SimpleSpectrum ? (SimpleSpectrum) right : new SimpleSpectrum(right);
        double normA = 0d, normB = 0d;
        for (int i = 0; i < a.size(); ++i) normA += a.getIntensityAt(i) * a.getIntensityAt(i);
        for (int j = 0; j < b.size(); ++j) normB += b.getIntensityAt(j) * b.getIntensityAt(j);
        if (normA <= 0 || normB <= 0) return 0d;
        double dot = 0d;
        int i = 0, j = 0;
        while (i < a.size() && j < b.size()) {
            final double diff = a.getMzAt(i) - b.getMzAt(j);
            final double allowed = Math.min(deviation.absoluteFor(a.getMzAt(i)), deviation.absoluteFor(b.getMzAt(j)));
            if (Math.abs(diff) <= allowed) {
                dot += a.getIntensityAt(i) * b.getIntensityAt(j);
                ++i;
                ++j;
            } else if (diff > 0) ++j;
            else ++i;
        }
        return dot / Math.sqrt(normA * normB);
    }

    /**
     * The spectrum of losses: each peak moved to precursor - m/z, sorted by the new m/z.
     */
    public static SimpleSpectrum getInversedSpectrum(Spectrum<?> spectrum, double precursor) {
        final double[] masses = SimpleSpectrum.massesOf(spectrum);
        for (int i = 0; i < masses.length; ++i) masses[i] = precursor - masses[i];
        return new SimpleSpectrum(masses, SimpleSpectrum.intensitiesOf(spectrum));
    }
}
