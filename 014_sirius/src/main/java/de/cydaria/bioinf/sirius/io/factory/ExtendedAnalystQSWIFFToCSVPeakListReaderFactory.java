package de.cydaria.bioinf.sirius.io.factory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.proteomecommons.io.Peak;
import org.proteomecommons.io.PeakListReader;

/**
 * Reader factory for spectra exported from Analyst QS (WIFF) as CSV: the rows whose first two
 * columns are numbers are the peaks (m/z, intensity); header and other rows are skipped.
 */
public class ExtendedAnalystQSWIFFToCSVPeakListReaderFactory implements ExtendedPeakListReaderFactory {

    public String getFileNamePattern() {
        return "(?i).*\\.csv";
    }

    public PeakListReader newInstance(final InputStream inputStream) {
        return () -> {
            List<Peak> peaks = new ArrayList<Peak>();
            for (String line : TextPeakLists.lines(inputStream)) {
                double[] values = TextPeakLists.numbers(line.replace("\"", ""));
                if (values != null && values.length >= 2) {
                    peaks.add(TextPeakLists.peak(values[0], values[1]));
                }
            }
            return TextPeakLists.list(peaks);
        };
    }
}
