package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.chem.Element;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.IFingerprinter;
import org.openscience.cdk.fingerprint.PubchemFingerprinter;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import java.util.BitSet;

/**
 * Fingerprint bits that follow from the molecular formula alone: the element counts of the
 * PubChem fingerprint (its section 1, bits 0 to 114). They need no prediction; a candidate's
 * formula gives them.
 */
public class FormulaBits {

    /**
     * the element-count bits of a PubChem block
     */
    public static final int PUBCHEM_FORMULA_BITS = 115;

    /**
     * disables the formula bits of every PubChem block of the fingerprinter in the mask
     */
    public void removeFingerprintBitsFrom(Fingerprinter fingerprinter, Mask mask) {
        int offset = 0;
        for (IFingerprinter f : fingerprinter.getFingerprinters()) {
            if (f instanceof PubchemFingerprinter)
                for (int i = 0; i < PUBCHEM_FORMULA_BITS; ++i) mask.disableFingerprint(offset + i);
            offset += f.getSize();
        }
    }

    /**
     * sets the formula bits of every PubChem block of the fingerprinter in a full fingerprint
     * (one value per bit of the fingerprinter) to 1 or 0 as the formula demands
     */
    public void restoreFingerprints(Fingerprinter fingerprinter, double[] fingerprint, MolecularFormula formula) throws CDKException {
        if (fingerprint.length != fingerprinter.numberOfFingerprints())
            throw new IllegalArgumentException("expected " + fingerprinter.numberOfFingerprints() + " values but got " + fingerprint.length);
        int offset = 0;
        BitSet bits = null;
        for (IFingerprinter f : fingerprinter.getFingerprinters()) {
            if (f instanceof PubchemFingerprinter) {
                if (bits == null) bits = f.getBitFingerprint(atomsOf(formula)).asBitSet();
                for (int i = 0; i < PUBCHEM_FORMULA_BITS; ++i) fingerprint[offset + i] = bits.get(i) ? 1d : 0d;
            }
            offset += f.getSize();
        }
    }

    /**
     * the formula as unconnected atoms (hydrogens as atoms of their own): enough for element
     * counts
     */
    private static IAtomContainer atomsOf(MolecularFormula formula) {
        final IAtomContainer mol = SilentChemObjectBuilder.getInstance().newAtomContainer();
        for (Element e : formula.elementArray()) {
            for (int k = 0, n = formula.numberOf(e); k < n; ++k) {
                final IAtom a = SilentChemObjectBuilder.getInstance().newAtom();
                a.setSymbol(e.getSymbol());
                a.setAtomicNumber(e.getAtomicNumber());
                a.setImplicitHydrogenCount(0);
                mol.addAtom(a);
            }
        }
        return mol;
    }
}
