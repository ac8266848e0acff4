package de.cydaria.bioinf.sirius.io.factory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.proteomecommons.io.Peak;
import org.proteomecommons.io.PeakListReader;

/**
 * Reader factory for Mascot generic format (MGF) files: spectra between "BEGIN IONS" and
 * "END IONS", with "KEY=value" lines and peak lines "m/z intensity [charge]". The first
 * spectrum is read.
 */
public class ExtendedMascotGenericFormatPeakListReaderFactory implements ExtendedPeakListReaderFactory {

    public String getFileNamePattern() {
        return "(?i).*\\.mgf";
    }

    public PeakListReader newInstance(final InputStream inputStream) {
        return () -> {
            List<Peak> peaks = new ArrayList<Peak>();
            boolean inside = false;
            for (String line : TextPeakLists.lines(inputStream)) {
                if (line.equalsIgnoreCase("BEGIN IONS")) {
                    inside = true;
                } else if (line.equalsIgnoreCase("END IONS")) {
                    if (!peaks.isEmpty()) {
                        break;
                    }
                    inside = false;
                } else if (inside && !line.contains("=")) {
                    double[] values = TextPeakLists.numbers(line);
                    if (values != null && values.length >= 2) {
                        peaks.add(TextPeakLists.peak(values[0], values[1]));
                    }
                }
            }
            return TextPeakLists.list(peaks);
        };
    }
}
