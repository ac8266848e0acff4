package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.utils.CloningUtils;
import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

import java.util.ArrayList;
import java.util.List;

/**
 * Isotope distribution of an element or compound. Slot i holds the isotope peaks of nominal
 * mass M+i (M = nominal mass of the lightest isotope): its absolute (abundance-weighted) mass
 * and its abundance; a slot without isotopes has mass and abundance 0. Abundances sum to 1.
 * <p>
 * The distribution without slots is the neutral element of {@link #fold(IsotopeDistribution)}.
 * Folding convolves two distributions slot by slot, keeps at most
 * {@link IsotopeDistribution#ISOTOPE_DISTRIBUTION_SIZE} slots and normalises the abundances.
 */
@XStreamAlias("DefaultIsotopeDistribution")
public class DefaultIsotopeDistribution extends AbstractDomainObject implements IsotopeDistribution {

    private Integer nominalMass;
    private List<Double> masses = new ArrayList<Double>();
    private List<Double> abundances = new ArrayList<Double>();

    public DefaultIsotopeDistribution() {
    }

    /**
     * @param values one {mass, abundance} pair per slot (absolute masses)
     */
    public DefaultIsotopeDistribution(Integer nominalMass, double[][] values) {
        this.nominalMass = nominalMass;
        for (double[] value : values) {
            masses.add(value[0]);
            abundances.add(value[1]);
        }
    }

    /**
     * @param peaks one peak per slot (absolute masses)
     */
    public DefaultIsotopeDistribution(Integer nominalMass, List<Peak> peaks) {
        this.nominalMass = nominalMass;
        for (Peak peak : peaks) {
            masses.add(peak.getMass());
            abundances.add(peak.getAbundance());
        }
    }

    public Integer getNominalMass() {
        return nominalMass;
    }

    public void setNominalMass(Integer value) {
        this.nominalMass = value;
    }

    /** n-fold convolution with itself; n = 0 gives the neutral distribution. */
    public IsotopeDistribution fold(int n) {
        IsotopeDistribution result = new DefaultIsotopeDistribution();
        IsotopeDistribution power = this;
        while (n > 0) {
            if ((n & 1) == 1) {
                result = result.fold(power);
            }
            n >>= 1;
            if (n > 0) {
                power = power.fold(power);
            }
        }
        return result;
    }

    /** Convolution with another distribution. */
    public IsotopeDistribution fold(IsotopeDistribution other) {
        if (other == null || other.size() == 0) {
            return copy();
        }
        if (size() == 0) {
            return ((DefaultIsotopeDistribution) toDefault(other)).copy();
        }
        int size = Math.min(ISOTOPE_DISTRIBUTION_SIZE, size() + other.size() - 1);
        double[] abundance = new double[size];
        double[] weightedMass = new double[size];
        for (int i = 0; i < size(); i++) {
            for (int j = 0; j < other.size() && i + j < size; j++) {
                double a = getAbundance(i) * other.getAbundance(j);
                if (a > 0) {
                    abundance[i + j] += a;
                    weightedMass[i + j] += a * (getMass(i) + other.getMass(j));
                }
            }
        }
        double sum = 0;
        for (double a : abundance) {
            sum += a;
        }
        DefaultIsotopeDistribution result = new DefaultIsotopeDistribution();
        Integer otherNominal = other.getNominalMass();
        result.nominalMass = (nominalMass == null ? 0 : nominalMass) + (otherNominal == null ? 0 : otherNominal);
        for (int k = 0; k < size; k++) {
            result.masses.add(abundance[k] > 0 ? weightedMass[k] / abundance[k] : 0d);
            result.abundances.add(abundance[k] > 0 ? abundance[k] / sum : 0d);
        }
        return result;
    }

    private static IsotopeDistribution toDefault(IsotopeDistribution d) {
        if (d instanceof DefaultIsotopeDistribution) {
            return d;
        }
        DefaultIsotopeDistribution copy = new DefaultIsotopeDistribution();
        copy.nominalMass = d.getNominalMass();
        copy.masses.addAll(d.getMasses());
        copy.abundances.addAll(d.getAbundances());
        return copy;
    }

    private DefaultIsotopeDistribution copy() {
        DefaultIsotopeDistribution copy = new DefaultIsotopeDistribution();
        copy.nominalMass = nominalMass;
        copy.masses.addAll(masses);
        copy.abundances.addAll(abundances);
        return copy;
    }

    /** Absolute mass of slot i. */
    public double getMass(int abundanceRank) {
        return masses.get(abundanceRank);
    }

    public double getAbundance(int abundanceRank) {
        return abundances.get(abundanceRank);
    }

    /** True if the distribution has no peak with an abundance. */
    public boolean isEmpty() {
        for (Double a : abundances) {
            if (a != null && a > 0) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return masses.size();
    }

    public List<Double> getAbundances() {
        return abundances;
    }

    public void setAbundances(List<Double> abundances) {
        this.abundances = abundances;
    }

    /** Absolute masses of the slots (the live list). */
    public List<Double> getMasses() {
        return masses;
    }

    /** Slot i as a peak with its absolute mass; an empty slot gives an empty peak. */
    public Peak getPeak(int rank) {
        return new DefaultPeak(masses.get(rank), abundances.get(rank));
    }

    /**
     * The slots as peaks whose masses are offsets from the mass of slot 0 (0 for slot 0 and for
     * empty slots).
     */
    public List<Peak> getPeaks() {
        List<Peak> peaks = new ArrayList<Peak>();
        double base = size() > 0 ? masses.get(0) : 0d;
        for (int i = 0; i < size(); i++) {
            double offset = abundances.get(i) > 0 ? masses.get(i) - base : 0d;
            peaks.add(new DefaultPeak(offset, abundances.get(i)));
        }
        return peaks;
    }

    /**
     * Sets the slots from peaks as {@link #getPeaks()} gives them: masses are offsets from the
     * current mass of slot 0 (absolute masses when the distribution is still empty).
     */
    public void setPeaks(List<Peak> peaks) {
        double base = size() > 0 ? masses.get(0) : 0d;
        List<Double> newMasses = new ArrayList<Double>();
        List<Double> newAbundances = new ArrayList<Double>();
        for (Peak peak : peaks) {
            newMasses.add(peak.getAbundance() > 0 ? base + peak.getMass() : 0d);
            newAbundances.add(peak.getAbundance());
        }
        masses = newMasses;
        abundances = newAbundances;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            s.append(i == 0 ? "" : ", ").append(masses.get(i)).append(':').append(abundances.get(i));
        }
        return "[" + s + "]";
    }

    @SuppressWarnings("unchecked")
    protected void cloneCollections(Object clonePrototype) throws UnableToCloneException {
        DefaultIsotopeDistribution clone = (DefaultIsotopeDistribution) clonePrototype;
        clone.masses = (List<Double>) CloningUtils.cloneCollection(masses, ArrayList.class);
        clone.abundances = (List<Double>) CloningUtils.cloneCollection(abundances, ArrayList.class);
    }

    protected Object getClonePrototype() {
        return new DefaultIsotopeDistribution();
    }
}
