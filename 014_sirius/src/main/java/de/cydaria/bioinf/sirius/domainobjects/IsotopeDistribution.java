package de.cydaria.bioinf.sirius.domainobjects;

import java.util.List;

/**
 *  The IsotopeDistribution interface represents the distribution of the isotopic
 *  masses for a particular composition of elements.
 */
public interface IsotopeDistribution
{
    /**
     * Interface constants are compile-time constants that are copied into the classes using them.
     * A changed value only takes effect in classes that are recompiled.
     */
    public final static int ISOTOPE_DISTRIBUTION_SIZE = 10;

    /**
     * This is a tolerance for abundance checks, because sums of doubles rarely come out exact: 0.1
     * + 0.2 yields 0.30000000000000004.
     */
    public final static double ISOTOPE_ABUNDANCES_MAX_NORMALIZATION_ERROR = 0.001;
    
    
    /**
     * Returns the list of the distribution peaks (masses and abundances).
     * @return the list of distribution peaks
     */
    public List<Peak> getPeaks();


    /**
     * Sets the list of distribution peaks.
     * @param peaks the list of distribution peaks to set
     */
    public void setPeaks(List<Peak> peaks);

    
    /**
     * Returns the nominal mass, i.e. the integer mass, of this isotope distribution.
     * @return the nominal mass
     */
    public Integer getNominalMass();


    /**
     * Sets the nominal mass, i.e. the integer mass, of this isotope distribution.
     * @param value the nominal mass
     */
    public void setNominalMass(Integer value);
    
    
    /**
     * Returns the isotope distribution computed by folding this distribution
     * <code>n</code>-times with itself.
     * @param n the number of times to fold this distribution with itself
     * @return the isotope distribution computed by folding this distribution
     * <code>n</code>-times with itself
     */
    public IsotopeDistribution fold(int n);


    /**
     * Returns the isotope distribution computed by folding this distribution
     * with the given distribution.
     * @param anotherDistribution the distribution to fold this distribution
     * with
     * @return the isotope distribution computed by folding this distribution
     * with the given distribution
     */
    public IsotopeDistribution fold(IsotopeDistribution anotherDistribution);
    

    /**
     * Gets the mass of the isotope with the specified absolute abundance rank
     * in this distribution.
     * @param abundanceRank the absolute abundance rank of the isotope
     * @return the mass of the isotope with the specified absolute abundance rank
     * in this distribution
     */
    public double getMass(int abundanceRank);


    /**
     * Gets the abundance of the isotope with the specified absolute abundance rank
     * in this distribution.
     * @param abundanceRank the absolute abundance rank of the isotope
     * @return the abundance of the isotope with the specified absolute abundance rank
     * in this distribution
     */
    public double getAbundance(int abundanceRank);


    /**
     * Returns true if this isotope distribution does not contain any isotopes.
     * @return true if this isotope distribution does not contain any isotopes
     */
    public boolean isEmpty();


    /**
     * Returns the number of isotopes in this isotope distribution.
     * @return the number of isotopes in this isotope distribution
     */
    public int size();


    /**
     * Returns the list of abundances of all isotopes in this distribution.
     * @return the list of abundances of all isotopes in this distribution   
     */
    public List<Double> getAbundances(); 


    /**
     * Sets the list of abundances of all isotopes in this distribution.
     * @param abundances the list of abundances of all isotopes in this distribution
     */
    public void setAbundances(List<Double> abundances);
    
    
    /**
     * Returns the isotope with the specified absolute abundance rank in this
     * distribution represented by a Peak object.
     * @param rank the absolute abundance rank of the isotope to be returned
     * @return the isotope with the specified absolute abundance rank
     */
    public Peak getPeak(int rank);
 
    
    /**
     * Returns the list of masses of all isotopes in this distribution
     * in the order of absolute rank.
     * @return the list of masses of all isotopes in this distribution
     */
    public List<Double> getMasses(); 

}
