/*
 * Holds a formula as a map from element name to amount, with lookups that treat absent names as 0,
 * an accumulator and a total. getSequence renders it as formula text. Names in a given order come
 * first and the rest follow, with an amount written only when it is above 1.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.ComponentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@XStreamAlias("DefaultDecomposition")
public class DefaultDecomposition  implements Decomposition {

    /**
     * Keyed by element name; a map passed to the constructor or setter is used as is.
     */
    private Map<String, Integer> name2amount;

    public DefaultDecomposition() {
        name2amount = new HashMap<String, Integer>();
    }

    public DefaultDecomposition(Map<String, Integer> amounts) {
        this.name2amount  = amounts;
    }

    public Map<String, Integer> getAmounts() {
        return name2amount;
    }

    public void setAmounts(Map<String, Integer> name2amount) {
        this.name2amount = name2amount;
    }

    public int getAmount(String name) {
        Integer amount = name2amount.get(name);
        return (amount!=null) ? amount : 0;
    }

    /**
     * Names in the atom order of the project settings (C, H, N, O, ...), as the sequences of the
     * composed elements; without settings the names come in HashMap order.
     */
    public String getSequence() {
        ProjectSettings settings = ComponentManager.getProjectSettings();
        return getSequence(settings != null ? settings.getAtomsOrderInChemicalSequence() : new ArrayList());
    }

    /**
     * Works on a copy so listed names can be removed as they are written, leaving only unlisted
     * ones for the second loop. Example: {C=6, H=12, O=6} with order [C, H] gives C6H12 followed
     * by O6. Names in the order but absent from the map are skipped.
     */
    public String getSequence(List namesOrder) {
        StringBuffer sequence = new StringBuffer();
        String name;
        Map<String, Integer> clonedName2amount = new HashMap(name2amount);
        Iterator iter = namesOrder.iterator();
        while (iter.hasNext()) {
            name = (String) iter.next();
            if (clonedName2amount.containsKey(name)) {
                sequence.append(name);
                if (clonedName2amount.get(name) > 1) {
                    sequence.append(clonedName2amount.get(name));
                }
                clonedName2amount.remove(name);
            }
        }
        Iterator<String> remainedNames = clonedName2amount.keySet().iterator();
        while (remainedNames.hasNext()) {
            name = remainedNames.next();
            sequence.append(name);
            if (clonedName2amount.get(name) > 1) {
                sequence.append(clonedName2amount.get(name));
            }
        }
        return sequence.toString();
    }

    /**
     * Iterates over the live key set of the map.
     */
    public Iterator<String> names() {
        return  name2amount.keySet().iterator();
    }

    /**
     * Stores the old amount plus the new one and returns the old amount, or 0 for a new name.
     * Example: with H=2, addAmount("H", 3) stores 5 and returns 2.
     */
    public int addAmount(String name, Integer amount) {
        Integer previousAmount = name2amount.get(name);
        if (previousAmount!=null) {
            amount += previousAmount;
        }
        name2amount.put(name, amount);
        return previousAmount != null ? previousAmount : 0;
    }

    /**
     * Sums all amounts, for example 24 for C6H12O6.
     */
    public int getTotalAmount() {
        int totalAmount=0;
        Iterator<Integer> amounts = name2amount.values().iterator();
        while (amounts.hasNext()) {
            totalAmount+=amounts.next();
        }
        return totalAmount;
    }
}
