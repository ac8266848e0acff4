package de.cydaria.bioinf.chemdb;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the client of the project's structure web service, which can't be reached here:
 * it answers the same lookups from the local structure database ({@link ChemicalDatabase} with
 * the default settings), with the given bio filter. The connection is made at the first lookup.
 */
public class RESTDatabase extends AbstractChemicalDatabase {
    private final BioFilter bioFilter;
    private ChemicalDatabase database;

    public RESTDatabase(BioFilter bioFilter) {
        this.bioFilter = bioFilter;
    }

    private synchronized ChemicalDatabase database() throws DatabaseException {
        if (database == null) {
            database = new ChemicalDatabase();
            database.setBioFilter(bioFilter);
        }
        return database;
    }

    @Override
    public List<FormulaCandidate> lookupMolecularFormulas(double ionMass, Deviation deviation, PrecursorIonType ionType) throws DatabaseException {
        return database().lookupMolecularFormulas(ionMass, deviation, ionType);
    }

    @Override
    public <T extends Collection<FingerprintCandidate>> T lookupStructuresAndFingerprintsByFormula(MolecularFormula formula, T candidates) throws DatabaseException {
        return database().lookupStructuresAndFingerprintsByFormula(formula, candidates);
    }

    @Override
    public List<FingerprintCandidate> lookupFingerprintsByInchis(Iterable<String> inchiKeys) throws DatabaseException {
        return database().lookupFingerprintsByInchis(inchiKeys);
    }

    @Override
    public Fingerprint lookupFingerprintByInChI(InChI inchi) throws DatabaseException {
        return database().lookupFingerprintByInChI(inchi);
    }

    @Override
    public List<InChI> findInchiByNames(List<String> names) throws DatabaseException {
        return database().findInchiByNames(names);
    }

    @Override
    public synchronized void close() throws IOException {
        if (database != null) database.close();
    }
}
