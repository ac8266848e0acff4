package de.cydaria.bioinf.structureDatabaseUtils.utils;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

import io.github.dan2097.jnainchi.InchiKeyOutput;
import io.github.dan2097.jnainchi.InchiKeyStatus;
import io.github.dan2097.jnainchi.InchiStatus;
import io.github.dan2097.jnainchi.JnaInchi;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InChI and SMILES helpers of the importers, computed with CDK and the InChI library: standard
 * InChIs and keys, charges from SMILES and from the charge (/q) and proton (/p) layers,
 * connectivity, isotopes and molecular formulas.
 */
public class InChIUtils {

    private static final Logger LOG = LoggerFactory.getLogger(InChIUtils.class);
    private static final Pattern INCHI_KEY = Pattern.compile("^[A-Z]{14}-[A-Z]{10}-[A-Z]$");
    private static final Pattern BRACKET_ATOM = Pattern.compile("\\[[^\\]]*\\]");
    private static final Pattern CHARGE = Pattern.compile("([+-])(\\d+|\\1*)");

    private InChIUtils() {
    }

    /**
     * true for standard InChIs ("InChI=1S/...")
     */
    public static boolean isStandardInchi(InChI inChI) {
        return inChI.in3D != null && inChI.in3D.startsWith("InChI=1S/");
    }

    /**
     * the standard InChI and key of the structure the (non-standard) InChI describes; the InChI as
     * given if it is standard already or if it can't be converted
     */
    public static InChI getStandardInchi(InChI inChI) {
        if (isStandardInchi(inChI)) return inChI;
        try {
            final InChIToStructure toStructure = InChIGeneratorFactory.getInstance().getInChIToStructure(inChI.in3D, SilentChemObjectBuilder.getInstance());
            if (toStructure.getStatus() != InchiStatus.ERROR) {
                final InChI standard = getInchi(toStructure.getAtomContainer());
                if (standard != null) return standard;
            }
        } catch (CDKException e) {
            LOG.warn("cannot convert to standard InChI: " + inChI.in3D + ": " + e.getMessage());
        }
        LOG.warn("cannot convert to standard InChI: " + inChI.in3D);
        return inChI;
    }

    /**
     * the standard InChI and key of the SMILES, null if the InChI library can't compute them
     */
    public static InChI getInchiAndInchiKey(String smiles) throws CDKException, IOException {
        return getInchi(parser().parseSmiles(smiles));
    }

    /**
     * the standard InChI and key of the structure, null if the InChI library can't compute them
     */
    public static InChI getInchi(IAtomContainer molecule) throws CDKException {
        final InChIGenerator generator = InChIGeneratorFactory.getInstance().getInChIGenerator(molecule);
        if (generator.getStatus() == InchiStatus.ERROR) return null;
        return new InChI(generator.getInchiKey(), generator.getInchi());
    }

    /**
     * the canonical SMILES of the structure
     */
    public static String getSmiles(IAtomContainer molecule) throws CDKException {
        return new SmilesGenerator(SmiFlavor.Canonical).create(molecule);
    }

    /**
     * the structure of one record of an SD file, null if it can't be read
     */
    public static IAtomContainer getAtomContainer(String sdfRecord) {
        try (MDLV2000Reader reader = new MDLV2000Reader(new StringReader(sdfRecord))) {
            return reader.read(SilentChemObjectBuilder.getInstance().newAtomContainer());
        } catch (CDKException | IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * the 27 character InChIKey of the InChI, null if it has none
     */
    public static String inchi2inchiKey(String inchi) {
        final InchiKeyOutput output = JnaInchi.inchiToInchiKey(inchi);
        return output.getStatus() == InchiKeyStatus.OK ? output.getInchiKey() : null;
    }

    /**
     * true if the InChI has an isotope layer
     */
    public static boolean hasIsotopes(String inchi) {
        return inchi.contains("/i");
    }

    /**
     * true if the InChI describes a single component: its formula has no "." and no count of
     * components (e.g. "2ClH")
     */
    public static boolean isConnected(String inchi) {
        final String[] layers = inchi.split("/");
        return layers.length > 1 && !layers[1].contains(".") && !Character.isDigit(layers[1].charAt(0));
    }

    /**
     * the sum of the charges of the SMILES' bracket atoms, e.g. 0 for "[NH3+]CC(=O)[O-]" and 2 for
     * "[Ca++]"
     */
    public static int getFormalChargeFromSmiles(String smiles) {
        int charge = 0;
        final Matcher atom = BRACKET_ATOM.matcher(smiles);
        while (atom.find()) {
            final Matcher m = CHARGE.matcher(atom.group());
            if (!m.find()) continue;
            final int size = m.group(2).isEmpty() ? 1
                    : Character.isDigit(m.group(2).charAt(0)) ? Integer.parseInt(m.group(2)) : m.group(2).length() + 1;
            charge += m.group(1).equals("+") ? size : -size;
        }
        return charge;
    }

    /**
     * the net charge of the InChI: the charge layer plus the protons of the proton layer
     */
    public static int getFormalChargeFromInChI(InChI inChI) {
        return getQCharge(inChI) + getPCharge(inChI);
    }

    /**
     * the protons added (positive) or removed (negative) in the proton layer, 0 without one
     */
    public static int getPCharge(InChI inChI) {
        final String layer = layer(inChI.in3D, 'p');
        return layer == null || layer.isEmpty() ? 0 : Integer.parseInt(layer.replace("+", ""));
    }

    /**
     * the charge of the charge layer, summed over its components (e.g. "/q+1;-1" gives 0), 0
     * without one
     */
    public static int getQCharge(InChI inChI) {
        final String layer = layer(inChI.in3D, 'q');
        if (layer == null) return 0;
        int charge = 0;
        for (String component : layer.split(";")) {
            if (component.isEmpty()) continue;
            final int times = component.indexOf('*');
            final int value = Integer.parseInt(component.substring(times + 1).replace("+", ""));
            charge += times < 0 ? value : Integer.parseInt(component.substring(0, times)) * value;
        }
        return charge;
    }

    /**
     * the main-layer value of the given InChI layer (e.g. "+1" of "/p+1"), null without one
     */
    private static String layer(String inchi, char prefix) {
        final String[] layers = inchi.split("/");
        for (int i = 2; i < layers.length; ++i) {
            if (layers[i].startsWith("i") || layers[i].startsWith("f") || layers[i].startsWith("r")) return null;
            if (!layers[i].isEmpty() && layers[i].charAt(0) == prefix) return layers[i].substring(1);
        }
        return null;
    }

    /**
     * the number of '+' and '-' characters of the SMILES (as LowMemSmiles.numberOfPartialCharges)
     */
    public static int numberOfPartialChargesFromSmiles(String smiles) {
        int charges = 0;
        for (int i = 0; i < smiles.length(); ++i) {
            if (smiles.charAt(i) == '+' || smiles.charAt(i) == '-') ++charges;
        }
        return charges;
    }

    /**
     * true for strings of the InChIKey form, e.g. "RYYVLZVUVIJVGH-UHFFFAOYSA-N"
     */
    public static boolean isInchiKey(String s) {
        return INCHI_KEY.matcher(s).matches();
    }

    /**
     * the molecular formula of the SMILES with its implicit hydrogens
     */
    public static MolecularFormula formulaFromSmiles(String smiles) throws InvalidSmilesException {
        final Map<String, Integer> counts = new TreeMap<>();
        for (IAtom atom : parser().parseSmiles(smiles).atoms()) {
            counts.merge(atom.getSymbol(), 1, Integer::sum);
            if (atom.getImplicitHydrogenCount() != null && atom.getImplicitHydrogenCount() > 0)
                counts.merge("H", atom.getImplicitHydrogenCount(), Integer::sum);
        }
        final StringBuilder formula = new StringBuilder();
        counts.forEach((element, n) -> formula.append(element).append(n));
        return MolecularFormula.parse(formula.toString());
    }

    private static SmilesParser parser() {
        return new SmilesParser(SilentChemObjectBuilder.getInstance());
    }
}
