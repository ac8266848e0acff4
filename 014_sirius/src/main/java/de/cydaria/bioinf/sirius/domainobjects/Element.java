package de.cydaria.bioinf.sirius.domainobjects;

import java.util.Comparator;
import java.util.List;

/**
 * The <code>Element</code> interface defines an element in the periodic table and it's
 *  abundance in the element isotope composition 
 */
public interface Element
{
    /**
     * A comparator comparing two elements with respect to their mass. 
     */
    public static final Comparator<Element> MassComparator = new Comparator<Element>()
    {
        public int compare (Element element, Element anotherElement)
        {
            // Only the masses at abundance rank 0 decide the order, so other isotopes have no
            // effect. Double.compare sorts NaN last and -0.0 before 0.0.
            return Double.compare( element.getMass(0), anotherElement.getMass(0) );
        }
    };
    
    /**
     * A comparator lexicographically comparing two elements with respect to their symbols. 
     */
    public static final Comparator<Element> SymbolComparator = new Comparator<Element>()
    {
        public int compare (Element element, Element anotherElement)
        {
            // This compares symbols case-sensitively by UTF-16 code units. "N" sorts before "Na",
            // and every uppercase symbol sorts before any lowercase one. A null symbol throws
            // NullPointerException.
            return element.getSymbol().compareTo( anotherElement.getSymbol() ); 
        }
    };
    
    /**
     * Gets the element symbol 
     */
    public String getSymbol();
    
    /**
     * Sets the element symbol 
     */
    public void setSymbol(String symbol);

    /**
     * Gets the element name 
     */
    public String getName();
    
    /**
     * Sets the element name 
     */
    public void setName(String name);

    /**
     * Gets the default element valence 
     */
    public Integer getValence();
    
    /**
     * Sets the default element valence 
     */
    public void setValence(Integer valence);

    /**
     * Gets the isotope distribution for this element 
     */
    public IsotopeDistribution getIsotopeDistribution();
    
    /**
     * Sets the isotope distribution for this element 
     */
    public void setIsotopeDistribution(IsotopeDistribution distribution);

    /**
     * Gets the peak list representation of the isotope distribution for this element 
     */
    public List<Peak> getIsotopicPeaks();

    /**
     * Gets the mass of the isotope with the absolute abundance rank <code>abundanceRank</code> 
     */
    public double getMass(int abundanceRank);
}
