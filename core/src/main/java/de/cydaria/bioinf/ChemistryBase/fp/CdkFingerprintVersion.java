package de.cydaria.bioinf.ChemistryBase.fp;

import org.openscience.cdk.fingerprint.KlekotaRothFingerprinter;
import org.openscience.cdk.fingerprint.SubstructureFingerprinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The concatenation of fingerprint blocks computed with CDK (and OpenBabel), always in the order
 * of {@link USED_FINGERPRINTS} whatever order the constructor gets: a version is stored as its
 * bitset identifier (the set of its types), and versions built from the same types in another
 * order must read each other's fingerprints. The default layout is OPENBABEL (OpenBabel FP3), SUBSTRUCTURE (CDK
 * functional groups), MACCS, PUBCHEM and KLEKOTA_ROTH; ECFP (circular fingerprint, folded) is
 * added by {@link #withECFP()}.
 */
public class CdkFingerprintVersion extends FingerprintVersion {

    public enum USED_FINGERPRINTS {
        OPENBABEL(55), SUBSTRUCTURE(307), MACCS(166), PUBCHEM(881), KLEKOTA_ROTH(4860), ECFP(1024);

        /**
         * number of bits of this block
         */
        public final int length;

        USED_FINGERPRINTS(int length) {
            this.length = length;
        }
    }

    private static final CdkFingerprintVersion DEFAULT = new CdkFingerprintVersion(
            USED_FINGERPRINTS.OPENBABEL, USED_FINGERPRINTS.SUBSTRUCTURE, USED_FINGERPRINTS.MACCS,
            USED_FINGERPRINTS.PUBCHEM, USED_FINGERPRINTS.KLEKOTA_ROTH);

    private static final CdkFingerprintVersion WITH_ECFP = new CdkFingerprintVersion(
            USED_FINGERPRINTS.OPENBABEL, USED_FINGERPRINTS.SUBSTRUCTURE, USED_FINGERPRINTS.MACCS,
            USED_FINGERPRINTS.PUBCHEM, USED_FINGERPRINTS.KLEKOTA_ROTH, USED_FINGERPRINTS.ECFP);

    private static final CdkFingerprintVersion COMPLETE = new CdkFingerprintVersion(USED_FINGERPRINTS.values());

    private final USED_FINGERPRINTS[] usedFingerprints;
    private final int[] offsets;
    private final int size;
    private MolecularProperty[] properties;

    public CdkFingerprintVersion(USED_FINGERPRINTS... fingerprints) {
        fingerprints = fingerprints.clone();
        Arrays.sort(fingerprints);
        this.usedFingerprints = fingerprints;
        this.offsets = new int[fingerprints.length];
        int offset = 0;
        for (int k = 0; k < fingerprints.length; ++k) {
            for (int j = 0; j < k; ++j)
                if (fingerprints[j] == fingerprints[k])
                    throw new IllegalArgumentException(fingerprints[k] + " is used twice");
            offsets[k] = offset;
            offset += fingerprints[k].length;
        }
        this.size = offset;
    }

    /**
     * the layout the structure database stores
     */
    public static CdkFingerprintVersion getDefault() {
        return DEFAULT;
    }

    /**
     * all fingerprint types
     */
    public static CdkFingerprintVersion getComplete() {
        return COMPLETE;
    }

    public static CdkFingerprintVersion withECFP() {
        return WITH_ECFP;
    }

    /**
     * the version whose types are the bits set in the identifier (bit k = k-th type), in the order
     * of {@link USED_FINGERPRINTS}
     */
    public static CdkFingerprintVersion getFromBitsetIdentifier(long identifier) {
        final List<USED_FINGERPRINTS> types = new ArrayList<>();
        for (USED_FINGERPRINTS t : USED_FINGERPRINTS.values())
            if ((identifier & (1L << t.ordinal())) != 0) types.add(t);
        if (types.isEmpty() || (identifier >>> USED_FINGERPRINTS.values().length) != 0)
            throw new IllegalArgumentException("unknown fingerprint identifier " + identifier);
        final CdkFingerprintVersion v = new CdkFingerprintVersion(types.toArray(new USED_FINGERPRINTS[types.size()]));
        for (CdkFingerprintVersion known : new CdkFingerprintVersion[]{DEFAULT, WITH_ECFP, COMPLETE})
            if (known.compatible(v)) return known;
        return v;
    }

    public long getBitsetIdentifier() {
        long id = 0;
        for (USED_FINGERPRINTS t : usedFingerprints) id |= 1L << t.ordinal();
        return id;
    }

    public int numberOfFingerprintTypesInUse() {
        return usedFingerprints.length;
    }

    /**
     * the k-th block of this version
     */
    public USED_FINGERPRINTS getFingerprintTypeAt(int k) {
        return usedFingerprints[k];
    }

    /**
     * the absolute index of the first bit of the given block
     */
    public int getOffsetFor(USED_FINGERPRINTS type) {
        final int i = indexOf(type);
        if (i < 0) throw new IllegalArgumentException(type + " is not part of " + this);
        return offsets[i];
    }

    /**
     * a mask of this version that keeps only the bits of the given blocks
     */
    public MaskedFingerprintVersion getMaskFor(USED_FINGERPRINTS... types) {
        final MaskedFingerprintVersion.Builder b = MaskedFingerprintVersion.buildMaskFor(this).disableAll();
        for (USED_FINGERPRINTS t : types) {
            final int offset = getOffsetFor(t);
            b.enable(offset, offset + t.length);
        }
        return b.toMask();
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public MolecularProperty getMolecularProperty(int index) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException("index " + index + " of " + size);
        return getProperties()[index];
    }

    @Override
    public boolean compatible(FingerprintVersion fv) {
        if (fv == this) return true;
        if (!(fv instanceof CdkFingerprintVersion)) return false;
        return Arrays.equals(usedFingerprints, ((CdkFingerprintVersion) fv).usedFingerprints);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CdkFingerprintVersion && compatible((CdkFingerprintVersion) o);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(usedFingerprints);
    }

    @Override
    public String toString() {
        return "CdkFingerprintVersion" + Arrays.toString(usedFingerprints);
    }

    private int indexOf(USED_FINGERPRINTS type) {
        for (int k = 0; k < usedFingerprints.length; ++k)
            if (usedFingerprints[k] == type) return k;
        return -1;
    }

    private synchronized MolecularProperty[] getProperties() {
        if (properties == null) {
            final MolecularProperty[] props = new MolecularProperty[size];
            for (int k = 0; k < usedFingerprints.length; ++k) {
                final USED_FINGERPRINTS t = usedFingerprints[k];
                final SubstructureFingerprinter patterns = t == USED_FINGERPRINTS.SUBSTRUCTURE ? new SubstructureFingerprinter()
                        : (t == USED_FINGERPRINTS.KLEKOTA_ROTH ? new KlekotaRothFingerprinter() : null);
                for (int i = 0; i < t.length; ++i) {
                    final MolecularProperty p;
                    if (patterns != null) p = new SubstructureProperty(patterns.getSubstructure(i), t.name() + " " + patterns.getSubstructure(i));
                    else if (t == USED_FINGERPRINTS.ECFP) p = new ExtendedConnectivityProperty(i);
                    else p = new SpecialMolecularProperty(t.name() + " bit " + i);
                    props[offsets[k] + i] = p;
                }
            }
            properties = props;
        }
        return properties;
    }
}
