package de.cydaria.bioinf.sirius.io.factory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.proteomecommons.io.Peak;
import org.proteomecommons.io.PeakListReader;

/**
 * Reader factory for Sequest DTA files: the first line holds the precursor (MH+ mass and
 * charge), each further line one peak "m/z intensity".
 */
public class ExtendedSequestDTAPeakListReaderFactory implements ExtendedPeakListReaderFactory {

    public String getFileNamePattern() {
        return "(?i).*\\.dta";
    }

    public PeakListReader newInstance(final InputStream inputStream) {
        return () -> {
            List<Peak> peaks = new ArrayList<Peak>();
            boolean precursor = true;
            for (String line : TextPeakLists.lines(inputStream)) {
                double[] values = TextPeakLists.numbers(line);
                if (values == null || values.length < 2) {
                    continue;
                }
                if (precursor) {
                    precursor = false;
                    continue;
                }
                peaks.add(TextPeakLists.peak(values[0], values[1]));
            }
            return TextPeakLists.list(peaks);
        };
    }
}
