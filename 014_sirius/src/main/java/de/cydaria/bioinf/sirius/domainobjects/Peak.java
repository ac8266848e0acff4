package de.cydaria.bioinf.sirius.domainobjects;

import java.util.Comparator;

/**
 * The Peak interface represents a measured peak, consisting of a mass and abundance.
 */
public interface Peak
{
    /**
     * A comparator comaring to peak only with respect to their masses.
     */
    public final static Comparator<Peak> MassComparator = new Comparator<Peak> ()
    {
        public int compare(Peak peak1, Peak peak2)
        {
            // Double.compare sorts NaN after all numbers and -0.0 before 0.0, unlike the <
            // operator.
            return Double.compare(peak1.getMass(), peak2.getMass());
        }
    };

    /**
     * A comparator comparing two peaks by their masses and, on equal masses, by their abundances.
     */
    public final static Comparator<Peak> MassAndAbundanceComparator = new Comparator<Peak> ()
    {
        public int compare(Peak peak1, Peak peak2)
        {
            int result = Double.compare(peak1.getMass(), peak2.getMass());
            // Peaks with equal mass are ordered by abundance. Only peaks equal in both mass and
            // abundance compare as 0.
            if (result == 0)
                result = Double.compare(peak1.getAbundance(), peak2.getAbundance());
            return result; 
        }
    };
    
    /**
     * A comparator comaring to peak only with respect to their abundance.
     */
    public static final Comparator<Peak> AbundanceComparator = new Comparator<Peak>()
    {
        public int compare (Peak peak1, Peak peak2)
        {
            // Peaks are ordered ascending by abundance, so the most intense peak sorts last.
            return Double.compare(peak1.getAbundance(), peak2.getAbundance());
        }
    };
    
    
    /**
     * Gets the abundance of the peak.
     * @return the abundance of the peak
     */
    public double getAbundance();


    /**
     * Sets the abundance of the peak.
     * @param abundance the abundance of the peak
     */
    public void setAbundance(double abundance);


    /**
     * Gets the mass of the peak.
     * @return the mass of the peak
     */
    public double getMass();


    /**
     * Sets the mass of the peak.
     * @param mass the mass of the peak
     */
    public void setMass(double mass);


    /**
     * Returns a boolean value indicating whether all the properties of
     * this peak have default values. 
     * @return true if all the properties of this peak have default values
     */
    public boolean isEmpty();
}
