package de.cydaria.bioinf.ConfidenceScore;

import de.cydaria.bioinf.ChemistryBase.chem.CompoundWithAbstractFP;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.FingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ConfidenceScore.confidenceScore.ScoredCandidate;
import de.cydaria.bioinf.fingerid.blast.CSIFingerIdScoring;

import java.util.Arrays;

/**
 * The candidate list of a query ranked by the CSI scoring: candidates (with fingerprints in the
 * prediction's version) best first, the prediction and its rounding, and the score the rounded
 * prediction itself would get, the best a candidate can reach.
 */
class Ranking {

    final ProbabilityFingerprint prediction;
    final Fingerprint rounded;
    final ScoredCandidate[] candidates;
    final double selfScore;

    private Ranking(ProbabilityFingerprint prediction, Fingerprint rounded, ScoredCandidate[] candidates, double selfScore) {
        this.prediction = prediction;
        this.rounded = rounded;
        this.candidates = candidates;
        this.selfScore = selfScore;
    }

    static Ranking of(PredictionPerformance[] statistics, ProbabilityFingerprint prediction, CompoundWithAbstractFP<Fingerprint>[] candidates) {
        final CSIFingerIdScoring scoring = new CSIFingerIdScoring(statistics);
        scoring.prepare(prediction);
        final FingerprintVersion version = prediction.getFingerprintVersion();
        final ScoredCandidate[] scored = new ScoredCandidate[candidates.length];
        for (int i = 0; i < candidates.length; ++i) {
            final Fingerprint fp = inVersion(version, candidates[i].getFingerprint());
            scored[i] = new ScoredCandidate(new CompoundWithAbstractFP<>(candidates[i].getInchi(), fp), scoring.score(prediction, fp));
        }
        Arrays.sort(scored, new ScoredCandidate.MaxBestComparator());
        final Fingerprint rounded = prediction.asDeterministic();
        return new Ranking(prediction, rounded, scored, scoring.score(prediction, rounded));
    }

    /**
     * the fingerprint as one of the version (masked if the version is a mask of its version)
     */
    static Fingerprint inVersion(FingerprintVersion version, Fingerprint fp) {
        if (version.compatible(fp.getFingerprintVersion())) return fp;
        if (version instanceof MaskedFingerprintVersion) return ((MaskedFingerprintVersion) version).mask(fp);
        throw new IllegalArgumentException("a candidate fingerprint of " + fp.getFingerprintVersion() + " for a prediction of " + version);
    }

    int size() {
        return candidates.length;
    }

    double score(int rank) {
        return candidates[rank].getScore();
    }

    Fingerprint fingerprint(int rank) {
        return candidates[rank].getCandidate().getFingerprint();
    }

    /**
     * whether the structure (2D InChI key) is among the candidates with the top score
     */
    boolean topHitIs(InChI structure) {
        final String key = structure.key2D();
        for (ScoredCandidate c : candidates) {
            if (c.getScore() < candidates[0].getScore()) break;
            if (key != null && key.equals(c.getCandidate().getInchi().key2D())) return true;
        }
        return false;
    }
}
