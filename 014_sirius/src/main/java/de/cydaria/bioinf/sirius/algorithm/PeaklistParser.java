package de.cydaria.bioinf.sirius.algorithm;

import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Peak;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a peak list from text: one peak per line, "mass abundance" separated by blanks, tabs,
 * commas or semicolons. Lines that don't start with two numbers are skipped.
 */
public class PeaklistParser {

    public PeaklistParser() {
    }

    /** True if at least one line of the text is a peak. */
    public static boolean isValid(String text) {
        return new PeaklistParser().getPeaks(text) != null;
    }

    /** The peaks of the text in line order, or null if there is none. */
    public List<Peak> getPeaks(String text) {
        if (text == null) {
            return null;
        }
        List<Peak> peaks = new ArrayList<Peak>();
        for (String line : text.split("\\r?\\n|\\r")) {
            String[] fields = line.trim().split("[\\s,;]+");
            if (fields.length < 2) {
                continue;
            }
            try {
                double mass = Double.parseDouble(fields[0]);
                double abundance = Double.parseDouble(fields[1]);
                peaks.add(ComponentManager.getDomainObjectFactory().createPeak(mass, abundance));
            } catch (NumberFormatException e) {
                // not a peak line
            }
        }
        return peaks.isEmpty() ? null : peaks;
    }
}
