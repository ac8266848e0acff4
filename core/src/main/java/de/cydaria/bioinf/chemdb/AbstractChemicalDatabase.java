package de.cydaria.bioinf.chemdb;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The lookups of a structure database. InChI keys may be given whole or as their first block
 * (14 characters); structures are told apart by the first block.
 */
public abstract class AbstractChemicalDatabase implements Closeable {

    /**
     * the formulas whose neutral molecule, with the ion type, lies within the deviation of the
     * ion mass
     */
    public abstract List<FormulaCandidate> lookupMolecularFormulas(double ionMass, Deviation deviation, PrecursorIonType ionType) throws DatabaseException;

    /**
     * adds the structures of the formula with their fingerprints to the collection
     */
    public abstract <T extends Collection<FingerprintCandidate>> T lookupStructuresAndFingerprintsByFormula(MolecularFormula formula, T candidates) throws DatabaseException;

    public List<FingerprintCandidate> lookupStructuresAndFingerprintsByFormula(MolecularFormula formula) throws DatabaseException {
        return lookupStructuresAndFingerprintsByFormula(formula, new ArrayList<>());
    }

    /**
     * the structures with these InChI keys, with fingerprints; unknown keys give nothing
     */
    public abstract List<FingerprintCandidate> lookupFingerprintsByInchis(Iterable<String> inchiKeys) throws DatabaseException;

    /**
     * the fingerprint of the structure, or null if it is not in the database
     */
    public abstract Fingerprint lookupFingerprintByInChI(InChI inchi) throws DatabaseException;

    /**
     * the InChIs of structures with one of these names (case does not matter)
     */
    public abstract List<InChI> findInchiByNames(List<String> names) throws DatabaseException;

    @Override
    public abstract void close() throws IOException;
}
