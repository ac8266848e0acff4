/*
 * Stand-in for the SPLASH spectral hash library (edu.ucdavis.fiehnlab.spectra.hash.core), which no
 * public registry serves. Written from the callers in this project and the published description
 * of the SPLASH hash: "splash" + type + version, a coarse histogram of the strong peaks, a finer
 * histogram of all peaks and the start of a SHA-256 over the sorted peak list.
 */
package edu.ucdavis.fiehnlab.spectra.hash.core;

import edu.ucdavis.fiehnlab.spectra.hash.core.types.Ion;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Version 1 (written "0" in the hash) of the SPLASH, e.g. {@code splash10-0udi-0049200000-4b8b2b44b82d3f6b2bf3}.
 */
public class SplashVersion1 implements Splash {
    private static final String PREFIX = "splash";
    private static final int VERSION = 0;

    // block 2: histogram of the (at most 10) strongest peaks with at least 10 % of the base peak,
    // base 3, re-encoded in base 36
    private static final int PREFILTER_MAX_PEAKS = 10;
    private static final int PREFILTER_BASE = 3;
    private static final int PREFILTER_LENGTH = 10;
    private static final int PREFILTER_BIN_SIZE = 5;
    private static final double PREFILTER_RELATIVE_INTENSITY = 10d;
    private static final int PREFILTER_ENCODED_LENGTH = 4;

    // block 3: histogram of all peaks, base 10
    private static final int SIMILARITY_BASE = 10;
    private static final int SIMILARITY_LENGTH = 10;
    private static final int SIMILARITY_BIN_SIZE = 100;

    // block 4: SHA-256 over the peak list, first characters only
    private static final int HASH_LENGTH = 20;
    private static final long MZ_PRECISION_FACTOR = 1000000L;
    private static final double RELATIVE_INTENSITY_MAX = 100d;

    private static final double EPS = 1.0e-7;
    private static final char[] BASE36 = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();

    @Override
    public String splashIt(Spectrum spectrum) {
        final List<Ion> ions = relativeIons(spectrum.getIons());
        final StringBuilder buf = new StringBuilder();
        buf.append(PREFIX).append(spectrum.getType().getIdentifier()).append(VERSION);
        buf.append('-').append(prefilterBlock(ions));
        buf.append('-').append(histogram(ions, SIMILARITY_BASE, SIMILARITY_LENGTH, SIMILARITY_BIN_SIZE));
        buf.append('-').append(hashBlock(ions));
        return buf.toString();
    }

    /** intensities scaled so the base peak has 100 */
    private static List<Ion> relativeIons(List<Ion> ions) {
        double max = 0d;
        for (Ion ion : ions) max = Math.max(max, ion.getIntensity());
        final List<Ion> rel = new ArrayList<>(ions.size());
        for (Ion ion : ions) {
            rel.add(new Ion(ion.getMass(), max > 0 ? ion.getIntensity() * RELATIVE_INTENSITY_MAX / max : 0d));
        }
        return rel;
    }

    private static String prefilterBlock(List<Ion> ions) {
        final List<Ion> strong = new ArrayList<>();
        for (Ion ion : ions) if (ion.getIntensity() + EPS >= PREFILTER_RELATIVE_INTENSITY) strong.add(ion);
        strong.sort(Comparator.comparingDouble(Ion::getIntensity).reversed().thenComparingDouble(Ion::getMass));
        if (strong.size() > PREFILTER_MAX_PEAKS) strong.subList(PREFILTER_MAX_PEAKS, strong.size()).clear();
        final String base3 = histogram(strong, PREFILTER_BASE, PREFILTER_LENGTH, PREFILTER_BIN_SIZE);
        long value = 0;
        for (int i = 0; i < base3.length(); ++i) value = value * PREFILTER_BASE + Character.digit(base3.charAt(i), 36);
        final char[] out = new char[PREFILTER_ENCODED_LENGTH];
        for (int i = out.length - 1; i >= 0; --i) {
            out[i] = BASE36[(int) (value % 36)];
            value /= 36;
        }
        return new String(out);
    }

    /**
     * Sums the intensities into {@code length} bins of {@code binSize} m/z, wrapping around, and
     * scales the largest bin to {@code base - 1}; each bin becomes one digit.
     */
    private static String histogram(List<Ion> ions, int base, int length, int binSize) {
        final double[] bins = new double[length];
        double max = 0d;
        for (Ion ion : ions) {
            final int bin = (int) (ion.getMass() / binSize) % length;
            bins[bin] += ion.getIntensity();
            max = Math.max(max, bins[bin]);
        }
        final StringBuilder buf = new StringBuilder(length);
        for (double b : bins) {
            final int digit = max > 0 ? (int) ((base - 1) * b / max + EPS) : 0;
            buf.append(BASE36[digit]);
        }
        return buf.toString();
    }

    /** SHA-256 of "mz:intensity" pairs (m/z to 6 decimals as integer, intensity as integer), sorted by m/z, then by falling intensity */
    private static String hashBlock(List<Ion> ions) {
        final List<Ion> sorted = new ArrayList<>(ions);
        sorted.sort(Comparator.comparingDouble(Ion::getMass).thenComparing(Comparator.comparingDouble(Ion::getIntensity).reversed()));
        final StringBuilder buf = new StringBuilder();
        for (Ion ion : sorted) {
            if (buf.length() > 0) buf.append(' ');
            buf.append((long) (ion.getMass() * MZ_PRECISION_FACTOR + EPS)).append(':').append((long) (ion.getIntensity() + EPS));
        }
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(buf.toString().getBytes(StandardCharsets.US_ASCII));
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.substring(0, HASH_LENGTH);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
