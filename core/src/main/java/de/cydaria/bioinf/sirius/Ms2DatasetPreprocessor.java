package de.cydaria.bioinf.sirius;

import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.IsolationWindow;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.Spectrums;
import de.cydaria.bioinf.IsotopePatternAnalysis.IsotopePatternAnalysis;

import java.util.ArrayList;
import java.util.List;

/**
 * Preprocesses a whole data set of one instrument. With estimateIsolationWindow it estimates the
 * isolation window of the precursor selection from all experiments with MS1 and MS/MS spectra:
 * for the isotope peaks one below up to two above the monoisotopic precursor, the median ratio of
 * their intensity (relative to the monoisotopic peak) in the MS/MS spectra to that in MS1 is the
 * transmission; the window spans the isotope peaks transmitted by half or more, its shift is the
 * transmission-weighted mean isotope offset. Every experiment gets the window as annotation.
 */
public class Ms2DatasetPreprocessor {
    private static final double ISOTOPE_SHIFT = 1.00336;
    private static final int FIRST_ISOTOPE = -1, LAST_ISOTOPE = 2;
    private final boolean estimateIsolationWindow;
    private final Deviation deviation = new Deviation(10, 0.002);

    public Ms2DatasetPreprocessor(boolean estimateIsolationWindow) {
        this.estimateIsolationWindow = estimateIsolationWindow;
    }

    public List<Ms2Experiment> preprocess(List<Ms2Experiment> experiments) {
        final List<Ms2Experiment> result = new ArrayList<>();
        for (Ms2Experiment exp : experiments) result.add(new MutableMs2Experiment(exp));
        if (!estimateIsolationWindow) return result;
        final List<List<Double>> ratios = new ArrayList<>();
        for (int k = FIRST_ISOTOPE; k <= LAST_ISOTOPE; ++k) ratios.add(new ArrayList<>());
        for (Ms2Experiment exp : result) {
            final SimpleSpectrum ms1 = IsotopePatternAnalysis.ms1Of(exp);
            if (ms1 == null || exp.getMs2Spectra().isEmpty()) continue;
            final MutableMs2Spectrum ms2 = (MutableMs2Spectrum) exp.getMs2Spectra().get(0);
            final double mz = exp.getIonMass();
            final int mono1 = Spectrums.mostIntensivePeakWithin(ms1, mz, deviation), mono2 = Spectrums.mostIntensivePeakWithin(ms2, mz, deviation);
            if (mono1 < 0 || mono2 < 0) continue;
            for (int k = FIRST_ISOTOPE; k <= LAST_ISOTOPE; ++k) {
                final double isotopeMz = mz + k * ISOTOPE_SHIFT;
                final int i1 = Spectrums.mostIntensivePeakWithin(ms1, isotopeMz, deviation);
                if (k == 0 || i1 < 0) continue;
                final int i2 = Spectrums.mostIntensivePeakWithin(ms2, isotopeMz, deviation);
                final double inMs2 = i2 < 0 ? 0d : ms2.getIntensityAt(i2) / ms2.getIntensityAt(mono2);
                ratios.get(k - FIRST_ISOTOPE).add(inMs2 / (ms1.getIntensityAt(i1) / ms1.getIntensityAt(mono1)));
            }
        }
        final double[] transmission = new double[LAST_ISOTOPE - FIRST_ISOTOPE + 1];
        double lowest = 0, highest = 0, weighted = 0, sum = 0;
        for (int k = FIRST_ISOTOPE; k <= LAST_ISOTOPE; ++k) {
            final List<Double> r = ratios.get(k - FIRST_ISOTOPE);
            r.sort(null);
            final double t = k == 0 ? 1d : (r.isEmpty() ? 0d : Math.min(1d, r.get(r.size() / 2)));
            transmission[k - FIRST_ISOTOPE] = t;
            if (t >= 0.5) {
                lowest = Math.min(lowest, k);
                highest = Math.max(highest, k);
            }
            weighted += k * t;
            sum += t;
        }
        final IsolationWindow window = new IsolationWindow((highest - lowest + 1) * ISOTOPE_SHIFT, weighted / sum * ISOTOPE_SHIFT, FIRST_ISOTOPE, transmission);
        for (Ms2Experiment exp : result) exp.setAnnotation(IsolationWindow.class, window);
        return result;
    }
}
