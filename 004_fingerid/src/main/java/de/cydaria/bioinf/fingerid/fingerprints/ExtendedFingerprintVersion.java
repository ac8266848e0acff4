/*
 * Builds the layout once in the constructor. Offsets are running sums of the block sizes, and
 * every absolute bit first gets a placeholder property made from its fingerprinter's simple class
 * name and position. Subclasses replace placeholders through setProperty, which goes through
 * absoluteIndex for the bounds check. Lookups read the properties array directly, and
 * compatibility compares block classes and sizes before it compares the properties.
 */
package de.cydaria.bioinf.fingerid.fingerprints;

import de.cydaria.bioinf.ChemistryBase.fp.FingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MolecularProperty;
import de.cydaria.bioinf.ChemistryBase.fp.SpecialMolecularProperty;
import org.openscience.cdk.fingerprint.IFingerprinter;

import java.util.Arrays;

/**
 * The layout of the concatenated blocks of any CDK fingerprinters (block k starts after the bits
 * of the blocks before it). Subclasses name the bits with {@link #setProperty}; unnamed bits are
 * described by fingerprinter class and position.
 */
public class ExtendedFingerprintVersion extends FingerprintVersion {

    protected final IFingerprinter[] fingerprinters;
    protected final int[] offsets;
    protected final MolecularProperty[] properties;

    public ExtendedFingerprintVersion(IFingerprinter[] fingerprinters) {
        this.fingerprinters = fingerprinters.clone();
        // Example: blocks of 166 and 55 bits give offsets 0 and 166 and a total size of 221.
        this.offsets = new int[fingerprinters.length];
        int size = 0;
        for (int k = 0; k < fingerprinters.length; ++k) {
            offsets[k] = size;
            size += fingerprinters[k].getSize();
        }
        this.properties = new MolecularProperty[size];
        for (int k = 0; k < fingerprinters.length; ++k)
            for (int i = 0; i < fingerprinters[k].getSize(); ++i)
                properties[offsets[k] + i] = new SpecialMolecularProperty(fingerprinters[k].getClass().getSimpleName() + " bit " + i);
    }

    /**
     * the absolute index of bit i of the given fingerprinter
     */
    public int absoluteIndex(int fingerprinter, int i) {
        // Only the bit index is checked against its block; an unknown fingerprinter index fails on
        // the array access instead.
        if (i < 0 || i >= fingerprinters[fingerprinter].getSize())
            throw new IndexOutOfBoundsException("bit " + i + " of a " + fingerprinters[fingerprinter].getSize() + " bit fingerprinter");
        return offsets[fingerprinter] + i;
    }

    protected void setProperty(int fingerprinter, int i, MolecularProperty property) {
        properties[absoluteIndex(fingerprinter, i)] = property;
    }

    @Override
    public int size() {
        return properties.length;
    }

    @Override
    public MolecularProperty getMolecularProperty(int index) {
        return properties[index];
    }

    @Override
    public boolean compatible(FingerprintVersion fv) {
        if (fv == this) return true;
        if (!(fv instanceof ExtendedFingerprintVersion)) return false;
        final ExtendedFingerprintVersion e = (ExtendedFingerprintVersion) fv;
        // The number of blocks must match, and then each block's fingerprinter class and size must
        // match in order.
        if (e.fingerprinters.length != fingerprinters.length) return false;
        for (int k = 0; k < fingerprinters.length; ++k)
            if (e.fingerprinters[k].getClass() != fingerprinters[k].getClass() || e.fingerprinters[k].getSize() != fingerprinters[k].getSize())
                return false;
        // Property arrays that are equal element by element are enough; otherwise two versions
        // built separately still match when every bit has the same description.
        return Arrays.equals(e.properties, properties) || Arrays.deepEquals(descriptions(e), descriptions(this));
    }

    /**
     * Collects each bit's description in index order so two versions can be compared by name.
     */
    private static String[] descriptions(ExtendedFingerprintVersion v) {
        final String[] d = new String[v.properties.length];
        for (int k = 0; k < d.length; ++k) d[k] = v.properties[k].getDescription();
        return d;
    }
}
