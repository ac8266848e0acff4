package de.cydaria.bioinf.fingerid.kernels;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.fingerid.KernelRequirements;
import de.cydaria.bioinf.fingerid.MsKernel;

/**
 * Probability product kernel on spectra, with the peaks also read as losses from the precursor
 * (r, root losses). Each peak is a Gaussian on (m/z, relative intensity) with standard deviations
 * {@link #SIGMA_MZ} and {@link #SIGMA_INTENSITY}; two spectra score the integral of the product of
 * their sums of Gaussians, once on the peaks' m/z and once on their distance to the precursor:
 * the sum over peak pairs of exp(-dm²/(4 sm²) - di²/(4 si²)), without the constant factor. Peak
 * pairs more than {@link #WINDOW} apart (where a term is below 1e-15) are skipped.
 */
public class PPKr implements MsKernel<Void> {
    private static final double SIGMA_MZ = 0.005, SIGMA_INTENSITY = 0.25;
    private static final double WINDOW = 12 * SIGMA_MZ;

    @Override
    public String getName() {
        return "PPKr";
    }

    /**
     * nothing to prepare: null
     */
    @Override
    public Void prepare(FTree[] trees, SimpleSpectrum[] spectra, double[] precursors, KernelRequirements requirements) {
        return null;
    }

    @Override
    public void computeRow(SimpleSpectrum spectrum, double precursor, SimpleSpectrum[] spectra, double[] precursors, double[] target, int from, int to, Void prepared) {
        for (int j = from; j < to; ++j) target[j] = compute(spectrum, precursor, spectra[j], precursors[j]);
    }

    @Override
    public double computeNorm(SimpleSpectrum spectrum, double precursor, Void prepared) {
        return compute(spectrum, precursor, spectrum, precursor);
    }

    private static double compute(SimpleSpectrum a, double precursorA, SimpleSpectrum b, double precursorB) {
        return overlap(peaks(a, precursorA, false), peaks(b, precursorB, false))
                + overlap(peaks(a, precursorA, true), peaks(b, precursorB, true));
    }

    /**
     * [0]: the m/z of the peaks (asLosses: their distance to the precursor), ascending; [1]: their
     * intensities
     */
    private static double[][] peaks(SimpleSpectrum s, double precursor, boolean asLosses) {
        final int n = s.size();
        final double[][] peaks = new double[2][n];
        for (int i = 0; i < n; ++i) {
            final int k = asLosses ? n - 1 - i : i;
            peaks[0][i] = asLosses ? precursor - s.getMzAt(k) : s.getMzAt(k);
            peaks[1][i] = s.getIntensityAt(k);
        }
        return peaks;
    }

    private static double overlap(double[][] a, double[][] b) {
        final double[] ma = a[0], ia = a[1], mb = b[0], ib = b[1];
        final double wm = 4 * SIGMA_MZ * SIGMA_MZ, wi = 4 * SIGMA_INTENSITY * SIGMA_INTENSITY;
        double sum = 0d;
        int start = 0;
        for (int i = 0; i < ma.length; ++i) {
            while (start < mb.length && mb[start] < ma[i] - WINDOW) ++start;
            for (int j = start; j < mb.length && mb[j] <= ma[i] + WINDOW; ++j) {
                final double dm = ma[i] - mb[j], di = ia[i] - ib[j];
                sum += Math.exp(-dm * dm / wm - di * di / wi);
            }
        }
        return sum;
    }
}
