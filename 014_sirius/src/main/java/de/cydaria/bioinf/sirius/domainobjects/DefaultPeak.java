package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

/**
 * A peak: mass (m/z) and abundance (intensity). A peak with both values 0 is empty, i.e. an
 * unused slot.
 */
@XStreamAlias("DefaultPeak")
public class DefaultPeak extends AbstractDomainObject implements Peak {

    private double mass;
    private double abundance;

    public DefaultPeak() {
    }

    public DefaultPeak(double mass, double abundance) {
        this.mass = mass;
        this.abundance = abundance;
    }

    public double getMass() {
        return mass;
    }

    public void setMass(double mass) {
        this.mass = mass;
    }

    public double getAbundance() {
        return abundance;
    }

    public void setAbundance(double abundance) {
        this.abundance = abundance;
    }

    public boolean isEmpty() {
        return mass == 0d && abundance == 0d;
    }

    @Override
    public String toString() {
        return mass + " " + abundance;
    }

    protected void cloneCollections(Object clonePrototype) throws UnableToCloneException {
    }

    /**
     * A new instance of the peak's own class (e.g. an MS2Peak), so that clones keep their type.
     */
    protected Object getClonePrototype() {
        try {
            return getClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return new DefaultPeak();
        }
    }
}
