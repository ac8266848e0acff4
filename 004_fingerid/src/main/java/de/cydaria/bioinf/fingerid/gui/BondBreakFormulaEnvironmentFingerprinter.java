/*
 * Decides whether cutting a single bond splits a structure into two parts whose formulas are the
 * two given ones. matches first compares the whole structure's formula with their sum. It then
 * marks ring membership on the molecule itself and tries each bond not flagged as in a ring. For
 * each such bond, component collects the atoms still reachable from one end once that bond is left
 * out, and formulaOf sums their elements and implicit hydrogens.
 */
package de.cydaria.bioinf.fingerid.gui;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * The feature "breaking one bond splits the structure into two parts with the molecular formulas
 * A and B" (in either order). Part formulas count the atoms of the part and their implicit
 * hydrogens; no hydrogen moves across the broken bond. Only bonds outside rings split a structure.
 */
public class BondBreakFormulaEnvironmentFingerprinter extends Fingerprinter {

    private final MolecularFormula left, right;

    /**
     * @throws IllegalArgumentException if a formula cannot be parsed
     */
    public BondBreakFormulaEnvironmentFingerprinter(String formulaA, String formulaB) {
        this.left = MolecularFormula.parse(formulaA.trim());
        this.right = MolecularFormula.parse(formulaB.trim());
    }

    @Override
    public boolean matches(IAtomContainer molecule) throws CDKException {
        final Set<IAtom> all = new HashSet<>();
        for (IAtom a : molecule.atoms()) all.add(a);
        final MolecularFormula total = formulaOf(molecule, all);
        // Cheap early exit: with A = C2H5O and B = CH3, only structures of total formula C3H8O can
        // match, so no bond needs to be tried otherwise.
        if (!total.equals(left.add(right))) return false;
        // Sets the ring flags on the caller's molecule; isInRing below depends on this call coming
        // first.
        Cycles.markRingAtomsAndBonds(molecule);
        for (IBond bond : molecule.bonds()) {
            if (bond.isInRing()) continue;
            final Set<IAtom> part = component(molecule, bond.getBegin(), bond);
            // If the other end is still reachable without the bond, cutting it leaves one piece,
            // so it cannot split anything.
            if (part.contains(bond.getEnd())) continue;
            final MolecularFormula f = formulaOf(molecule, part);
            // The total equals A + B, so if one part is A the rest is B, and the other way round;
            // checking one side is enough.
            if (f.equals(left) || f.equals(right)) return true;
        }
        return false;
    }

    /**
     * Breadth-first search from start that never crosses the excluded bond; the result always
     * contains start, and it also contains the other end of that bond only when a second path
     * leads there.
     */
    private static Set<IAtom> component(IAtomContainer mol, IAtom start, IBond without) {
        final Set<IAtom> seen = new HashSet<>();
        final ArrayDeque<IAtom> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            final IAtom a = queue.poll();
            for (IBond b : mol.getConnectedBondsList(a)) {
                if (b == without) continue;
                final IAtom o = b.getOther(a);
                if (seen.add(o)) queue.add(o);
            }
        }
        return seen;
    }

    /**
     * Builds formula text as the symbols of the atoms followed by the total implicit hydrogen
     * count; explicit hydrogen atoms contribute their own "H" symbols.
     */
    private static MolecularFormula formulaOf(IAtomContainer mol, Set<IAtom> atoms) throws CDKException {
        final StringBuilder b = new StringBuilder();
        int hydrogens = 0;
        for (IAtom a : atoms) {
            // Atoms with no element, such as those with atomic number 0, cannot be put into a
            // formula, so the match fails with an exception.
            if (a.getSymbol() == null || a.getSymbol().isEmpty() || a.getAtomicNumber() == null || a.getAtomicNumber() == 0)
                throw new CDKException("atom without element in structure");
            b.append(a.getSymbol());
            // A missing implicit hydrogen count counts as zero.
            if (a.getImplicitHydrogenCount() != null) hydrogens += a.getImplicitHydrogenCount();
        }
        if (hydrogens > 0) b.append('H').append(hydrogens);
        return MolecularFormula.parse(b.toString());
    }
}
