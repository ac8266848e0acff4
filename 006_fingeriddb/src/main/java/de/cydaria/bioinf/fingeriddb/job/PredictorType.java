package de.cydaria.bioinf.fingeriddb.job;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The predictors a FingerID worker offers and a prediction job needs. A set of them is stored as
 * bits (bit k = the constant of ordinal k), so a worker serves a job when the job's bits are a
 * subset of its own.
 */
public enum PredictorType {
    CSI_FINGERID_POSITIVE, CSI_FINGERID_NEGATIVE, IOKR_POSITIVE;

    private long getBit() {
        return 1L << ordinal();
    }

    public boolean isBitSet(long bits) {
        return (bits & getBit()) != 0;
    }

    public static EnumSet<PredictorType> defaultPredictorSet() {
        return EnumSet.of(CSI_FINGERID_POSITIVE);
    }

    /**
     * A worker loads one model, so it predicts for one ion mode: positive wins over negative. IOKR
     * works on the kernels of the positive model, so it brings CSI_FINGERID_POSITIVE with it. An
     * empty set becomes the default set.
     */
    public static EnumSet<PredictorType> makeValid(EnumSet<PredictorType> predictors) {
        if (predictors == null || predictors.isEmpty()) return defaultPredictorSet();
        final EnumSet<PredictorType> valid = EnumSet.copyOf(predictors);
        if (valid.contains(IOKR_POSITIVE)) valid.add(CSI_FINGERID_POSITIVE);
        if (valid.contains(CSI_FINGERID_POSITIVE)) valid.remove(CSI_FINGERID_NEGATIVE);
        return valid;
    }

    public static long getBits(EnumSet<PredictorType> predictors) {
        long bits = 0L;
        for (PredictorType p : predictors) bits |= p.getBit();
        return bits;
    }

    private static EnumSet<PredictorType> fromBits(long bits) {
        final EnumSet<PredictorType> set = EnumSet.noneOf(PredictorType.class);
        for (PredictorType p : values()) if (p.isBitSet(bits)) set.add(p);
        return set;
    }

    /**
     * The names joined by commas, e.g. "CSI_FINGERID_POSITIVE,IOKR_POSITIVE"; "NONE" for no bits
     * (as workers without predictors register).
     */
    public static String bitsToNames(long bits) {
        final List<String> names = new ArrayList<>();
        for (PredictorType p : fromBits(bits)) names.add(p.name());
        return names.isEmpty() ? "NONE" : String.join(",", names);
    }
}
