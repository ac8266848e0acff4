package de.cydaria.bioinf.sirius.io.factory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.proteomecommons.io.CheckedIOException;
import org.proteomecommons.io.GenericPeak;
import org.proteomecommons.io.GenericPeakList;
import org.proteomecommons.io.Peak;
import org.proteomecommons.io.PeakList;

/**
 * Shared reading of the text peak list formats: lines, and the numbers on a line.
 */
final class TextPeakLists {

    private TextPeakLists() {
    }

    static List<String> lines(InputStream in) throws CheckedIOException {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line.trim());
            }
        } catch (IOException e) {
            throw new CheckedIOException("Couldn't read the peak list", e);
        }
        return lines;
    }

    /**
     * The leading numbers of a line (separated by blanks, tabs, commas or semicolons), up to the
     * first field that is no number; null if the line does not start with a number.
     */
    static double[] numbers(String line) {
        if (line.isEmpty()) {
            return null;
        }
        String[] fields = line.split("[\\s,;]+");
        int n = 0;
        double[] values = new double[fields.length];
        for (String field : fields) {
            try {
                values[n] = Double.parseDouble(field);
                n++;
            } catch (NumberFormatException e) {
                break;
            }
        }
        return n == 0 ? null : Arrays.copyOf(values, n);
    }

    static Peak peak(double mz, double intensity) {
        GenericPeak peak = new GenericPeak();
        peak.setMassOverCharge(mz);
        peak.setIntensity(intensity);
        return peak;
    }

    /** The peak list, or null when there is no peak. */
    static PeakList list(List<Peak> peaks) {
        return peaks.isEmpty() ? null : new GenericPeakList(peaks.toArray(new Peak[0]));
    }
}
