package de.cydaria.bioinf.sirius.algorithm;

import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.Element;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Valence check on molecular formulas. The symbol-to-valence table is built on first use from the
 * biological data service and kept for the life of the class.
 */
public class ChemicalFilter {
    public final static int MAX_VALENCE = 8;

    private static Map<String, Integer> atom2valence = null;
    /**
     * One scratch buffer, indexed by valence and shared by every call. This sharing is why isValid
     * is not thread-safe.
     */
    private static int[] amountOfAtomsWithValence = new int[MAX_VALENCE];


    /**
     * Fast test that molecules has valid valence number IS NOT thread-safe
     *
     * @param decomposition instance of checked molecular formula
     * @return false  if molecular formula cannot have closed valence bonds - true in any other case
     */
    public static boolean isValid(Decomposition decomposition) {
        // for the first ime
        if (atom2valence == null) initializeValences();
        Arrays.fill(amountOfAtomsWithValence, 0);
        //count occurences of atoms with valence
        for (Iterator<String> iter = decomposition.names(); iter.hasNext(); ) {
            final String name = iter.next();
            Integer valence = atom2valence.get(name);
            // Atoms with unknown valence, or valence MAX_VALENCE or above, are ignored. They
            // neither add bonds nor count as atoms.
            if (valence == null || valence >= MAX_VALENCE) {
                continue;
            }
            amountOfAtomsWithValence[valence] += decomposition.getAmount(name);
        }
        //count sum of valences and atom with valence +
        int sumOfValencies = 0;
        // Example: C2H6 with valences 4 and 1 gives sum 2*4 + 6*1 = 14 over 8 atoms. 14 is even
        // and 14 >= 2*8 - 2, so the formula passes.
        int numberOfAtoms = 0;
        // Index 0 is skipped, so zero-valence atoms add no bonds and are not counted.
        for (int i = 1; i < amountOfAtomsWithValence.length; i++) {
            sumOfValencies += i * amountOfAtomsWithValence[i];
            numberOfAtoms += amountOfAtomsWithValence[i];
        }
        // check requirements for even valence number and for greaterOrEqual number of valences
        // than number of atoms (more bonds than needed)
        return (sumOfValencies % 2 == 0) && (sumOfValencies >= 2 * numberOfAtoms - 2);
    }

    private static void initializeValences() {
        atom2valence = new HashMap<String, Integer>();
        final List<Element> elements = ComponentManager.getBiologicalDataService().getElements(false);
        for (Iterator<Element> iter = elements.iterator(); iter.hasNext(); ) {
            final Element element = iter.next();
            atom2valence.put(element.getSymbol(), element.getValence());
        }
    }
}
