package de.cydaria.bioinf.clumping;

import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Tanimoto;

/**
 * The similarity of two fingerprints of compatible versions: |A and B| / |A or B|.
 */
public class TanimotoSimilarity {

    public double similarity(Fingerprint left, Fingerprint right) {
        return Tanimoto.tanimoto(left, right);
    }
}
