package de.cydaria.bioinf.ChemistryBase.fp;

/**
 * One bit of two fingerprints of the same version, iterated together.
 */
public interface FPIter2 {

    int getIndex();

    boolean isLeftSet();

    boolean isRightSet();

    double getLeftProbability();

    MolecularProperty getMolecularProperty();
}
