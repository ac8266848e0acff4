package de.cydaria.bioinf.fingerid;

/**
 * The order in which kernel matrices are normalised (kij / sqrt(kii * kjj)) and centred (in
 * feature space, see {@link KernelCentering}) before training and prediction.
 */
public enum NormalizationType {
    CENTER_NORMALIZE_CENTER, CENTER_NORMALIZE, NORMALIZE_CENTER_NORMALIZE, NORMALIZE_CENTER;

    /**
     * the order used for training and prediction; a trained model stores its name
     */
    public static final NormalizationType ENABLED_NORMALIZATION_TYPE = NORMALIZE_CENTER_NORMALIZE;

    public boolean isNormalizingBeforeCentering() {
        return this == NORMALIZE_CENTER_NORMALIZE || this == NORMALIZE_CENTER;
    }

    public boolean isNormalizingAfterCentering() {
        return this == CENTER_NORMALIZE || this == NORMALIZE_CENTER_NORMALIZE || this == CENTER_NORMALIZE_CENTER;
    }
}
