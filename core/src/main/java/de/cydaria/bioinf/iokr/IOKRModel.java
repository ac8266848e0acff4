package de.cydaria.bioinf.iokr;

import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;

/**
 * An input-output kernel regression model: the predictor maps the kernel rows of a query to an
 * output-kernel vector, the scorer compares candidate fingerprints (of the model's version) with
 * it.
 */
public class IOKRModel {

    private final MaskedFingerprintVersion fingerprintVersion;
    private final IOKRPredict predictor;
    private final IOKRScore scorer;

    public IOKRModel(MaskedFingerprintVersion fingerprintVersion, IOKRPredict predictor, IOKRScore scorer) {
        this.fingerprintVersion = fingerprintVersion;
        this.predictor = predictor;
        this.scorer = scorer;
    }

    /**
     * the layout of the stored model this class reads and writes
     */
    public int getBinaryCompatibilityVersion() {
        return 1;
    }

    public MaskedFingerprintVersion getFingerprintVersion() {
        return fingerprintVersion;
    }

    public IOKRPredict getPredictor() {
        return predictor;
    }

    public IOKRScore getScorer() {
        return scorer;
    }
}
