/*
 * Makes a chemical database return fingerprint candidates whose fingerprints match a requested CDK
 * fingerprint version. Every lookup goes to the superclass first, and each candidate then passes
 * through wrap. When the version is the default or compatible with it, wrap hands the candidate
 * back unchanged. Otherwise it builds a new bit array: blocks from fingerprinters in the default
 * list are copied out of the stored fingerprint, and the other blocks are computed from the
 * candidate's 2D InChI turned into a structure. The Fingerprinter for the version is created on
 * first need and then reused.
 */
package de.cydaria.bioinf.fingerworker;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.CompoundCandidate;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.fingerprints.FixedMACCSFingerprinter;
import de.cydaria.bioinf.fingerid.fingerprints.OpenBabelFingerprinter;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.sf.jniinchi.INCHI_RET;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.IFingerprinter;
import org.openscience.cdk.fingerprint.KlekotaRothFingerprinter;
import org.openscience.cdk.fingerprint.PubchemFingerprinter;
import org.openscience.cdk.fingerprint.SubstructureFingerprinter;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomFingerprintDatabaseWrapper extends ChemicalDatabase {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomFingerprintDatabaseWrapper.class);

    /**
     * Target fingerprint version; wrap compares it with the default to decide whether any bits
     * must be rebuilt.
     */
    private final CdkFingerprintVersion version;
    /**
     * Stays null until getFingerprinter first runs, which only happens for a version that is not
     * compatible with the default.
     */
    private Fingerprinter fingerprinter;

    public CustomFingerprintDatabaseWrapper(CdkFingerprintVersion version) throws DatabaseException {
        this.version = version;
    }

    public CustomFingerprintDatabaseWrapper(CdkFingerprintVersion version, String host, String username, String password) throws DatabaseException {
        super(host, username, password);
        this.version = version;
    }

    public CustomFingerprintDatabaseWrapper(CdkFingerprintVersion version, ChemicalDatabase db) throws DatabaseException {
        super(db);
        this.version = version;
    }

    /**
     * Synchronized so that concurrent wraps create a single Fingerprinter. If creation fails, the
     * CDKException is rethrown unchecked and the field stays null, so the next call tries again.
     */
    private synchronized Fingerprinter getFingerprinter() {
        if (fingerprinter==null) {
            try {
                fingerprinter = Fingerprinter.getFor(version);
            } catch (CDKException e) {
                throw new RuntimeException(e);
            }
        }
        return fingerprinter;
    }

    @Override
    public <T extends Collection<FingerprintCandidate>> T lookupStructuresAndFingerprintsByFormula(MolecularFormula formula, T fingerprintCandidates) throws DatabaseException {
        // Hands the superclass a view whose add wraps each candidate before storing it in the
        // caller's collection. iterator and size read that same collection, so any entries it
        // already held are visible to the superclass too.
        super.lookupStructuresAndFingerprintsByFormula(formula, new AbstractCollection<FingerprintCandidate>() {
            @Override
            public Iterator<FingerprintCandidate> iterator() {
                return fingerprintCandidates.iterator();
            }

            @Override
            public int size() {
                return fingerprintCandidates.size();
            }

            @Override
            public boolean add(FingerprintCandidate fingerprintCandidate) {
                final FingerprintCandidate wrapped = wrap(fingerprintCandidate);
                return fingerprintCandidates.add(wrapped);
            }
        });
        return fingerprintCandidates;
    }

    public List<FingerprintCandidate> lookupFingerprintsByInchis(Iterable<String> inchi_keys) throws DatabaseException {
        // Resolves keys to InChIs and turns each into a bare CompoundCandidate, because the
        // fingerprint lookup below works on compounds.
        List<InChI> inchis = super.lookupManyInchisByInchiKeys(inchi_keys);
        final List<CompoundCandidate> cs = new ArrayList<>(inchis.size());
        for (InChI i : inchis) {
            cs.add(new CompoundCandidate(i));
        }
        // Calls the superclass method rather than this class's override, so each candidate is
        // wrapped once, on the return below.
        List<FingerprintCandidate> fcs = super.lookupFingerprintsByInchi(cs);
        return wrap(fcs);
    }

    public List<FingerprintCandidate> lookupManyFingerprintsByInchis(Iterable<String> inchi_keys) throws DatabaseException {
        return lookupFingerprintsByInchis(inchi_keys);
    }

    @Override
    public List<FingerprintCandidate> lookupFingerprintsByInchi(Iterable<CompoundCandidate> compounds) throws DatabaseException {
        return wrap(super.lookupFingerprintsByInchi(compounds));
    }

    /**
     * Returns a new list of the same length and order; the input list is left as it was.
     */
    protected List<FingerprintCandidate> wrap(List<FingerprintCandidate> fpc) {
        ArrayList<FingerprintCandidate> xs = new ArrayList<>(fpc.size());
        for (FingerprintCandidate fc : fpc) xs.add(wrap(fc));
        return xs;
    }

    protected FingerprintCandidate wrap(FingerprintCandidate fpc)  {
        // Shortcut: a compatible version can use the stored fingerprint as is, with no structure
        // parsing.
        if (version == CdkFingerprintVersion.getDefault() || version.compatible(CdkFingerprintVersion.getDefault())) {
            return fpc;
        } else {
            final boolean[] fps = mergeDatabaseAndCDKFingerprints(getFingerprinter(), fpc.getInchi(), fpc.getFingerprint().toBooleanArray());
            return new FingerprintCandidate(fpc, new BooleanFingerprint(version,fps));
        }
    }

    /**
     * True only for exactly five fingerprinters in this order. SubstructureFingerprinter must
     * match the exact class, while the other positions also accept subclasses through instanceof.
     */
    private static boolean isDefaultSetOfFingerprints(Fingerprinter fp) {
        final List<IFingerprinter> fps = fp.getFingerprinters();
        return (fps.size()==5 && (fps.get(0) instanceof OpenBabelFingerprinter) && (fps.get(1).getClass().equals(SubstructureFingerprinter.class)) && (fps.get(2) instanceof FixedMACCSFingerprinter ) && (fps.get(3) instanceof PubchemFingerprinter) && (fps.get(4) instanceof KlekotaRothFingerprinter));

    }

    public static boolean[] mergeDatabaseAndCDKFingerprints(Fingerprinter fp, InChI inchi, boolean[] database) {
        // if we have the default set of fingerprinters, don't do anything
        if (isDefaultSetOfFingerprints(fp)) return database;
        IAtomContainer atomContainer = null;
        final List<IFingerprinter> defaultFingerprinters = Fingerprinter.createListOfFingerprints();
        // offsets[k] is where the k-th default fingerprinter's block starts in the database array,
        // the sum of the sizes before it; with sizes 10, 20 and 5 the offsets are 0, 10 and 30.
        int[] offsets = new int[defaultFingerprinters.size()];
        for (int k=1; k < offsets.length; ++k) {
            offsets[k] = offsets[k-1] + defaultFingerprinters.get(k-1).getSize();
        }
        // The result is sized for the requested fingerprinters, not for the database array.
        final boolean[] bits = new boolean[fp.numberOfFingerprints()];
        int offset = 0;
        // Each requested fingerprinter fills the next block in order. It is matched by exact class
        // against the default list, and the first match is the one used.
        for (IFingerprinter f : fp.getFingerprinters()) {
            boolean found = false;
            for (int j=0; j < defaultFingerprinters.size(); ++j) {
                if (defaultFingerprinters.get(j).getClass().equals(f.getClass())) {
                    found = true;
                    System.arraycopy(database, offsets[j], bits, offset, f.getSize());
                    offset += f.getSize();
                    break;
                }
            }
            if (!found) {
                // The structure is parsed from the 2D InChI at most once, and only when some block
                // cannot be copied.
                if (atomContainer==null) atomContainer = inchi2mol(inchi.in2D);
                try {
                    // Wraps the single fingerprinter so that only its own block is computed for
                    // the structure.
                    final Fingerprinter ifp = new Fingerprinter(Arrays.asList(f));
                    final boolean[] bits2 = ifp.fingerprintsToBooleans(ifp.computeFingerprints(atomContainer));
                    System.arraycopy(bits2, 0, bits, offset,  ifp.numberOfFingerprints());
                    offset += ifp.numberOfFingerprints();
                } catch (CDKException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return bits;
    }

    /**
     * Converts an InChI string to a CDK structure. Null and empty input fail at once. A WARNING
     * status is logged and the structure is still returned; any other status that is not OKAY
     * becomes a CDKException, rethrown unchecked.
     */
    public static IAtomContainer inchi2mol(String inchi) {
        try {
            if (inchi == null) throw new NullPointerException("Given InChI is null");
            if (inchi.isEmpty()) throw new IllegalArgumentException("Empty string given as InChI");

            InChIToStructure s = InChIGeneratorFactory.getInstance().getInChIToStructure(inchi, DefaultChemObjectBuilder.getInstance());
            if (s.getReturnStatus() != INCHI_RET.OKAY) {
                if (s.getReturnStatus() == INCHI_RET.WARNING) {
                    LOGGER.warn(s.getMessage());
                } else throw new CDKException(s.getMessage());
            }
            return s.getAtomContainer();
        } catch (CDKException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public CustomFingerprintDatabaseWrapper clone() {
        try {
            // The copy goes through the ChemicalDatabase copy constructor with the same version
            // and bio filter. The fingerprinter is not copied; the copy builds its own when first
            // needed.
            final CustomFingerprintDatabaseWrapper db = new CustomFingerprintDatabaseWrapper(version, this);
            db.setBioFilter(this.getBioFilter());
            return db;
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }
}
