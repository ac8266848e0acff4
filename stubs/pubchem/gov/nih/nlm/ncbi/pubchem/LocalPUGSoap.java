/*
 * Stand-in for the port of PubChem's PUG SOAP service (generated client: PUGSoapStub), which no
 * registry serves and which can't be reached from here. It answers the operations the repository
 * calls (inputStructureBase64, standardize, getOperationStatus, getStandardizedStructure,
 * getStatusMessage) in this process, standardizing with CDK; the other operations of PUGSoap are
 * not offered.
 */
package gov.nih.nlm.ncbi.pubchem;

import gov.nih.nlm.ncbi.pubchem.holders.AssayDescriptionTypeHolder;
import gov.nih.nlm.ncbi.pubchem.holders.DataBlobTypeHolder;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.rpc.holders.StringHolder;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

import io.github.dan2097.jnainchi.InchiStatus;

/**
 * The standardization operations of PUG, answered locally. An input structure (SMILES or InChI)
 * gets a key; standardizing it gets an operation key whose status tells success or the failure
 * (eStatus_InputError for input that can't be read, eStatus_DataError for a structure that can't
 * be standardized, eStatus_Unknown for unknown keys) and whose result is the standardized
 * structure as SMILES or InChI.
 * <p>
 * Standardization follows the rules PubChem documents for its parent compounds: the largest
 * component (by heavy atoms) of a mixture or salt; nitro groups and N-oxides in their
 * charge-separated form; other charges neutralized by adding or removing hydrogens where this
 * gives a valid structure (a negative charge stays only to balance a positive charge that can't
 * be neutralized, as in zwitterions of quaternary nitrogen); aromaticity perceived and written in
 * Kekulé form. Output: canonical SMILES (without stereo) or the standard InChI.
 */
public class LocalPUGSoap implements PUGSoap {

    /**
     * the address the port answers at: this process
     */
    public static final String ADDRESS = "local:pubchem-standardization";

    /**
     * Keys and their entries are held in this process's memory, shared by every instance;
     * PubChem's service keeps them on its servers.
     */
    private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();
    private static final AtomicLong KEYS = new AtomicLong();

    private static final class Input {
        final String structure;
        final FormatType format;

        Input(String structure, FormatType format) {
            this.structure = structure;
            this.format = format;
        }
    }

    private static final class Operation {
        final StatusType status;
        final String message, smiles, inchi;

        Operation(StatusType status, String message, String smiles, String inchi) {
            this.status = status;
            this.message = message;
            this.smiles = smiles;
            this.inchi = inchi;
        }
    }

    @Override
    public String inputStructureBase64(byte[] structureLine, FormatType inputFormat) throws RemoteException {
        final String key = "structure-" + KEYS.incrementAndGet();
        ENTRIES.put(key, new Input(new String(structureLine).trim(), inputFormat));
        return key;
    }

    @Override
    public String standardize(String structure) throws RemoteException {
        final Object input = ENTRIES.remove(structure);
        // Standardization runs synchronously here, so the status of a new operation key is already
        // final; PubChem's service may report a queued or running job that callers have to poll.
        final String key = "operation-" + KEYS.incrementAndGet();
        ENTRIES.put(key, input instanceof Input ? standardize((Input) input)
                : new Operation(StatusType.eStatus_Unknown, "Unknown structure key: " + structure, null, null));
        return key;
    }

    @Override
    public StatusType getOperationStatus(String listKey) throws RemoteException {
        final Object operation = ENTRIES.get(listKey);
        return operation instanceof Operation ? ((Operation) operation).status : StatusType.eStatus_Unknown;
    }

    @Override
    public String getStandardizedStructure(String inputLine, FormatType outputFormat) throws RemoteException {
        final Object operation = ENTRIES.get(inputLine);
        if (!(operation instanceof Operation) || ((Operation) operation).status != StatusType.eStatus_Success)
            throw new RemoteException("No standardized structure for key " + inputLine);
        ENTRIES.remove(inputLine);
        return outputFormat == FormatType.eFormat_InChI ? ((Operation) operation).inchi : ((Operation) operation).smiles;
    }

    @Override
    public String getStatusMessage(String key) throws RemoteException {
        final Object operation = ENTRIES.remove(key);
        return operation instanceof Operation ? ((Operation) operation).message : "Unknown key: " + key;
    }

    private static Operation standardize(Input input) {
        final IAtomContainer molecule;
        try {
            molecule = read(input);
        } catch (CDKException e) {
            return new Operation(StatusType.eStatus_InputError, "Unable to read the " + input.format + " input '"
                    + input.structure + "': " + e.getMessage(), null, null);
        }
        if (molecule.isEmpty())
            return new Operation(StatusType.eStatus_DataError, "The structure has no atoms: " + input.structure, null, null);
        try {
            // The result comes from the CDK rules in standardize and separateCharges below, so it
            // may differ from what PubChem's own standardization returns.
            final IAtomContainer standardized = standardize(molecule);
            final InChIGenerator inchi = InChIGeneratorFactory.getInstance().getInChIGenerator(standardized);
            if (inchi.getStatus() == InchiStatus.ERROR)
                return new Operation(StatusType.eStatus_DataError, "No InChI for the standardized structure: " + inchi.getMessage(), null, null);
            return new Operation(StatusType.eStatus_Success, "Success", kekuleSmiles(standardized), inchi.getInchi());
        } catch (CDKException e) {
            return new Operation(StatusType.eStatus_DataError, "Cannot standardize '" + input.structure + "': " + e.getMessage(), null, null);
        }
    }

    private static IAtomContainer read(Input input) throws CDKException {
        if (input.format == FormatType.eFormat_InChI) {
            final InChIToStructure structure = InChIGeneratorFactory.getInstance().getInChIToStructure(input.structure, SilentChemObjectBuilder.getInstance());
            if (structure.getStatus() == InchiStatus.ERROR) throw new CDKException(structure.getMessage());
            return structure.getAtomContainer();
        }
        return new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(input.structure);
    }

    /**
     * the largest component, charge-separated nitro groups and N-oxides, neutralized charges
     */
    static IAtomContainer standardize(IAtomContainer molecule) {
        IAtomContainer largest = null;
        for (IAtomContainer component : ConnectivityChecker.partitionIntoMolecules(molecule)) {
            if (largest == null || heavyAtoms(component) > heavyAtoms(largest)) largest = component;
        }
        separateCharges(largest);
        neutralize(largest);
        return largest;
    }

    private static int heavyAtoms(IAtomContainer molecule) {
        int n = 0;
        for (IAtom atom : molecule.atoms()) if (atom.getAtomicNumber() != 1) ++n;
        return n;
    }

    /**
     * pentavalent nitrogen with a double bond to a terminal oxygen, as in CN(=O)=O and
     * CN(C)(C)=O, becomes [N+]-[O-]
     */
    private static void separateCharges(IAtomContainer molecule) {
        for (IAtom atom : molecule.atoms()) {
            if (atom.getAtomicNumber() != 7 || charge(atom) != 0) continue;
            int valence = hydrogens(atom);
            for (IBond bond : molecule.getConnectedBondsList(atom)) valence += bond.getOrder().numeric();
            if (valence != 5) continue;
            for (IBond bond : molecule.getConnectedBondsList(atom)) {
                final IAtom oxygen = bond.getOther(atom);
                if (bond.getOrder() == IBond.Order.DOUBLE && oxygen.getAtomicNumber() == 8 && charge(oxygen) == 0
                        && molecule.getConnectedBondsCount(oxygen) == 1) {
                    bond.setOrder(IBond.Order.SINGLE);
                    atom.setFormalCharge(1);
                    oxygen.setFormalCharge(-1);
                    break;
                }
            }
        }
    }

    /**
     * removes the hydrogens of positive atoms and adds hydrogens to negative atoms of C, N, O, P,
     * S and Se; negative charges bonded to a positive atom that keeps its charge stay first
     */
    private static void neutralize(IAtomContainer molecule) {
        int positive = 0;
        final List<IAtom> negative = new ArrayList<>();
        for (IAtom atom : molecule.atoms()) {
            final int charge = charge(atom);
            if (charge > 0) {
                final int removed = Math.min(charge, hydrogens(atom));
                atom.setImplicitHydrogenCount(hydrogens(atom) - removed);
                atom.setFormalCharge(charge - removed);
                positive += charge - removed;
            } else if (charge < 0) {
                negative.add(atom);
            }
        }
        negative.sort((a, b) -> Boolean.compare(!nextToPositive(molecule, a), !nextToPositive(molecule, b)));
        for (IAtom atom : negative) {
            final int kept = Math.min(-charge(atom), positive);
            positive -= kept;
            final int element = atom.getAtomicNumber();
            if (element == 6 || element == 7 || element == 8 || element == 15 || element == 16 || element == 34) {
                atom.setImplicitHydrogenCount(hydrogens(atom) - charge(atom) - kept);
                atom.setFormalCharge(-kept);
            }
        }
    }

    private static boolean nextToPositive(IAtomContainer molecule, IAtom atom) {
        for (IAtom neighbour : molecule.getConnectedAtomsList(atom)) if (charge(neighbour) > 0) return true;
        return false;
    }

    private static int charge(IAtom atom) {
        return atom.getFormalCharge() == null ? 0 : atom.getFormalCharge();
    }

    private static int hydrogens(IAtom atom) {
        return atom.getImplicitHydrogenCount() == null ? 0 : atom.getImplicitHydrogenCount();
    }

    /**
     * the canonical SMILES in Kekulé form: aromaticity is perceived (Daylight model) and written
     * canonically, and that SMILES read back gives the one Kekulé form written
     */
    private static String kekuleSmiles(IAtomContainer molecule) throws CDKException {
        new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(molecule);
        final String aromatic = new SmilesGenerator(SmiFlavor.Canonical | SmiFlavor.UseAromaticSymbols | SmiFlavor.AtomicMassStrict).create(molecule);
        return new SmilesGenerator(SmiFlavor.Canonical | SmiFlavor.AtomicMassStrict).create(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(aromatic));
    }

    // operations of PUG that the local replacement does not offer

    private static RemoteException notOffered() {
        return new RemoteException("The local PUG service offers the standardization operations only");
    }

    /**
     * Every operation from here on only throws RemoteException in this stub, whereas PubChem's PUG
     * SOAP service carries them out.
     */
    @Override
    public int getStandardizedCID(String inputLine) throws RemoteException {
        throw notOffered();
    }

    @Override
    public int[] getIDList(String key, Integer listKey_start, Integer listKey_count) throws RemoteException {
        throw notOffered();
    }

    @Override
    public EntrezKey getEntrezKey(String key) throws RemoteException {
        throw notOffered();
    }

    @Override
    public int getListItemsCount(String key) throws RemoteException {
        throw notOffered();
    }

    @Override
    public void IDExchange(String listKey, IDOperationType operation, PCIDType inputType, String outputType, IDOutputFormatType outputFormat, String outputName, CompressType compression, StringHolder response_, StringHolder error) throws RemoteException {
        throw notOffered();
    }

    @Override
    public String getDownloadUrl(String operationId) throws RemoteException {
        throw notOffered();
    }

    @Override
    public String inputAssay(int assayId, AssayColumnsType assayColumns, String outputType, String listKey, AssayOutcomeFilterType outcomeFilter) throws RemoteException {
        throw notOffered();
    }

    @Override
    public String inputList(int[] IDList, PCIDType inputType) throws RemoteException {
        throw notOffered();
    }

    @Override
    public String inputListText(String IDList, PCIDType inputType) throws RemoteException {
        throw notOffered();
    }

    @Override
    public byte[] getStandardizedStructureBase64(String inputLine, FormatType outputFormat) throws RemoteException {
        throw notOffered();
    }

    @Override
    public String inputListString(String[] stringList, PCIDType inputType, String name) throws RemoteException {
        throw notOffered();
    }

    @Override
    public ColumnDescriptionType getAssayColumnDescription(int assayId, HeadingType descriptionType, Integer columnId) throws RemoteException {
        throw notOffered();
    }

    @Override
    public ColumnDescriptionType[] getAssayColumnDescriptions(int assayId) throws RemoteException {
        throw notOffered();
    }

    @Override
    public String getEntrezUrl(EntrezKey entrezKey) throws RemoteException {
        throw notOffered();
    }

    @Override
    public String substructureSearch(String listKey, StructureSearchOptions searchOptions, LimitsType limits) throws RemoteException {
        throw notOffered();
    }

    @Override
    public String inputEntrez(EntrezKey entrezKey) throws RemoteException {
        throw notOffered();
    }

    @Override
    public String similaritySearch2D(String listKey, SimilaritySearchOptions searchOptions, LimitsType limits) throws RemoteException {
        throw notOffered();
    }

    @Override
    public void download(String listKey, FormatType format, CompressType compression, Boolean includeBinaryAssaydata, Integer sidColumnId, Boolean includeSourceIds, StringHolder response_, DataBlobTypeHolder blob) throws RemoteException {
        throw notOffered();
    }

    @Override
    public String superstructureSearch(String listKey, StructureSearchOptions searchOptions, LimitsType limits) throws RemoteException {
        throw notOffered();
    }

    @Override
    public void getAssayDescription(int assayId, Boolean includeDescription, Boolean includeComments, Boolean includeResultDescriptions, FormatType format, AssayDescriptionTypeHolder assayDescription, DataBlobTypeHolder xmlAssayDescription) throws RemoteException {
        throw notOffered();
    }

    @Override
    public String inputStructure(String structureLine, FormatType inputFormat) throws RemoteException {
        throw notOffered();
    }

    @Override
    public String scoreMatrix(String listKey, String listKey2, ScoreTypeType scoreType, MatrixFormatType format, CompressType compression, Integer maxRecords, Boolean includeRowColumnForXML) throws RemoteException {
        throw notOffered();
    }

    @Override
    public String MFSearch(String mass, MFSearchOptions searchOptions, LimitsType limits) throws RemoteException {
        throw notOffered();
    }

    @Override
    public String assayDownload(String assayId, AssayFormatType format, CompressType compression) throws RemoteException {
        throw notOffered();
    }

    @Override
    public String identitySearch(String listKey, IdentitySearchOptions searchOptions, LimitsType limits) throws RemoteException {
        throw notOffered();
    }
}
