package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.BioChemicalConstants;
import de.cydaria.bioinf.sirius.utils.CloningUtils;
import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

import java.util.ArrayList;
import java.util.List;

/**
 * An ionisation modification of the molecule M, e.g. [M+H]+, [M+Na]+, [2M+H]+ or [M-H]-: the
 * ions added (positive amount) or removed (negative amount), the charge, the ion mode, the
 * number of molecules, the intrinsic charge of M and the type (adduct or fragment).
 */
@XStreamAlias("DefaultMassSpectrometerModification")
public class DefaultMassSpectrometerModification extends AbstractDomainObject implements MassSpectrometerModification {

    private List<MultipleElement> ions = new ArrayList<MultipleElement>();
    private int charge;
    private boolean ionModePositive;
    private int numberMolecules;
    private int intrinsic;
    private int type;

    @SuppressWarnings("unchecked")
    public DefaultMassSpectrometerModification(List ions, int charge, boolean ionModePositive, int numberMolecules, int intrinsic, int type) {
        this.ions = ions;
        this.charge = charge;
        this.ionModePositive = ionModePositive;
        this.numberMolecules = numberMolecules;
        this.intrinsic = intrinsic;
        this.type = type;
    }

    private DefaultMassSpectrometerModification() {
    }

    public List<MultipleElement> getIons() {
        return ions;
    }

    @SuppressWarnings("unchecked")
    public void setIons(List ions) {
        this.ions = ions;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public boolean isIonModePositive() {
        return ionModePositive;
    }

    public void setIonModePositive(boolean ionModePositive) {
        this.ionModePositive = ionModePositive;
    }

    public int getNumberMolecules() {
        return numberMolecules;
    }

    public void setNumberMolecules(int numberMolecules) {
        this.numberMolecules = numberMolecules;
    }

    public int getIntrinsic() {
        return intrinsic;
    }

    public void setIntrinsic(int intrinsic) {
        this.intrinsic = intrinsic;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Mass the modification adds to the molecule(s): the signed sum of the ion masses, less the
     * electrons lost for a positive charge (plus those gained for a negative one). The neutral
     * mass of a peak at m/z m is m·z − getMass() for one molecule.
     */
    public double getMass() {
        double mass = 0;
        for (MultipleElement ion : ions) {
            mass += ion.getAmount() * ion.getMass(0);
        }
        double electrons = BioChemicalConstants.ELECTRON_MASS_AMU * Math.abs(charge);
        return ionModePositive ? mass - electrons : mass + electrons;
    }

    /** Isotope distribution of the added ions. */
    public IsotopeDistribution getIsotopeDistribution() {
        IsotopeDistribution distribution = new DefaultIsotopeDistribution();
        for (MultipleElement ion : ions) {
            if (ion.getAmount() > 0) {
                distribution = distribution.fold(ion.getIsotopeDistribution().fold(ion.getAmount()));
            }
        }
        return distribution;
    }

    /** Mass of the removed ions (a positive number). */
    public double getRemovedIonsMass() {
        double mass = 0;
        for (MultipleElement ion : ions) {
            if (ion.getAmount() < 0) {
                mass += -ion.getAmount() * ion.getMass(0);
            }
        }
        return mass;
    }

    /** The label, e.g. [M+H]+, [2M+Na]+, [M+2H]2+ or [M-H]-. */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("[");
        if (numberMolecules > 1) {
            s.append(numberMolecules);
        }
        s.append('M');
        for (MultipleElement ion : ions) {
            int amount = ion.getAmount();
            s.append(amount < 0 ? '-' : '+');
            if (Math.abs(amount) > 1) {
                s.append(Math.abs(amount));
            }
            s.append(ion.getSymbol());
        }
        s.append(']');
        if (Math.abs(charge) > 1) {
            s.append(Math.abs(charge));
        }
        s.append(ionModePositive ? CATION_SYMBOL : ANION_SYMBOL);
        return s.toString();
    }

    /**
     * Orders by label, then by the remaining properties, so that only equal modifications
     * compare as 0.
     */
    public int compareTo(Object o) {
        DefaultMassSpectrometerModification other = (DefaultMassSpectrometerModification) o;
        int result = toString().compareTo(other.toString());
        if (result == 0) result = Integer.compare(charge, other.charge);
        if (result == 0) result = Boolean.compare(ionModePositive, other.ionModePositive);
        if (result == 0) result = Integer.compare(numberMolecules, other.numberMolecules);
        if (result == 0) result = Integer.compare(intrinsic, other.intrinsic);
        if (result == 0) result = Integer.compare(type, other.type);
        if (result == 0) result = Double.compare(getMass(), other.getMass());
        if (result == 0 && !equals(other)) result = Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
        return result;
    }

    @SuppressWarnings("unchecked")
    protected void cloneCollections(Object clonePrototype) throws UnableToCloneException {
        ((DefaultMassSpectrometerModification) clonePrototype).ions = (List<MultipleElement>) CloningUtils.cloneCollection(ions, ArrayList.class);
    }

    protected Object getClonePrototype() {
        return new DefaultMassSpectrometerModification();
    }
}
