/*
 * Loads one shared element table when the class is initialised and serves lookups by symbol and by
 * id. An element's id is its position among the data lines of elements.tsv, and MolecularFormula
 * uses these ids as array indices, so the file order fixes the layout of every formula. The list
 * of known ion types is built lazily on first use, because building it parses ion names and
 * formulas that call getInstance() themselves. ionByName and ionByMass return null rather than
 * throwing when nothing matches.
 */
package de.cydaria.bioinf.ChemistryBase.chem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The elements with their isotopes (read from the resource elements.tsv beside this class) and
 * the commonly observed ion types.
 */
public class PeriodicTable {

    public static final double ELECTRON_MASS = 0.00054858;

    /**
     * Created during class initialisation before KNOWN_ION_TYPES is assigned; the constructor
     * never reads that array, and getKnownIonTypes reads it only later.
     */
    private static final PeriodicTable INSTANCE = new PeriodicTable();

    // common ion types in positive and negative mode, by their usual names
    private static final String[] KNOWN_ION_TYPES = {
            "[M+H]+", "[M+Na]+", "[M+K]+", "[M+Li]+", "[M+NH4]+", "[M+H-H2O]+", "[M+H-2H2O]+", "[M]+",
            "[M+H2O+H]+", "[M+CH3OH+H]+", "[M+CH3CN+H]+",
            "[M-H]-", "[M+Cl]-", "[M+Br]-", "[M-H2O-H]-", "[M+HCOO]-", "[M+CH3COO]-", "[M]-"
    };

    private final List<Element> elements = new ArrayList<>();
    private final Map<String, Element> bySymbol = new HashMap<>();
    /**
     * volatile, so a thread that sees the list also sees it fully built by the double-checked
     * locking in getKnownIonTypes.
     */
    private volatile List<PrecursorIonType> knownIonTypes;

    public static PeriodicTable getInstance() {
        return INSTANCE;
    }

    private PeriodicTable() {
        try (InputStream in = PeriodicTable.class.getResourceAsStream("elements.tsv")) {
            if (in == null) throw new IllegalStateException("element table elements.tsv not found");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting with '#' are skipped and take no id.
                if (line.isBlank() || line.startsWith("#")) continue;
                final String[] cols = line.split("\t");
                // The fifth column lists isotopes separated by commas, each as nominal mass, exact
                // mass and abundance separated by colons; the first four columns go to the Element
                // constructor, with the third and fourth parsed as integers.
                final String[] isotopes = cols[4].split(",");
                final int[] nominal = new int[isotopes.length];
                final double[] masses = new double[isotopes.length], abundances = new double[isotopes.length];
                for (int i = 0; i < isotopes.length; ++i) {
                    final String[] iso = isotopes[i].split(":");
                    nominal[i] = Integer.parseInt(iso[0]);
                    masses[i] = Double.parseDouble(iso[1]);
                    abundances[i] = Double.parseDouble(iso[2]);
                }
                // elements.size() taken before the add gives consecutive ids from 0, matching the
                // index that getElement(id) reads.
                final Element e = new Element(elements.size(), cols[0], cols[1], Integer.parseInt(cols[2]), Integer.parseInt(cols[3]), nominal, masses, abundances);
                elements.add(e);
                bySymbol.put(e.getSymbol(), e);
            }
        } catch (IOException e) {
            // A read failure aborts class initialisation, so no partly read table is handed out.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * the element with this symbol, or null
     */
    public Element getByName(String symbol) {
        return bySymbol.get(symbol);
    }

    public Element[] getAllByName(String... symbols) {
        final Element[] es = new Element[symbols.length];
        // A symbol that is not found leaves null at its position rather than being dropped.
        for (int i = 0; i < symbols.length; ++i) es[i] = getByName(symbols[i]);
        return es;
    }

    public Element getElement(int id) {
        return elements.get(id);
    }

    public int numberOfElements() {
        return elements.size();
    }

    public List<Element> getElements() {
        return Collections.unmodifiableList(elements);
    }

    public List<PrecursorIonType> getKnownIonTypes() {
        // The volatile field is read once into a local and again under the lock, so only one
        // thread builds the list.
        List<PrecursorIonType> known = knownIonTypes;
        if (known == null) {
            synchronized (this) {
                known = knownIonTypes;
                if (known == null) {
                    known = new ArrayList<>();
                    // parse is called directly, with the name as canonical name, because
                    // getPrecursorIonType would look up this very list and re-enter here while it
                    // is still null.
                    for (String name : KNOWN_ION_TYPES) known.add(PrecursorIonType.parse(name, name));
                    knownIonTypes = known = Collections.unmodifiableList(known);
                }
            }
        }
        return known;
    }

    /**
     * the ion type written as name (e.g. "[M+Na]+"), or null if the name can't be read
     */
    public PrecursorIonType ionByName(String name) {
        try {
            return PrecursorIonType.getPrecursorIonType(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * the known ion type of the given charge sign whose modification mass (ion mass minus neutral
     * mass) is closest to modificationMass and within absoluteError of it, or null
     */
    public PrecursorIonType ionByMass(double modificationMass, double absoluteError, int charge) {
        PrecursorIonType best = null;
        double bestError = Double.POSITIVE_INFINITY;
        for (PrecursorIonType ion : getKnownIonTypes()) {
            // Only ions with the same charge sign are compared; every parsed ion has charge +1 or
            // -1, so a charge of 0 finds nothing.
            if (Integer.signum(ion.getCharge()) != Integer.signum(charge)) continue;
            final double error = Math.abs(ion.getModificationMass() - modificationMass);
            // The strict < keeps the earlier entry of KNOWN_ION_TYPES on an exact tie.
            if (error <= absoluteError && error < bestError) {
                best = ion;
                bestError = error;
            }
        }
        return best;
    }
}
