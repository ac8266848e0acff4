/*
 * Pairs a structure, built through the parent's constructors, with its fingerprint; the second
 * constructor keeps the structure of an existing candidate but attaches a different fingerprint.
 */
package de.cydaria.bioinf.chemdb;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;

/**
 * A structure with its fingerprint.
 */
public class FingerprintCandidate extends CompoundCandidate {
    protected final Fingerprint fingerprint;

    public FingerprintCandidate(InChI inchi, Fingerprint fingerprint) {
        super(inchi);
        this.fingerprint = fingerprint;
    }

    /**
     * the same structure with another fingerprint
     */
    public FingerprintCandidate(CompoundCandidate c, Fingerprint fingerprint) {
        // The parent builds the structure part from c, and only the fingerprint comes from the
        // argument.
        super(c);
        this.fingerprint = fingerprint;
    }

    public Fingerprint getFingerprint() {
        return fingerprint;
    }
}
