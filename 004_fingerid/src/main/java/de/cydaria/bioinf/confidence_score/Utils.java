package de.cydaria.bioinf.confidence_score;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for candidate rankings.
 */
public class Utils {

    /**
     * the candidates found in any of the databases of the flag (all candidates for the flag 0), in
     * their order
     */
    public Scored<FingerprintCandidate>[] condense_candidates_by_flag(Scored<FingerprintCandidate>[] candidates, long flag) {
        final List<Scored<FingerprintCandidate>> kept = new ArrayList<>(candidates.length);
        for (Scored<FingerprintCandidate> c : candidates) {
            if (flag == 0 || (c.getCandidate().getBitset() & flag) != 0) kept.add(c);
        }
        @SuppressWarnings("unchecked") final Scored<FingerprintCandidate>[] array = new Scored[kept.size()];
        return kept.toArray(array);
    }
}
