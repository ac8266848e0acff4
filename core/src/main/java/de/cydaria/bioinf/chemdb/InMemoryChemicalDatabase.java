/*
 * Answers every structure-database lookup by scanning a list of fingerprint candidates held by
 * reference, which setCandidates can swap at any time. Formula lookups turn the ion mass into a
 * neutral mass and keep each distinct formula extracted from a candidate's InChI within the
 * tolerance. Structure lookups match either those formulas or the 14-character first block of
 * InChI keys. Each lookup walks the whole list, so its cost grows with the list length. Nothing is
 * opened, so close has no work.
 */
package de.cydaria.bioinf.chemdb;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A structure database held in memory: the lookups search a list of candidates (formulas from
 * their InChIs, structures by the first block of their InChI keys).
 */
public class InMemoryChemicalDatabase extends AbstractChemicalDatabase {
    private List<FingerprintCandidate> candidates;

    public InMemoryChemicalDatabase(List<FingerprintCandidate> candidates) {
        this.candidates = candidates;
    }

    public void setCandidates(List<FingerprintCandidate> candidates) {
        this.candidates = candidates;
    }

    @Override
    public List<FormulaCandidate> lookupMolecularFormulas(double ionMass, Deviation deviation, PrecursorIonType ionType) {
        // The comparison uses the neutral mass, but the tolerance is taken from the measured ion
        // mass.
        final double mass = ionType.precursorMassToNeutralMass(ionMass), window = deviation.absoluteFor(ionMass);
        final Set<MolecularFormula> formulas = new HashSet<>();
        final List<FormulaCandidate> result = new ArrayList<>();
        for (FingerprintCandidate c : candidates) {
            final MolecularFormula f = c.getInchi().extractFormula();
            // The set's add is true only for a formula's first occurrence, so each formula is
            // listed once, in order of the first matching candidate. Because of &&, formulas
            // outside the window never enter the set.
            if (Math.abs(f.getMass() - mass) <= window && formulas.add(f)) result.add(new FormulaCandidate(f));
        }
        return result;
    }

    @Override
    public <T extends Collection<FingerprintCandidate>> T lookupStructuresAndFingerprintsByFormula(MolecularFormula formula, T result) {
        // Every candidate with an equal formula is appended to the caller's collection, so how
        // duplicates are kept depends on the collection type the caller passes.
        for (FingerprintCandidate c : candidates) if (formula.equals(c.getInchi().extractFormula())) result.add(c);
        return result;
    }

    @Override
    public List<FingerprintCandidate> lookupFingerprintsByInchis(Iterable<String> inchiKeys) {
        final Set<String> keys = new HashSet<>();
        // Full keys are cut to their first 14 characters, so a 27-character key matches any
        // candidate whose 2D key equals that prefix; shorter keys are kept whole.
        for (String k : inchiKeys) keys.add(k.length() > 14 ? k.substring(0, 14) : k);
        final List<FingerprintCandidate> result = new ArrayList<>();
        // The result follows candidate order, and a candidate appears once even if several keys
        // match it.
        for (FingerprintCandidate c : candidates) if (keys.contains(c.getInchiKey2D())) result.add(c);
        return result;
    }

    @Override
    public Fingerprint lookupFingerprintByInChI(InChI inchi) {
        // The first candidate with a matching 2D key wins, and null means no candidate matched.
        for (FingerprintCandidate c : candidates) if (c.getInchiKey2D().equals(inchi.key2D())) return c.getFingerprint();
        return null;
    }

    @Override
    public List<InChI> findInchiByNames(List<String> names) {
        final List<InChI> result = new ArrayList<>();
        // Matching ignores case and skips unnamed candidates; a candidate is added once per
        // matching name, so repeated names give repeated InChIs.
        for (FingerprintCandidate c : candidates)
            for (String name : names) if (c.getName() != null && c.getName().equalsIgnoreCase(name)) result.add(c.getInchi());
        return result;
    }

    @Override
    public void close() {
    }
}
