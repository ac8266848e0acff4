package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.FingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.fingerid.fingerprints.ECFPFingerprinter;
import de.cydaria.bioinf.fingerid.fingerprints.FixedMACCSFingerprinter;
import de.cydaria.bioinf.fingerid.fingerprints.OpenBabelFingerprinter;
import de.cydaria.bioinf.fingerid.fingerprints.Structures;
import io.github.dan2097.jnainchi.InchiStatus;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.IFingerprinter;
import org.openscience.cdk.fingerprint.KlekotaRothFingerprinter;
import org.openscience.cdk.fingerprint.PubchemFingerprinter;
import org.openscience.cdk.fingerprint.SubstructureFingerprinter;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Computes the concatenated fingerprint blocks of a structure with a list of CDK fingerprinters
 * (block k starts after the bits of the blocks before it). Instances made by {@link #getFor} know
 * their fingerprint version and give {@link Fingerprint}s of it.
 */
public class Fingerprinter {

    private final List<IFingerprinter> fingerprinters;
    private final FingerprintVersion version;

    /**
     * the default fingerprinters ({@link CdkFingerprintVersion#getDefault()})
     */
    public Fingerprinter() {
        this(createListOfFingerprints(), CdkFingerprintVersion.getDefault());
    }

    public Fingerprinter(List<IFingerprinter> fingerprinters) {
        this(fingerprinters, null);
    }

    private Fingerprinter(List<IFingerprinter> fingerprinters, FingerprintVersion version) {
        this.fingerprinters = new ArrayList<>(fingerprinters);
        this.version = version;
    }

    /**
     * the fingerprinters of the default layout, in its order
     */
    public static List<IFingerprinter> createListOfFingerprints() {
        final List<IFingerprinter> list = new ArrayList<>();
        for (int k = 0; k < CdkFingerprintVersion.getDefault().numberOfFingerprintTypesInUse(); ++k)
            list.add(getFingerprinter(CdkFingerprintVersion.getDefault().getFingerprintTypeAt(k)));
        return list;
    }

    /**
     * the fingerprinter for a version: a {@link CdkFingerprintVersion} or a mask of one (the
     * fingerprinter then computes all bits of the underlying version and masks them)
     */
    public static Fingerprinter getFor(FingerprintVersion version) throws CDKException {
        final FingerprintVersion inner = version instanceof MaskedFingerprintVersion ? ((MaskedFingerprintVersion) version).getMaskedFingerprintVersion() : version;
        if (!(inner instanceof CdkFingerprintVersion))
            throw new CDKException("no fingerprinter known for " + version);
        final CdkFingerprintVersion cdk = (CdkFingerprintVersion) inner;
        final List<IFingerprinter> list = new ArrayList<>();
        for (int k = 0; k < cdk.numberOfFingerprintTypesInUse(); ++k)
            list.add(getFingerprinter(cdk.getFingerprintTypeAt(k)));
        return new Fingerprinter(list, version);
    }

    private static IFingerprinter getFingerprinter(CdkFingerprintVersion.USED_FINGERPRINTS type) {
        switch (type) {
            case OPENBABEL:
                return new OpenBabelFingerprinter();
            case SUBSTRUCTURE:
                return new SubstructureFingerprinter();
            case MACCS:
                return new FixedMACCSFingerprinter();
            case PUBCHEM:
                return new PubchemFingerprinter(SilentChemObjectBuilder.getInstance());
            case KLEKOTA_ROTH:
                return new KlekotaRothFingerprinter();
            case ECFP:
                return new ECFPFingerprinter();
            default:
                throw new IllegalArgumentException("unknown fingerprint type " + type);
        }
    }

    /**
     * @param name the name of a {@link CdkFingerprintVersion.USED_FINGERPRINTS} type in any case,
     *             e.g. "pubchem" or "klekota_roth"
     */
    public static IFingerprinter getFingerprinterByName(String name) throws CDKException {
        try {
            return getFingerprinter(CdkFingerprintVersion.USED_FINGERPRINTS.valueOf(name.trim().toUpperCase()));
        } catch (IllegalArgumentException e) {
            throw new CDKException("unknown fingerprint '" + name + "'", e);
        }
    }

    /**
     * a row of '1' and '0' characters as booleans (other characters are not allowed)
     */
    public static boolean[] stringToBoolean(String s) {
        final boolean[] bits = new boolean[s.length()];
        for (int k = 0; k < bits.length; ++k) {
            final char c = s.charAt(k);
            if (c != '0' && c != '1') throw new IllegalArgumentException("not a fingerprint: '" + c + "' at " + k);
            bits[k] = c == '1';
        }
        return bits;
    }

    public List<IFingerprinter> getFingerprinters() {
        return fingerprinters;
    }

    /**
     * the version of the fingerprints this fingerprinter computes, or null if it was built from a
     * list of fingerprinters
     */
    public FingerprintVersion getFingerprintVersion() {
        return version;
    }

    /**
     * total number of bits of all blocks
     */
    public int numberOfFingerprints() {
        int n = 0;
        for (IFingerprinter f : fingerprinters) n += f.getSize();
        return n;
    }

    public IAtomContainer convertInchi2Mol(String inchi) throws CDKException {
        return convertInchi2Mol(inchi, true);
    }

    /**
     * @param strict if true, an InChI that converts only with a warning is rejected
     */
    public IAtomContainer convertInchi2Mol(String inchi, boolean strict) throws CDKException {
        if (inchi == null || inchi.isEmpty()) throw new CDKException("no InChI given");
        final InChIToStructure s = InChIGeneratorFactory.getInstance().getInChIToStructure(inchi, SilentChemObjectBuilder.getInstance());
        final InchiStatus status = s.getStatus();
        if (status == InchiStatus.SUCCESS || (status == InchiStatus.WARNING && !strict))
            return s.getAtomContainer();
        throw new CDKException("cannot convert InChI '" + inchi + "': " + status + " " + s.getMessage());
    }

    public IAtomContainer convertSmiles2Mol(String smiles) throws CDKException {
        return new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
    }

    /**
     * one bit set per fingerprinter, computed on a copy of the structure with perceived atom types
     * and (Daylight) aromaticity
     */
    public BitSet[] computeFingerprints(IAtomContainer molecule) throws CDKException {
        final IAtomContainer mol = Structures.prepare(molecule);
        final BitSet[] bitsets = new BitSet[fingerprinters.size()];
        for (int k = 0; k < bitsets.length; ++k)
            bitsets[k] = fingerprinters.get(k).getBitFingerprint(mol).asBitSet();
        return bitsets;
    }

    public boolean[] fingerprintsToBooleans(BitSet[] fingerprints) {
        final boolean[] bits = new boolean[numberOfFingerprints()];
        int offset = 0;
        for (int k = 0; k < fingerprints.length; ++k) {
            final int size = fingerprinters.get(k).getSize();
            for (int i = fingerprints[k].nextSetBit(0); i >= 0 && i < size; i = fingerprints[k].nextSetBit(i + 1))
                bits[offset + i] = true;
            offset += size;
        }
        return bits;
    }

    public String fingerprintsToString(BitSet[] fingerprints) {
        final StringBuilder b = new StringBuilder();
        for (boolean x : fingerprintsToBooleans(fingerprints)) b.append(x ? '1' : '0');
        return b.toString();
    }

    public Fingerprint computeFingerprint(IAtomContainer molecule) throws CDKException {
        if (version == null) throw new IllegalStateException("fingerprinter without version: use Fingerprinter.getFor");
        final boolean[] bits = fingerprintsToBooleans(computeFingerprints(molecule));
        if (version instanceof MaskedFingerprintVersion) return ((MaskedFingerprintVersion) version).mask(bits);
        return new BooleanFingerprint(version, bits);
    }

    /**
     * the fingerprint of a structure given as SMILES; an invalid SMILES throws
     * {@link org.openscience.cdk.exception.InvalidSmilesException}
     */
    public Fingerprint computeFingerprintFromSMILES(String smiles) throws CDKException {
        return computeFingerprint(convertSmiles2Mol(smiles));
    }

    public Fingerprint computeFingerprintFromInChI(String inchi) throws CDKException {
        return computeFingerprint(convertInchi2Mol(inchi));
    }
}
