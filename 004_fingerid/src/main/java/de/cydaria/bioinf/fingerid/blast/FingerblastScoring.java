package de.cydaria.bioinf.fingerid.blast;

import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;

/**
 * Scores candidate fingerprints against a predicted fingerprint; higher is better. Call
 * {@link #prepare} with the prediction before scoring candidates against it. An instance holds
 * the prepared prediction, so threads need instances of their own.
 */
public interface FingerblastScoring {

    /**
     * computes what the scores of all candidates against this prediction share
     */
    void prepare(ProbabilityFingerprint fingerprint);

    /**
     * @param fingerprint the prepared prediction
     * @param candidate   a fingerprint with the bits of the prediction's version (absolute indices)
     */
    double score(ProbabilityFingerprint fingerprint, Fingerprint candidate);
}
