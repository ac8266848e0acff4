/*
 * Rebuilds spectra from the binary layout SpectrumBinaryWriter produces: readSpectra reads the
 * spectrum count and calls readSpectrum that many times, each reading a peak count and then that
 * many mass/intensity double pairs.
 */
package de.cydaria.bioinf.babelms.binary;

import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads spectra written by {@link SpectrumBinaryWriter}.
 */
public class SpectrumBinaryReader {

    public static SimpleSpectrum[] readSpectra(DataInput in) throws IOException {
        final SimpleSpectrum[] spectra = new SimpleSpectrum[in.readInt()];
        for (int i = 0; i < spectra.length; ++i) spectra[i] = readSpectrum(in);
        return spectra;
    }

    public static SimpleSpectrum readSpectrum(DataInput in) throws IOException {
        final int size = in.readInt();
        if (size < 0) throw new IOException("negative number of peaks: " + size);
        final double[] masses = new double[size];
        final double[] intensities = new double[size];
        // Mass and intensity alternate per peak, matching the writer's order; reading all masses
        // first would mix up the two arrays.
        for (int i = 0; i < size; ++i) {
            masses[i] = in.readDouble();
            intensities[i] = in.readDouble();
        }
        return new SimpleSpectrum(masses, intensities);
    }
}
