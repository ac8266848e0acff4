/*
 * Sends structures to the PubChem PUG SOAP service to be standardized, and screens InChI/SMILES
 * pairs before they become structure table rows. The standardizing path uploads the input, starts
 * a standardization job and polls its status once per second until the job is neither queued nor
 * running. The screening path applies rejection tests in a fixed order: multiple components,
 * connectivity, charge, leading-digit formula, fixed-H layer and mass. Each row factory runs those
 * tests and returns null when any test fails.
 */
package de.cydaria.bioinf.structureDatabaseUtils.utils;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.Smiles;
import de.cydaria.bioinf.structureDatabaseUtils.StructureTableElement;
import de.cydaria.bioinf.structureDatabaseUtils.StructureTableElementWithID;

import gov.nih.nlm.ncbi.pubchem.FormatType;
import gov.nih.nlm.ncbi.pubchem.PUGLocator;
import gov.nih.nlm.ncbi.pubchem.PUGSoap;
import gov.nih.nlm.ncbi.pubchem.StatusType;

import java.net.SocketException;
import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.rpc.ServiceException;

import org.openscience.cdk.exception.InvalidSmilesException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubChemStandardizer {
    private static final Logger LOG = LoggerFactory.getLogger(PubChemStandardizer.class);

    /**
     * Takes a SMILES string and returns the standardized SMILES the service produces.
     */
    public static String getStandardSmilesFromSmiles(final String smiles) throws ServiceException, RemoteException, StandardizationFailedException, InterruptedException, SocketException {
        return getStandardSmilesFromX(smiles, FormatType.eFormat_SMILES);
    }

    /**
     * The argument is an InChI string.
     */
    public static String getStandardSmilesFromInChI(final String inchi) throws ServiceException, RemoteException, StandardizationFailedException, InterruptedException, SocketException {
        return getStandardSmilesFromX(inchi, FormatType.eFormat_InChI);
    }

    /**
     * Each call gets a new SOAP port from a new locator; the input is encoded with the platform
     * default charset.
     */
    private static String getStandardSmilesFromX(final String input, FormatType informat) throws ServiceException, RemoteException, StandardizationFailedException, InterruptedException, SocketException {
        PUGLocator locator = new PUGLocator();
        PUGSoap soap = locator.getPUGSoap();
        // The upload returns a key for the stored structure, and standardize turns that key into
        // the key of a new job.
        String strKey = soap.inputStructureBase64(input.getBytes(), informat);

        String stdStrKey = soap.standardize(strKey);
        StatusType status;

        // poll until the standardization is no longer queued or running
        while ((status = soap.getOperationStatus(stdStrKey)) == StatusType.eStatus_Running
                || status == StatusType.eStatus_Queued) {
            LOG.info("Waiting for standardization to finish");
            // An interrupt during the sleep propagates to the caller as InterruptedException.
            Thread.sleep(1000);
        }
        // Any final status other than success becomes a StandardizationFailedException carrying
        // the service's status message for the job.
        if (status == StatusType.eStatus_Success) {
            return soap.getStandardizedStructure(stdStrKey, FormatType.eFormat_SMILES);
        } else {
            throw new StandardizationFailedException(soap.getStatusMessage(stdStrKey));
        }
    }

    /**
     * Uses the default upper mass bound MAX_MASS of 2000.
     */
    public static boolean isValidToBeIncludedIntoStructuresTable(InChI inChI, Smiles smiles) {
        return isValidToBeIncludedIntoStructuresTable(inChI, smiles, MAX_MASS);
    }

    /**
     * Matches an InChI whose formula layer starts with a digit, e.g. 'InChI=1S/2...', which in
     * InChI notation marks repeated components; the optional S lets non-standard 'InChI=1/'
     * strings match as well.
     */
    private static final Pattern startsWithDigit = Pattern.compile("^InChI=1S?/\\d");
    private final static int MAX_MASS = 2000;
    private static boolean isValidToBeIncludedIntoStructuresTable(InChI inChI, Smiles smiles, double maxMass) {
        //single component only
        if (smiles.smiles.contains(".")) return false;
        //check non connected atoms
        if (!InChIUtils.isConnected(inChI.in2D)) return false;
        // A net formal charge of -1, 0 or +1 passes; a charge of ±2 or more is rejected.
        if (Math.abs(InChIUtils.getFormalChargeFromSmiles(smiles.smiles)) > 1) return false;

        Matcher m = startsWithDigit.matcher(inChI.in2D);
        if (m.find()) {
            LOG.warn("formula started with digit. Disconnected structure? " + inChI.in3D);
            return false;
        }
        // The standardized InChI replaces only the local variable, so the fixed-H test and the
        // formula use it while the caller's object stays unchanged.
        if (!InChIUtils.isStandardInchi(inChI))
            inChI = InChIUtils.getStandardInchi(inChI);

        // '/f' marks the fixed-hydrogen layer.
        if (inChI.in3D.contains("/f")) {
            LOG.error("Inchi unexpextedly contains fixedH layer: " + inChI.in3D);
            return false;
        }

        MolecularFormula formula = inChI.extractFormula();
        MolecularFormula formulaSmiles;

        // If the SMILES cannot be parsed, the InChI formula alone decides the mass tests.
        try {
            formulaSmiles = InChIUtils.formulaFromSmiles(smiles.smiles);
        } catch (InvalidSmilesException e) {
            LOG.error("cannot parse formula from smiles for " + smiles);
            formulaSmiles = null;
        }

        // When both formulas exist and differ, the formula from the SMILES is used for the mass
        // tests.
        if (formulaSmiles != null && !formula.equals(formulaSmiles)) {
            LOG.warn(String.format("formulas differ %s vs %s for %s", formula, formulaSmiles, smiles));
            formula = formulaSmiles;
        }

        // The upper bound is inclusive: a mass of exactly 2000 passes and 2000.01 fails, and a
        // zero mass is rejected below.
        if (formula.getMass() > maxMass) {
            return false;
        }
        if (formula.getMass() == 0) return false;
        return true;
    }

    public static boolean isValidToBeIncludedIntoStructuresTableInChIOnly(InChI inChI) {
        return isValidToBeIncludedIntoStructuresTableInChIOnly(inChI, MAX_MASS);
    }

    /**
     * Skips the SMILES, charge, standardization and fixed-H tests; only connectivity, the
     * leading-digit test and the two mass limits apply.
     */
    private static boolean isValidToBeIncludedIntoStructuresTableInChIOnly(InChI inChI, double maxMass) {
        if (!InChIUtils.isConnected(inChI.in2D)) return false;

        Matcher m = startsWithDigit.matcher(inChI.in2D);
        if (m.find()) {
            LOG.warn("formula started with digit. Disconnected structure? " + inChI.in3D);
            return false;
        }

        MolecularFormula formula = inChI.extractFormula();

        if (formula.getMass() > maxMass) {
            return false;
        }
        if (formula.getMass() == 0) return false;
        return true;
    }

    public static StructureTableElement testAndCreateStructureTableRow(InChI inChI, Smiles smiles) {
        return testAndCreateStructureTableRow(inChI, smiles, MAX_MASS);
    }

    /**
     * A null return means the pair was rejected. The row gets the caller's InChI and the formula
     * extracted from it, not the standardized InChI or the SMILES formula that the screening may
     * have used.
     */
    private static StructureTableElement testAndCreateStructureTableRow(InChI inChI, Smiles smiles, double maxMass) {
        if (!isValidToBeIncludedIntoStructuresTable(inChI, smiles, maxMass)) return null;

        return new StructureTableElement(inChI, inChI.extractFormula(), smiles, null);
    }

    /**
     * Applies the same screening with an integer id; the factories that take an id always use
     * MAX_MASS.
     */
    public static StructureTableElementWithID testAndCreateStructureTableRow(int id, InChI inChI, Smiles smiles) {
        if (!isValidToBeIncludedIntoStructuresTable(inChI, smiles, MAX_MASS)) return null;

        return new StructureTableElementWithID(id, inChI, inChI.extractFormula(), smiles, null);
    }

    public static StructureTableElementWithID testAndCreateStructureTableRow(String id, InChI inChI, Smiles smiles) {
        if (!isValidToBeIncludedIntoStructuresTable(inChI, smiles, MAX_MASS)) return null;

        return new StructureTableElementWithID(id, inChI, inChI.extractFormula(), smiles, null);
    }


    /**
     * Submits one SMILES and one InChI example and prints each standardized SMILES; this needs
     * network access to the service.
     */
    public static void main(String... args) throws ServiceException, InterruptedException, RemoteException, StandardizationFailedException, SocketException {
        System.out.println(getStandardSmilesFromSmiles("C([C@@H]1[C@H]([C@H]([C@@H](O1)NC(=O)CNC=O)O)O)OP(=O)(O)O"));
        System.out.println(getStandardSmilesFromInChI("InChI=1S/C17H19N3O2S/c1-13-6-7-16(14(2)11-13)23(21,22)18-9-8-15-12-20-10-4-3-5-17(20)19-15/h3-7,10-12,18H,8-9H2,1-2H3/"));


    }

}
