/*
 * Wraps a list of elements used as building blocks and exposes their symbols and masses by
 * position. Names and masses are derived from the list on every call, so they follow any
 * reordering done by sort. A mass here is the element's isotope-distribution mass at index 0.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.utils.CloningUtils;
import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Represent a set of reference elements and molecular parts.
 *
 *
 */
@XStreamAlias("DefaultAlphabet")
public class DefaultDecompositionAlphabet extends AbstractDomainObject implements DecompositionAlphabet {

    private List<Element> elements = new ArrayList<Element>();
    
    public DefaultDecompositionAlphabet(List<Element> elements) {
        this.elements = elements;
    }

    protected DefaultDecompositionAlphabet() { }

    public List<Element> getElements() {
        return elements;
    }

    public void setElements(List<Element> elements) {
        this.elements = elements;
    }

    /**
     * Builds a new list of symbols in the current element order.
     */
    public List<String> getNames() {
        List<String> names = new ArrayList<String>();
        Iterator<Element> iter = elements.iterator();
        while (iter.hasNext()) {
            names.add(iter.next().getSymbol());
        }
        return names;
    }

    /**
     * This method does nothing
     * @param names
     */
    public void setNames(java.util.List<java.lang.String> names) {
    }

    /**
     * This method does nothing
     * @param masses
     */
    public void setMasses(java.util.List<java.lang.Double> masses) {
    }
    
    public String getName(int i) {
        return elements.get(i).getSymbol();
    }

    public int size() {
        return elements.size();
    }

    /**
     * Takes each element's mass at isotope index 0, in the current element order.
     */
    public List<Double> getMasses() {
        List<Double> masses = new ArrayList<Double>();
        Iterator<Element> iter = elements.iterator();
        while (iter.hasNext()) {
            masses.add(iter.next().getMass(0));
        }
        return masses;
    }

    public Double getMass(int index) {
        return elements.get(index).getMass(0);
    }

    /**
     * Sorts the element list in place, which changes what index i refers to in getName and
     * getMass. Any type other than NAME_TYPE sorts by mass.
     */
    public void sort(int type) {

        if (type == MASS_TYPE) {
            Collections.sort(elements, Element.MassComparator);
        } else if (type == NAME_TYPE) {
            Collections.sort(elements, Element.SymbolComparator);
        } else {
            Collections.sort(elements, Element.MassComparator);
        }
    }

    /**
     * Gives the clone its own element list, built by CloningUtils.
     */
    protected void cloneCollections(Object clonePrototype)
            throws UnableToCloneException {
        ((DefaultDecompositionAlphabet) clonePrototype).setElements(
                (List) CloningUtils.cloneCollection(elements, ArrayList.class)
        );
    }

    protected Object getClonePrototype() {
        return new DefaultDecompositionAlphabet();
    }

    /**
     * Prints the list of symbols.
     */
    public String toString() {
        return getNames().toString();
    }

}
