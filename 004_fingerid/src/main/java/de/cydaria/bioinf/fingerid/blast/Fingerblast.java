package de.cydaria.bioinf.fingerid.blast;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;

import java.util.ArrayList;
import java.util.List;

/**
 * Structure search with a predicted fingerprint: the structures of a molecular formula from a
 * database, ranked by a scoring of their fingerprints against the prediction.
 */
public class Fingerblast {

    private final FingerblastScoringMethod scoringMethod;
    private AbstractChemicalDatabase searchEngine;

    public Fingerblast(FingerblastScoringMethod scoringMethod, AbstractChemicalDatabase searchEngine) {
        this.scoringMethod = scoringMethod;
        this.searchEngine = searchEngine;
    }

    public AbstractChemicalDatabase getSearchEngine() {
        return searchEngine;
    }

    public void setSearchEngine(AbstractChemicalDatabase searchEngine) {
        this.searchEngine = searchEngine;
    }

    /**
     * the database's structures of the formula, scored against the prediction, best first
     */
    public List<Scored<FingerprintCandidate>> search(MolecularFormula formula, ProbabilityFingerprint fingerprint) throws DatabaseException {
        return score(searchEngine.lookupStructuresAndFingerprintsByFormula(formula), fingerprint);
    }

    /**
     * the candidates scored against the prediction, best first. If the prediction has a masked
     * version, the returned candidates carry their fingerprints masked to it.
     */
    public List<Scored<FingerprintCandidate>> score(List<FingerprintCandidate> candidates, ProbabilityFingerprint fingerprint) {
        final MaskedFingerprintVersion mask = fingerprint.getFingerprintVersion() instanceof MaskedFingerprintVersion
                ? (MaskedFingerprintVersion) fingerprint.getFingerprintVersion() : null;
        final FingerblastScoring scoring = scoringMethod.getScoring();
        scoring.prepare(fingerprint);
        final List<Scored<FingerprintCandidate>> result = new ArrayList<>(candidates.size());
        for (FingerprintCandidate c : candidates) {
            Fingerprint fp = c.getFingerprint();
            if (mask != null && !mask.compatible(fp.getFingerprintVersion()))
                c = new FingerprintCandidate(c, fp = mask.mask(fp));
            result.add(new Scored<>(c, scoring.score(fingerprint, fp)));
        }
        result.sort(Scored.desc());
        return result;
    }
}
