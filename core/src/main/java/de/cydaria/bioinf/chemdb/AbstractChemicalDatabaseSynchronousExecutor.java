/*
 * Puts several database handles behind one AbstractChemicalDatabase by routing every lookup
 * through withDatabase. withDatabase takes a handle from the blocking free queue, runs the lookup
 * on it and puts the handle back. The queue is the state shared between calling threads, so at
 * most as many lookups run at once as handles were given, and further callers wait. close works on
 * the separate array of all handles rather than on the queue.
 */
package de.cydaria.bioinf.chemdb;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Shares several database handles between threads: each lookup waits for a free handle, uses
 * it alone and gives it back.
 */
public class AbstractChemicalDatabaseSynchronousExecutor extends AbstractChemicalDatabase {
    /**
     * The copy of the handles that close goes through, whether or not they are checked out at the
     * time.
     */
    private final AbstractChemicalDatabase[] databases;
    /**
     * Handles not in use; a handle is absent from the queue while a lookup runs on it.
     */
    private final LinkedBlockingQueue<AbstractChemicalDatabase> free = new LinkedBlockingQueue<>();

    /**
     * Needs at least one handle: with an empty array every lookup waits in take until its thread
     * is interrupted. The array is cloned, so later changes to the caller's array do not change
     * which handles close reaches.
     */
    public AbstractChemicalDatabaseSynchronousExecutor(AbstractChemicalDatabase[] databases) {
        this.databases = databases.clone();
        for (AbstractChemicalDatabase db : databases) free.add(db);
    }

    private interface Lookup<T> {
        T apply(AbstractChemicalDatabase db) throws DatabaseException;
    }

    /**
     * take blocks until a handle is free. The finally block returns the handle even when the
     * lookup throws, so a failing lookup does not shrink the pool. An interrupt while waiting sets
     * the thread's interrupt flag again and surfaces as a DatabaseException.
     */
    private <T> T withDatabase(Lookup<T> lookup) throws DatabaseException {
        final AbstractChemicalDatabase db;
        try {
            db = free.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DatabaseException(e);
        }
        try {
            return lookup.apply(db);
        } finally {
            free.add(db);
        }
    }

    @Override
    public List<FormulaCandidate> lookupMolecularFormulas(double ionMass, Deviation deviation, PrecursorIonType ionType) throws DatabaseException {
        return withDatabase(db -> db.lookupMolecularFormulas(ionMass, deviation, ionType));
    }

    /**
     * the formulas of the ion mass for each ion type, one list per ion type
     */
    public List<List<FormulaCandidate>> lookupMolecularFormulas(double ionMass, Deviation deviation, PrecursorIonType[] ionTypes) throws DatabaseException {
        // All ion types are looked up on one handle taken once, not one handle per ion type, and
        // the lists keep the order of ionTypes.
        return withDatabase(db -> {
            final List<List<FormulaCandidate>> lists = new ArrayList<>();
            for (PrecursorIonType ionType : ionTypes) lists.add(db.lookupMolecularFormulas(ionMass, deviation, ionType));
            return lists;
        });
    }

    @Override
    public <T extends Collection<FingerprintCandidate>> T lookupStructuresAndFingerprintsByFormula(MolecularFormula formula, T candidates) throws DatabaseException {
        // The caller's collection is filled through the borrowed handle and returned as the
        // result.
        return withDatabase(db -> db.lookupStructuresAndFingerprintsByFormula(formula, candidates));
    }

    @Override
    public List<FingerprintCandidate> lookupFingerprintsByInchis(Iterable<String> inchiKeys) throws DatabaseException {
        return withDatabase(db -> db.lookupFingerprintsByInchis(inchiKeys));
    }

    @Override
    public Fingerprint lookupFingerprintByInChI(InChI inchi) throws DatabaseException {
        return withDatabase(db -> db.lookupFingerprintByInChI(inchi));
    }

    @Override
    public List<InChI> findInchiByNames(List<String> names) throws DatabaseException {
        return withDatabase(db -> db.findInchiByNames(names));
    }

    /**
     * closes every handle; a handle that fails to close is skipped (its error printed)
     */
    @Override
    public void close() {
        for (AbstractChemicalDatabase db : databases) {
            try {
                db.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
