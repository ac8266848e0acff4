package de.cydaria.bioinf.sirius.io.factory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.proteomecommons.io.CheckedIOException;
import org.proteomecommons.io.GenericPeak;
import org.proteomecommons.io.GenericPeakList;
import org.proteomecommons.io.Peak;
import org.proteomecommons.io.PeakList;
import org.proteomecommons.io.PeakListReader;

/**
 * Reads a plain text peak list (.txt, and any file no other reader claims): one peak per line,
 * m/z and intensity as the first two numbers, separated by blanks, tabs, commas or semicolons.
 * Other lines (headers, comments) are skipped.
 */
public class PlainTextExportReaderFactory implements ExtendedPeakListReaderFactory {

    public String getFileNamePattern() {
        return "(?i).*\\.txt";
    }

    public PeakListReader newInstance(final InputStream inputStream) {
        return new PeakListReader() {
            public PeakList getPeakList() throws CheckedIOException {
                List<Peak> peaks = new ArrayList<Peak>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] fields = line.trim().split("[\\s,;]+");
                        if (fields.length < 2) {
                            continue;
                        }
                        try {
                            GenericPeak peak = new GenericPeak();
                            peak.setMassOverCharge(Double.parseDouble(fields[0]));
                            peak.setIntensity(Double.parseDouble(fields[1]));
                            peaks.add(peak);
                        } catch (NumberFormatException e) {
                            // not a peak line
                        }
                    }
                } catch (IOException e) {
                    throw new CheckedIOException("Couldn't read the peak list", e);
                }
                return peaks.isEmpty() ? null : new GenericPeakList(peaks.toArray(new Peak[0]));
            }
        };
    }
}
