/*
 * Holds one spectrum as parallel m/z and intensity arrays plus an MS1 flag, and can fill the
 * arrays by parsing plain text with one peak per line.
 */
package de.cydaria.bioinf.fingeriddb;

import java.util.Arrays;

public class FingerSpectrum {


    /**
     * Shared zero-length default, so getMz and getIntens return an empty array rather than null
     * until a setter or parser replaces them.
     */
    private static final double[] EMPTY_ARRAY = new double[0];
    boolean ms1;
    double[] mz = EMPTY_ARRAY, intens = EMPTY_ARRAY;

    public double[] getMz() {
        return mz;
    }

    public void setMz(double[] mz) {
        this.mz = mz;
    }

    public double[] getIntens() {
        return intens;
    }

    public void setIntens(double[] intens) {
        this.intens = intens;
    }

    public boolean isMs1() {
        return ms1;
    }

    public void setMs1(boolean ms1) {
        this.ms1 = ms1;
    }

    public void readFromText(String text) {
        // Input is limited to 1048576 characters and 50000 lines, and going over either limit
        // throws IllegalArgumentException.
        if (text.length() > 1048576) throw new IllegalArgumentException("spectrum is too large");
        final String[] lines = text.split("\n");
        if (lines.length > 50000) throw new IllegalArgumentException("spectrum is too large");
        mz = new double[lines.length];
        intens = new double[lines.length];
        int k=0;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // Splits only at the first space, tab, semicolon or comma, so "100.5 2000" gives mz
            // 100.5 and intensity 2000; a line with no separator has no pair[1] and throws.
            final String[] pair = line.split("[ \t;,]", 2);
            mz[k] = Double.parseDouble(pair[0]);
            intens[k] = Double.parseDouble(pair[1]);
            ++k;
        }
        // The arrays were sized for every line, and skipped blank lines leave them longer than k,
        // so they are trimmed; for example, 5 lines with 1 blank give length 4.
        if (k<mz.length) {
            mz = Arrays.copyOf(mz,k);
            intens = Arrays.copyOf(intens,k);
        }
    }
}
