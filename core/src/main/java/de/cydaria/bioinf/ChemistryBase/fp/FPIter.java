package de.cydaria.bioinf.ChemistryBase.fp;

/**
 * One bit of a fingerprint while iterating: its absolute index (in the unmasked version) and its
 * probability (0 or 1 for deterministic fingerprints).
 */
public interface FPIter {

    int getIndex();

    double getProbability();

    MolecularProperty getMolecularProperty();
}
