/*
 * Fills in and cross-checks the structure and ionization of an MS2 experiment before it is passed
 * to Sirius. annotateData works on a new MutableMs2Experiment built from the input and runs a
 * fixed sequence of steps on it. First it finds an InChI from an existing InChI, a SMILES or a
 * database search by name or CAS number. It then derives the precursor ion type and ion mass,
 * rejects ion types outside the allowed set, reduces multi-component InChIs to the component that
 * matches the precursor, aligns the ion mass with the formula, adds a SMILES and runs Sirius
 * validation. The allowed ion types, ion mode, database and Sirius instance are fixed at
 * construction and shared by every step.
 */
package de.cydaria.bioinf.fingerid.cli;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PeriodicTable;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.chem.Smiles;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.Spectrums;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.parentpeak.SearchMatchingInputParentPeak;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedPeak;
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.sirius.Sirius;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jniinchi.INCHI_OPTION;
import net.sf.jniinchi.INCHI_RET;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * All fields are final and set in the constructor, so per-experiment changes live only in the
 * experiment built by annotateData.
 */
public class AnnotateData {

    /**
     * Default ion type names for each polarity. The one matching the ion mode is always added to
     * the allowed set, and both serve as fallbacks when the ionization is unknown.
     */
    private final static String DEFAULT_IONIZATION_POS = "[M+H]+";
    private final static String DEFAULT_IONIZATION_NEG = "[M-H]-";

    private final PrecursorIonType defaultIonTypePos, defaultIonTypeNeg;
    private final InChIGeneratorFactory inchiGenerator;
    /**
     * Allowed ion types in the given order, with the mode's default appended when absent. Every
     * entry has the same charge sign as ionMode.
     */
    private final PrecursorIonType[] ionTypes;
    private final Sirius sirius;
    private final AbstractChemicalDatabase db;
    /**
     * Sign gives the polarity. The constructor never accepts 0, because any allowed ion then gives
     * a charge product of 0 and throws.
     */
    private final int ionMode;

    public AnnotateData(AbstractChemicalDatabase db, Sirius sirius, int ionMode, List<String> allowedIons) {
        this(db,sirius,ionMode,allowedIons.toArray(new String[allowedIons.size()]));
    }

    /**
     * Throws IllegalArgumentException on an empty list or a contradicting ion. A CDKException from
     * the InChI factory is wrapped in a RuntimeException.
     */
    public AnnotateData(AbstractChemicalDatabase db, Sirius sirius, int ionMode, String[] allowedIons) {
        if (allowedIons.length==0) throw new IllegalArgumentException("No allowed ions given.");
        final PeriodicTable t = PeriodicTable.getInstance();
        this.sirius = sirius;
        this.db = db;
        try {
            this.inchiGenerator = InChIGeneratorFactory.getInstance();
            PrecursorIonType[] ionTypes = new PrecursorIonType[allowedIons.length];
            for (int k=0; k < allowedIons.length; ++k) ionTypes[k] = t.ionByName(allowedIons[k]);
            this.defaultIonTypePos = t.ionByName(DEFAULT_IONIZATION_POS);
            this.defaultIonTypeNeg = t.ionByName(DEFAULT_IONIZATION_NEG);
            this.ionMode = ionMode;
            for (PrecursorIonType ionType  : ionTypes) {
                // Charge times mode must be at least 1. Charge +1 with mode +1 gives 1 and passes,
                // while charge -1 with mode +1 gives -1 and throws.
                if(ionType.getCharge()*ionMode<1) {
                    throw new IllegalArgumentException("given ion mode contradicts allowed ionization");
                }
            }
            PrecursorIonType defaultIon = (ionMode>0 ? defaultIonTypePos : defaultIonTypeNeg);
            // With mode +1 and only "[M+Na]+" allowed, the list becomes "[M+Na]+", "[M+H]+" in
            // that order.
            if (Arrays.stream(ionTypes).noneMatch(ion->ion.equals(defaultIon))) {
                ionTypes = Arrays.copyOf(ionTypes, ionTypes.length+1);
                ionTypes[ionTypes.length-1] = defaultIon;
                System.err.println("Warning: add default ion "+defaultIon.toString()+" to list of allowed ionizations.");
            }
            this.ionTypes = ionTypes;
        } catch (CDKException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The InChI found first supplies the formula for deriving the ionization, and the type and
     * mass set there are then checked. Disconnected InChIs are resolved again once the ion type
     * and mass are known. The mass check can use the formula that resolution sets, and the SMILES
     * is built last so that it describes the chosen component.
     */
    public MutableMs2Experiment annotateData(Ms2Experiment experiment) {
        final MutableMs2Experiment exp = new MutableMs2Experiment(experiment);
        findInchi(exp);
        deriveIonizationFromMoleculeAndIonMass(exp);
        checkIonizationAndNeutralMass(exp);
        resolveUnconnectedCompounds(exp);
        checkIonMass(exp);
        addSmiles(exp);
        return finalProcessingWithSirius(exp);
    }

    /**
     * If CDK fails, the stack trace is printed and any earlier Smiles annotation stays. Failures
     * wrapped as RuntimeException by inchi2mol are not caught here.
     */
    private void addSmiles(MutableMs2Experiment exp) {
        if (exp.getAnnotation(InChI.class)!=null) {
            try {
                exp.setAnnotation(Smiles.class, mol2smiles(inchi2mol(exp.getAnnotation(InChI.class).in2D)));
            } catch (CDKException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no formula and no InChI nothing is checked. The tolerance is the allowed mass deviation
     * of the Sirius default profile, evaluated at the measured ion mass.
     */
    private void checkIonMass(MutableMs2Experiment exp) {
        if (exp.getMolecularFormula()==null) {
            if (exp.getAnnotation(InChI.class)==null) return;
            else exp.setMolecularFormula(exp.getAnnotation(InChI.class).extractFormula());
        }
        final double ionMass = exp.getIonMass();
        final double theoreticalIonMass = exp.getPrecursorIonType().neutralMassToPrecursorMass(exp.getMolecularFormula().getMass());
        final double allowedDeviation = sirius.getMs2Analyzer().getDefaultProfile().getAllowedMassDeviation().absoluteFor(ionMass);
        if (Math.abs(ionMass-theoreticalIonMass)>allowedDeviation) {
            // The theoretical mass is stored before the parent peak search, which is handed the
            // whole experiment, and is then replaced by the m/z of the peak it returns.
            exp.setIonMass(theoreticalIonMass);

            // is there actually a parent peak?
            exp.setIonMass(new SearchMatchingInputParentPeak().detectParentPeak(exp, sirius.getMs2Analyzer().getDefaultProfile()).getMz());
        }
    }

    // We expect something like "NAME; [M+Ion]Vorzeichen"
    // we can also parse spectral matches
    private static Pattern NAME_PATTERN_LIPIDS = Pattern.compile("^(.+); \\[M");
    /**
     * The first group is greedy, so "Spectral Match to A from B from C" yields "A from B". The
     * lipid pattern above keeps everything before "; [M", so "PC 34:1; [M+H]+" gives "PC 34:1".
     */
    private static Pattern NAME_PATTERN_LIB = Pattern.compile("^Spectral Match to (.+) from (.+)", Pattern.CASE_INSENSITIVE);
    /**
     * Tries sources in order: an existing InChI annotation, then a SMILES, then a database search
     * by name and CAS. An existing InChI is completed or repaired and the method returns. A SMILES
     * returns on success, and failures fall through to the next source with a printed message
     * instead of an exception.
     */
    public void findInchi( MutableMs2Experiment experiment) {
        if (experiment.hasAnnotation(InChI.class) && experiment.getAnnotation(InChI.class)!=null) {
            InChI inchi = experiment.getAnnotationOrThrow(InChI.class);
            // A missing key is filled by a round trip from the InChI string through a molecule.
            if (inchi.key==null) {
                experiment.setAnnotation(InChI.class, inchi2inchikey(inchi));
            } else if (inchi.in2D==null) {
                try {
                    List<FingerprintCandidate> cnds = db.lookupFingerprintsByInchis(Arrays.asList(inchi.key2D()));
                    if (cnds.isEmpty()) {
                        experiment.setAnnotation(InChI.class, null);
                        findInchi(experiment);
                    } else {
                        inchi = cnds.get(0).getInchi();
                        experiment.setAnnotation(InChI.class, inchi);
                    }
                } catch (DatabaseException|RuntimeException e) {
                    e.printStackTrace();
                    experiment.setAnnotation(InChI.class, null);
                    findInchi(experiment);
                    return;
                }
            }
            resolveUnconnectedCompounds(experiment);
            return;
        }
        // A SMILES that fails to parse prints its trace and falls through to the name search.
        if (experiment.hasAnnotation(Smiles.class)) {
            String smiles = experiment.getAnnotationOrThrow(Smiles.class).smiles;
            try {
                final SmilesParser parser = new SmilesParser(DefaultChemObjectBuilder.getInstance());
                IAtomContainer c = parser.parseSmiles(smiles);
                experiment.setAnnotation(InChI.class, mol2inchi(c));
                return;
            } catch (CDKException e) {
                e.printStackTrace();
            }
        }
        InChI inchi = null;
        List<String> names = new ArrayList<String>();
        if (experiment.getName()!=null && !experiment.getName().isEmpty()) {
            String name = experiment.getName().trim();
            Matcher m = NAME_PATTERN_LIPIDS.matcher(name);
            if (m.find()) {
                name = m.group(1);
                names.add(name);
            } else {
                // match spectral library name
                Matcher m2 = NAME_PATTERN_LIB.matcher(name);
                if (m2.matches()) name = m2.group(1);
                // Generate possible names
                name = name.replaceFirst("\\[?M(Br|K|Cl|Na)?\\s*[+-]\\s*.+$", "");
                // HCl is replaced before Cl, so "CaffeineHCl" becomes "Caffeine Hydrochloride"
                // rather than "CaffeineH Chloride". Each replacement touches only the first
                // occurrence.
                name=name.replaceFirst("Br\\b", " Bromide");
                name=name.replaceFirst("HCl\\b", " Hydrochloride");
                name=name.replaceFirst("Cl\\b", " Chloride");
                name=name.replaceFirst("Na\\b", " Sodium");
                names.addAll(generateCandidates(name));
            }
            // The name search below runs whether or not the CAS lookup succeeds. A name match
            // replaces the CAS-based annotation, and when there is no name match the CAS result
            // stays while the "Do not find" message is still printed.
            if (experiment.hasAnnotation(Map.class)) {
                final Map<String,String> fields = experiment.getAnnotation(Map.class);
                if (fields.containsKey("cas")) {
                    String casNum = fields.get("cas");
                    if (!casNum.contains("-") && casNum.length() >= 3) {
                        // A CAS number without hyphens is split before its last three digits and
                        // again before its last digit, so "50000" becomes "50-00-0". Values with
                        // fewer than three characters are searched as they are.
                        final int lenFirst = casNum.length()-3;
                        casNum = casNum.substring(0,lenFirst) + "-" + casNum.substring(lenFirst,lenFirst+2) +"-" + casNum.substring(lenFirst+2);
                        System.out.println("Search InChI via CAS: "+casNum);
                    }
                    // A neutral mass of 0 accepts the first non-null database hit.
                    inchi = findMatchWithMz(Arrays.asList(casNum), experiment.getMoleculeNeutralMass());
                    if(inchi != null) {
                        // The database InChI is regenerated so that it carries a key computed by
                        // mol2inchi.
                        inchi = inchi2inchikey(inchi);
                        experiment.setAnnotation(InChI.class, inchi);
                        System.out.println("Fix InChI for " + experiment.getName() + " to " + inchi.in2D);
                    }
                }
            }
            inchi = findMatchWithMz(names, experiment.getMoleculeNeutralMass());
            if(inchi != null) {
                inchi = inchi2inchikey(inchi);
                experiment.setAnnotation(InChI.class, inchi);
                System.out.println("Fix InChI for " + experiment.getName() + " to " + inchi.in2D);
            } else {
                System.out.println("Do not find candidate with name in " + names.toString() + " (m/z=" + experiment.getIonMass() + ")");
            }
        }
    }

    /**
     * Matches a whitespace-preceded ion term at the end of the name. Group 1 is the term, group 2
     * the multimer count and group 3 the adduct. "Caffeine M+H" gives "M+H", "" and "H", while
     * "Caffeine 2M+Na" gives a count of "2".
     */
    private static Pattern NAME_ION_PATTERN = Pattern.compile("\\s+(\\[?(\\d*)M\\s*[+-]\\s*([^M]+?)\\]?)$");
    /**
     * Finds contradictory sign pairs such as "M+-H".
     */
    private static Pattern STRANGE_THINGS_HAPPEN = Pattern.compile("\\+-|-\\+");

    /**
     * Sets the ion type and ion mass from, in priority order, an ion term in the name, the
     * difference between a given ion mass and the formula mass, or a parent peak search in the MS2
     * spectra for each allowed ion type.
     */
    private void deriveIonizationFromMoleculeAndIonMass(MutableMs2Experiment experiment) {
        final MolecularFormula formula;
        if (experiment.getMolecularFormula()!=null) formula=experiment.getMolecularFormula() ;
        else {
            if (experiment.getAnnotation(InChI.class)==null) return;
            final String inchi = experiment.getAnnotation(InChI.class).in2D;
            // The formula layer, for example "C8H10N4O2" in "InChI=1S/C8H10N4O2/...", contains '.'
            // when the InChI has several components. That case is left to
            // resolveUnconnectedCompounds.
            if (inchi.split("/",3)[1].indexOf('.')>=0) return;
            formula = experiment.getAnnotation(InChI.class).extractFormula();
        }
        if (experiment.getName()!=null) {
            Matcher m = NAME_ION_PATTERN.matcher(experiment.getName());
            if (m.find()) {
                final String ion = m.group(1);
                final String multimere = m.group(2);
                if (!multimere.isEmpty() && !multimere.equals("1")) {
                    throw new IllegalArgumentException("Multimeres are not allowed! '" + experiment.getName() + "'");
                }
                if (STRANGE_THINGS_HAPPEN.matcher(ion).find()) {
                    throw new IllegalArgumentException("Malformed ion type: '"+ion+"' in '" + experiment.getName()+"'");
                }
                PrecursorIonType ionType = null;
                if (experiment.getPrecursorIonType()!=null) {
                    // With a known precursor type, the term is bracketed and given that charge
                    // sign, so "M+H" becomes "[M+H]+". Otherwise, or when that lookup gives null,
                    // the term is parsed as written.
                    ionType = PeriodicTable.getInstance().ionByName("["+ion+"]"+(experiment.getPrecursorIonType().getCharge()>0 ? "+" : "-"));
                }
                if (ionType==null) ionType = PeriodicTable.getInstance().ionByName(ion);
                boolean found = false;
                if (ionType != null) {
                    // Only an allowed type is accepted, and the instance stored is the one from
                    // ionTypes.
                    for (PrecursorIonType i : ionTypes) {
                        if (ionType.equals(i)) {
                            experiment.setPrecursorIonType(i);
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    throw new IllegalArgumentException("Name suggest an ionization which is not allowed: '" + experiment.getName() + "'" + (ionType==null ? "" : " which is detected as "+ionType));
                }
                // The name-derived ion mass replaces any measured one and is re-checked against
                // the formula below.
                if (formula!=null) experiment.setIonMass(ionType.neutralMassToPrecursorMass(formula.getMass()));
                else experiment.setIonMass(0d);
            }
        }
        if (experiment.getIonMass()!=0.0) {
            // An ion mass of 195.088 with a formula mass of 194.080 gives 1.008, which is looked
            // up within 0.1 Da for the charge. A different result overwrites the type without
            // checking the allowed set, so an unlisted type makes checkIonizationAndNeutralMass
            // throw.
            double modificationMass = experiment.getIonMass() - formula.getMass();
            int charge = experiment.getPrecursorIonType()!=null ? experiment.getPrecursorIonType().getCharge() : ionMode;
            PrecursorIonType ionType = PeriodicTable.getInstance().ionByMass(modificationMass,0.1,charge);
            if (ionType==null || ionType.equals(experiment.getPrecursorIonType())) return;
            System.err.println("Warning: Set iontype of " + experiment.getName()+" to " + ionType);
            experiment.setPrecursorIonType(ionType);
        } else {
            // unknown ionization: take the first allowed ion type whose parent peak is present in the MS2 spectra,
            // otherwise fall back to the default ion type of the ion mode
            if (experiment.getPrecursorIonType() == null || experiment.getPrecursorIonType().isIonizationUnknown()) {
                // Allowed types are tried in order, and each gets its theoretical ion mass before
                // the peak search. The first real (non-synthetic) peak with at least 2% of the
                // maximal MS2 intensity wins: with a maximum of 10000 a peak needs 200, so 150 is
                // rejected.
                double maxIntensity = 0d;
                boolean found = false;
                for (Spectrum s : experiment.getMs2Spectra()) {
                    maxIntensity = Math.max(maxIntensity, Spectrums.getMaximalIntensity(s));
                }
                for (PrecursorIonType ion : ionTypes) {
                    // okay, really bad luck when genuine adducts are used...
                    experiment.setPrecursorIonType(ion);
                    experiment.setIonMass(ion.neutralMassToPrecursorMass(formula.getMass()));
                    ProcessedPeak peak = new SearchMatchingInputParentPeak().detectParentPeak(experiment, sirius.getMs2Analyzer().getDefaultProfile());
                    if (peak.isSynthetic() == false && (peak.getIntensity() / maxIntensity) >= 0.02) {
                        System.err.println("Warning: Set iontype of " + experiment.getName() + " to " + ion);
                        experiment.setIonMass(peak.getMass());
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Overwrites the last type tried in the loop, then sets the mass to the
                    // theoretical value and afterwards to the detected peak's m/z, as in
                    // checkIonMass.
                    PrecursorIonType mode = ionMode > 0 ? defaultIonTypePos : defaultIonTypeNeg;
                    System.err.println("Warning: Set iontype of " + experiment.getName() + " to " + mode);
                    experiment.setPrecursorIonType(mode);
                    experiment.setIonMass(mode.neutralMassToPrecursorMass(formula.getMass()));
                    experiment.setIonMass(new SearchMatchingInputParentPeak().detectParentPeak(experiment, sirius.getMs2Analyzer().getDefaultProfile()).getMz());
                }
            } else {
                // Known type without a mass: the theoretical ion mass from the formula is used.
                experiment.setIonMass(experiment.getPrecursorIonType().neutralMassToPrecursorMass(formula.getMass()));
            }
        }
    }


    /**
     * An unknown ionization with charge +1 or -1 becomes the matching default, and any other
     * charge throws. The zero-mass check is only reached for an allowed type.
     */
    private void checkIonizationAndNeutralMass(MutableMs2Experiment experiment) {
        if (experiment.getPrecursorIonType().isIonizationUnknown()) {
            // if we do not know the ionization, we assume its either [M+H] or [M-H]
            final int charge = experiment.getPrecursorIonType().getCharge();
            if (charge==1) experiment.setPrecursorIonType(defaultIonTypePos);
            else if (charge==-1) experiment.setPrecursorIonType(defaultIonTypeNeg);
            else throw new IllegalArgumentException("We do not support multiple charges yet"); // TODO: allow multiple charges
        }
        final PrecursorIonType t = experiment.getPrecursorIonType();
        for (PrecursorIonType s :  ionTypes) {
            if (s.equals(t)) {
                if (experiment.getIonMass()==0d) throw new IllegalArgumentException("Unknown parent mass");
                return;
            }
        }
        throw new IllegalArgumentException("Iontype not supported");
    }

    /**
     * Reduces a multi-component InChI, such as one with formula "C8H10N4O2.ClH", to the first
     * connected component within 0.1 Da of the precursor's neutral mass, replacing both formula
     * and InChI. With no match the InChI is removed, so later steps work without a structure.
     */
    private void resolveUnconnectedCompounds(MutableMs2Experiment exp) {
        final InChI inChI = exp.getAnnotation(InChI.class);
        if (inChI==null) return;
        String formulaString = inChI.in2D.split("/",3)[1];
        if (formulaString.contains(".")) {
            IAtomContainer molecule = inchi2mol(inChI.in2D);
            final double neutralMass;
            // The neutral mass is taken from the experiment when positive. Otherwise it comes from
            // the ion mass via the default type of the charge sign when the ionization is unknown,
            // or via the known type.
            if (exp.getMoleculeNeutralMass()>0d) {
                neutralMass = exp.getMoleculeNeutralMass();
            } else if (exp.getPrecursorIonType().isIonizationUnknown()) {
                final PrecursorIonType t =
                        (exp.getPrecursorIonType().getCharge()>0 ? defaultIonTypePos : defaultIonTypeNeg);
                neutralMass = t.precursorMassToNeutralMass(exp.getIonMass());
            } else {
                neutralMass = exp.getPrecursorIonType().precursorMassToNeutralMass(exp.getIonMass());
            }
            for (IAtomContainer m : ConnectivityChecker.partitionIntoMolecules(molecule).atomContainers()) {
                // The component mass comes from its CDK formula string, re-parsed as a
                // MolecularFormula.
                double thNeutralMass = MolecularFormula.parse(MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(m))).getMass();
                if (Math.abs(thNeutralMass - neutralMass)<0.1) {
                    InChI i = mol2inchi(m);
                    exp.setMolecularFormula(i.extractFormula());
                    exp.setAnnotation(InChI.class,i);
                    return;
                }
            }
            System.err.println("Cannot find connected substructure that matches the precursor mass");
            exp.setAnnotation(InChI.class, null);
        }
    }

    /**
     * Returns the experiment held by the validation result, not the argument itself.
     */
    private MutableMs2Experiment finalProcessingWithSirius(MutableMs2Experiment experiment) {
        return sirius.getMs2Analyzer().performValidation(experiment).getExperimentInformation();
    }

    /**
     * INCHI_OPTION.SNon leaves stereo information out. OKAY and WARNING results are accepted, with
     * the warning printed, while any other status becomes a RuntimeException.
     */
    private InChI mol2inchi(IAtomContainer mol) {
        try {
            InChIGenerator gen = inchiGenerator.getInChIGenerator(mol, Arrays.asList(INCHI_OPTION.SNon));
            if (gen.getReturnStatus() != INCHI_RET.OKAY) {
                if (gen.getReturnStatus() != INCHI_RET.WARNING) {
                    throw new CDKException(gen.getMessage());
                } else System.out.println("Warning: " + gen.getMessage());
            }
            return new InChI(gen.getInchiKey(), gen.getInchi());
        } catch (CDKException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same status handling as mol2inchi: OKAY and WARNING pass, and other results are wrapped in a
     * RuntimeException.
     */
    private IAtomContainer inchi2mol(String inchi) {
        try {
            InChIToStructure s = inchiGenerator.getInChIToStructure(inchi, DefaultChemObjectBuilder.getInstance());
                if (s.getReturnStatus() != INCHI_RET.OKAY) {
                    if (s.getReturnStatus() != INCHI_RET.WARNING)
                        throw new CDKException(s.getMessage());
                    else System.out.println("Warning: " + s.getMessage());
                }
                return s.getAtomContainer();
        } catch (CDKException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * SmilesGenerator.unique produces a canonical SMILES, and a CDKException goes to the caller.
     */
    private Smiles mol2smiles(IAtomContainer c) throws CDKException {
        return new Smiles(SmilesGenerator.unique().create(c));
    }

    /**
     * Returns a new InChI with key and string regenerated from the 2D string, with SNon applied.
     */
    private InChI inchi2inchikey(InChI inchi) {
        return mol2inchi(inchi2mol(inchi.in2D));
    }

    /**
     * Returns the first database InChI that has any '.'-separated component within 0.01 Da of
     * neutralMass, so a salt entry matches the free compound's mass. Any exception is printed and
     * treated like no match.
     */
    private InChI findMatchWithMz(List<String> names, double neutralMass) {
        try {
            List<InChI> inchis = db.findInchiByNames(names);
            for (InChI inchi : inchis) {
                if (inchi != null) {
                    String formula = inchi.in2D.split("/", 3)[1];
                    if (formula != null) {
                        for (String f : formula.split("\\.")) {
                            MolecularFormula g = MolecularFormula.parse(f);
                            if (neutralMass == 0.0 || Math.abs(g.getMass() - neutralMass) < 0.01) {
                                return inchi;
                            }
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * "CaffeineAnhydrous_2" yields "CaffeineAnhydrous_2", "CaffeineAnhydrous 2", "Caffeine
     * Anhydrous 2" and "Caffeine Anhydrous". The last step also drops letter-digit tokens such as
     * "C18". The returned order follows the HashSet, not the order of generation.
     */
    private List<String> generateCandidates(String name) {
        ArrayList<String> names = new ArrayList<>();
        names.add(name);
        name=name.replaceAll("_"," ");
        name=name.replaceAll("\\s+"," ");
        names.add(name);
        final StringBuilder buf = new StringBuilder();
        for (int k=0; k < name.length(); ++k) {
            // Each uppercase letter starts a word, so acronyms split letter by letter: "HCl"
            // becomes "H Cl".
            if (Character.isUpperCase(name.charAt(k))) buf.append(' ');
            buf.append(name.charAt(k));
        }
        name = buf.toString().trim();
        name=name.replaceAll("\\s+"," ");
        names.add(name);
        names.add(name.replaceAll("[A-Z]\\d+","").replaceAll("\\b\\d+\\b", "").trim());
        names.remove("");
        names = new ArrayList<>(new HashSet<String>(names)); // unique list
        return names;
    }

}
