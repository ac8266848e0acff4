/*
 * Checks Deviation, a ppm tolerance with an absolute floor, and the Spectrums helpers. The helpers
 * covered are spectrum merging, the steps that prepare a query spectrum, search for the strongest
 * peak, cosine similarity and inversion into a loss spectrum. Tests write spectra as flat
 * m/z-intensity pairs through spec. round trims values to six decimals so that computed spectra
 * can be compared for equality.
 */
package de.cydaria.bioinf.ChemistryBase.ms.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.Normalization;

import java.util.List;

import org.junit.jupiter.api.Test;

class SpectrumsTest {

    /**
     * Takes m/z and intensity values in alternating order; integer division drops an unpaired last
     * value.
     */
    private static SimpleSpectrum spec(double... mzIntensity) {
        final double[] mz = new double[mzIntensity.length / 2], in = new double[mz.length];
        for (int i = 0; i < mz.length; ++i) {
            mz[i] = mzIntensity[2 * i];
            in[i] = mzIntensity[2 * i + 1];
        }
        return new SimpleSpectrum(mz, in);
    }

    @Test
    void deviationIsPpmWithAnAbsoluteFloor() {
        final Deviation dev = new Deviation(10, 0.002);
        assertEquals(0.002, dev.absoluteFor(100), 1e-12);   // 10 ppm of 100 is only 0.001
        // 10 ppm of 500 is 0.005, above the 0.002 floor.
        assertEquals(0.005, dev.absoluteFor(500), 1e-12);
        // The one-argument form still gives 0.001 at 50, where 10 ppm alone would give 0.0005.
        assertEquals(0.001, new Deviation(10).absoluteFor(50), 1e-12);
        // At 500 the window is plus or minus 0.005, so 0.0049 is inside and 0.0051 is not.
        assertTrue(dev.inErrorWindow(500, 500.0049));
        assertFalse(dev.inErrorWindow(500, 500.0051));
        // 199.998 against 200 is -0.002 absolute, which is -10 ppm of 200.
        final Deviation measured = Deviation.fromMeasurementAndReference(199.998, 200);
        assertEquals(-10, measured.getPpm(), 1e-6);
        assertEquals(-0.002, measured.getAbsolute(), 1e-9);
    }

    @Test
    void mergeSumsOrMaximisesPeaksWithinTheDeviation() {
        // 100.000 and 100.001 differ by 0.001, within the 0.002 floor, so they merge. The peaks at
        // 150 and 200 have no partner.
        final List<SimpleSpectrum> spectra = List.of(spec(100.000, 30, 150, 5), spec(100.001, 10, 200, 7));
        // Summing gives intensity 40, and the m/z is weighted by intensity: (100*30 + 100.001*10)
        // / 40 = 100.00025.
        final SimpleSpectrum summed = Spectrums.mergeSpectra(new Deviation(10, 0.002), true, true, spectra);
        assertEquals(spec(100.00025, 40, 150, 5, 200, 7), round(summed));
        // With both flags false, the stronger peak is kept with its own m/z and intensity, so no
        // rounding is needed.
        final SimpleSpectrum max = Spectrums.mergeSpectra(new Deviation(10, 0.002), false, false, spectra);
        assertEquals(spec(100.000, 30, 150, 5, 200, 7), max);
    }

    private static SimpleSpectrum round(SimpleSpectrum s) {
        final double[] mz = new double[s.size()], in = new double[s.size()];
        for (int i = 0; i < mz.length; ++i) {
            // Rounding to six decimals removes floating-point noise from the weighted mean before
            // equals compares the spectra.
            mz[i] = Math.round(s.getMzAt(i) * 1e6) / 1e6;
            in[i] = Math.round(s.getIntensityAt(i) * 1e6) / 1e6;
        }
        return new SimpleSpectrum(mz, in);
    }

    @Test
    void queryPreparationCutsNormalisesAndDropsNoise() {
        // the steps DBSearch applies to a merged query spectrum
        final SimpleMutableSpectrum spec = new SimpleMutableSpectrum(Spectrums.getNormalizedSpectrum(spec(300, 2, 50, 4, 120, 0.002, 80, 10), Normalization.Sum(100)));
        // The peak at 300 lies above 299 and is removed.
        Spectrums.cutByMassThreshold(spec, 299);
        // The 80 peak becomes 1, the 50 peak 0.4 and the 120 peak 0.0002.
        Spectrums.normalizeToMax(spec, 1);
        // 0.0002 is below the 0.005 baseline, so the 120 peak is dropped.
        Spectrums.applyBaseline(spec, 0.005);
        Spectrums.sortSpectrumByMass(spec);
        assertEquals(spec(50, 0.4, 80, 1), round(new SimpleSpectrum(spec)));
        assertEquals(1, Spectrums.getMaximalIntensity(spec), 1e-12);
    }

    @Test
    void mostIntensivePeakWithinFindsIndexOrMinusOne() {
        final MutableMs2Spectrum ms1 = new MutableMs2Spectrum(spec(181.07, 100, 181.2, 900, 181.0711, 300, 180.0, 50));
        // The window is 0.002, because 10 ppm of 181.07 is only about 0.0018. 181.07 and 181.0711
        // fall inside, and 181.2 is stronger but outside. Index 2 (300) beats index 0 (100), and
        // indices refer to the unsorted input.
        assertEquals(2, Spectrums.mostIntensivePeakWithin(ms1, 181.0707, new Deviation(10, 0.002)));
        assertEquals(-1, Spectrums.mostIntensivePeakWithin(ms1, 250, new Deviation(50, 0.1)));
    }

    @Test
    void cosineMatchesPeaksWithinTheDeviation() {
        final SimpleSpectrum a = spec(100, 3, 200, 4);
        // Scaling every intensity by 2 leaves the cosine at 1.
        assertEquals(1d, Spectrums.cosineProduct(a, spec(100.0005, 6, 200.0005, 8), new Deviation(10)), 1e-12);
        // 200.01 is 50 ppm away, so only the peaks at 100 match: 3*1 / (5 * sqrt 2).
        assertEquals(3 / (5 * Math.sqrt(2)), Spectrums.cosineProduct(a, spec(100.0005, 1, 200.01, 1), new Deviation(10)), 1e-12);
        // An empty spectrum gives 0.
        assertEquals(0d, Spectrums.cosineProduct(a, spec(), new Deviation(10)));
        // Each peak moves to 200 minus its m/z (200→0, 150→50, 50→150), and the result is ordered
        // by the new mass.
        final SimpleSpectrum losses = Spectrums.getInversedSpectrum(spec(50, 1, 150, 2, 200, 3), 200);
        assertEquals(spec(0, 3, 50, 2, 150, 1), losses);
    }
}
