package de.cydaria.bioinf.fingerid.fingerprints;

import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.BitSetFingerprint;
import org.openscience.cdk.fingerprint.CircularFingerprinter;
import org.openscience.cdk.fingerprint.IBitFingerprint;
import org.openscience.cdk.interfaces.IAtomContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * ECFP6 circular fingerprint folded to {@code USED_FINGERPRINTS.ECFP.length} bits: the
 * environment with hash h sets bit floorMod(h, length). The details of the last computed structure
 * give, per environment, the bit it set (as {@code hashCode}, which is the hash an
 * {@link de.cydaria.bioinf.ChemistryBase.fp.ExtendedConnectivityProperty} of the bit carries) and
 * its atoms.
 */
public class ECFPFingerprinter extends CircularFingerprinter {

    private static final int SIZE = CdkFingerprintVersion.USED_FINGERPRINTS.ECFP.length;

    private FP[] details = new FP[0];

    public ECFPFingerprinter() {
        super(CLASS_ECFP6, SIZE);
    }

    @Override
    public IBitFingerprint getBitFingerprint(IAtomContainer mol) throws CDKException {
        calculate(mol);
        final FP[] fps = new FP[getFPCount()];
        final BitSetFingerprint bits = new BitSetFingerprint(SIZE);
        for (int k = 0; k < fps.length; ++k) {
            final FP fp = getFP(k);
            final int bit = Math.floorMod(fp.hashCode, SIZE);
            bits.set(bit);
            fps[k] = new FP(bit, fp.iteration, fp.atoms);
        }
        details = fps;
        return bits;
    }

    /**
     * all environments of the last structure, with their bit as hash
     */
    public FP[] getFingerprintDetails() {
        return details.clone();
    }

    /**
     * one environment per set bit of the last structure: the first found (smallest radius)
     */
    public FP[] getRelevantFingerprintDetails() {
        final boolean[] seen = new boolean[SIZE];
        final List<FP> relevant = new ArrayList<>();
        for (FP fp : details) {
            if (!seen[fp.hashCode]) {
                seen[fp.hashCode] = true;
                relevant.add(fp);
            }
        }
        return relevant.toArray(new FP[relevant.size()]);
    }

    @Override
    public int getSize() {
        return SIZE;
    }
}
