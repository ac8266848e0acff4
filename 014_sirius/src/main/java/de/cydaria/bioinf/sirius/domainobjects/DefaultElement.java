/*
 * Represents a single element by symbol, name, valence and isotope distribution, and is the base
 * class that DefaultComposedElement extends. Masses and isotopic peaks are read from the stored
 * distribution, so both need a distribution set first.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("DefaultElement")
public class DefaultElement extends AbstractDomainObject implements Element {

    private String symbol;
    private String name;
    private Integer valence;
    private IsotopeDistribution isotopes;

    /**
     * Uses the symbol as the name, valence 0 and no isotope distribution.
     */
    public DefaultElement(String symbol) {
        this(symbol, symbol, 0, null);
    }

    public DefaultElement(String symbol, String name) {
        this(symbol, name, 0, null);
    }

    public DefaultElement(String symbol, IsotopeDistribution isotopes) {
        this(symbol, symbol, 0, isotopes);
    }

    public DefaultElement(String symbol, String name, Integer valence, IsotopeDistribution isotopes) {
        this.symbol = symbol;
        this.name = name;
        this.valence = valence;
        this.isotopes = isotopes;
    }
    
    protected DefaultElement() {
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getValence() {
        return valence;
    }

    public void setValence(Integer valence) {
        this.valence = valence;
    }

    public IsotopeDistribution getIsotopeDistribution() {
        return isotopes;
    }

    public void setIsotopeDistribution(IsotopeDistribution isotopes) {
        this.isotopes = isotopes;
    }

    /**
     * Returns the mass of the isotope at the given index of the distribution, and throws
     * NullPointerException if no distribution is set.
     */
    public double getMass(int index) {
        return getIsotopeDistribution().getMass(index);
    }

    /**
     * Creates a new Peak through the factory for each distribution entry whose peak is not empty,
     * keeping the distribution order.
     */
    public List<Peak> getIsotopicPeaks() {
        List<Peak> nonEmptyPeaks = new ArrayList<Peak>();
        IsotopeDistribution distribution = getIsotopeDistribution();
        for (int i=0; i < distribution.size(); i++) {
            if (!distribution.getPeak(i).isEmpty()) 
            	nonEmptyPeaks.add(ComponentManager.getDomainObjectFactory().createPeak(distribution.getMass(i), distribution.getAbundance(i)));
        }
        return nonEmptyPeaks;
    }

    public String toString() {
        return symbol;
    }

    /**
     * Nothing to copy, since this class holds no collections.
     */
    protected void cloneCollections(Object clonePrototype)
            throws UnableToCloneException {  }

    /**
     * Empty prototype for cloning, made with the protected constructor.
     */
    protected Object getClonePrototype() {
        return new DefaultElement();
    }
    

}
