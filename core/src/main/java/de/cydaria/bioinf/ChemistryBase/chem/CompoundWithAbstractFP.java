package de.cydaria.bioinf.ChemistryBase.chem;

/**
 * A compound (its InChI) with a fingerprint of some kind; the fingerprint may be null.
 */
public class CompoundWithAbstractFP<T> {

    protected final InChI inchi;
    protected final T fingerprint;

    public CompoundWithAbstractFP(InChI inchi, T fingerprint) {
        this.inchi = inchi;
        this.fingerprint = fingerprint;
    }

    public InChI getInchi() {
        return inchi;
    }

    public T getFingerprint() {
        return fingerprint;
    }
}
