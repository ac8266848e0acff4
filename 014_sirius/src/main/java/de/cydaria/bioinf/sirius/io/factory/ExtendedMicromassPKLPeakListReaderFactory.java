package de.cydaria.bioinf.sirius.io.factory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.proteomecommons.io.Peak;
import org.proteomecommons.io.PeakListReader;

/**
 * Reader factory for Micromass PKL files: each spectrum starts with a precursor line
 * "m/z intensity charge", followed by peak lines "m/z intensity"; a blank line or the next
 * precursor line ends it. The first spectrum is read.
 */
public class ExtendedMicromassPKLPeakListReaderFactory implements ExtendedPeakListReaderFactory {

    public String getFileNamePattern() {
        return "(?i).*\\.pkl";
    }

    public PeakListReader newInstance(final InputStream inputStream) {
        return () -> {
            List<Peak> peaks = new ArrayList<Peak>();
            boolean started = false;
            for (String line : TextPeakLists.lines(inputStream)) {
                if (line.isEmpty()) {
                    if (started) {
                        break;
                    }
                    continue;
                }
                double[] values = TextPeakLists.numbers(line);
                if (values == null || values.length < 2) {
                    continue;
                }
                if (!started) {
                    // the precursor line
                    started = true;
                    if (values.length >= 3) {
                        continue;
                    }
                } else if (values.length >= 3) {
                    // the precursor line of the next spectrum, when no blank line separates them
                    break;
                }
                peaks.add(TextPeakLists.peak(values[0], values[1]));
            }
            return TextPeakLists.list(peaks);
        };
    }
}
