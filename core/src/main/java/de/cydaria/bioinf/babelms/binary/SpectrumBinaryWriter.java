package de.cydaria.bioinf.babelms.binary;

import de.cydaria.bioinf.ChemistryBase.ms.Spectrum;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes spectra in binary form: the number of spectra, then per spectrum its number of peaks
 * followed by the (m/z, intensity) pairs as doubles. {@link SpectrumBinaryReader} reads it back.
 */
public class SpectrumBinaryWriter {

    public static void writeSpectra(DataOutput out, Spectrum<?>[] spectra) throws IOException {
        out.writeInt(spectra.length);
        for (Spectrum<?> spectrum : spectra) writeSpectrum(out, spectrum);
    }

    public static void writeSpectrum(DataOutput out, Spectrum<?> spectrum) throws IOException {
        out.writeInt(spectrum.size());
        for (int i = 0; i < spectrum.size(); ++i) {
            out.writeDouble(spectrum.getMzAt(i));
            out.writeDouble(spectrum.getIntensityAt(i));
        }
    }
}
