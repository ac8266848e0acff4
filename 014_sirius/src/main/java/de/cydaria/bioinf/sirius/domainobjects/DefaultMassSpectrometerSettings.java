/*
 * Holds the spectrometer settings that the identification step reads: IdentificationRunTask takes
 * the mass error and its unit from here to set the tolerance for each neutral mass. Both
 * modification lists are kept in the order given and are copied into new lists when the settings
 * are cloned.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.utils.CloningUtils;
import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the mass spectrometer: the modifications expected, the rarer ones offered when
 * adding a modification, the ion mode, the mass error (with its unit ppm, Da or amu) and the
 * abundance error in percent.
 */
@XStreamAlias("DefaultMassSpectrometerSettings")
public class DefaultMassSpectrometerSettings extends AbstractDomainObject implements MassSpectrometerSettings {

    /**
     * The constructor stores the caller's list itself, not a copy, so later changes to that list
     * show up here.
     */
    private List<MassSpectrometerModification> modifications = new ArrayList<MassSpectrometerModification>();
    /**
     * The public constructor never sets this list, so it starts empty.
     */
    private List<MassSpectrometerModification> rareModifications = new ArrayList<MassSpectrometerModification>();
    private boolean ionizationModePositive;
    private Double massError;
    /**
     * Only the exact string "ppm" makes IdentificationRunTask scale the error by the mass: 5 ppm
     * at mass 500 gives 5 × 1e-6 × 500 = 0.0025; any other unit is taken as an absolute mass
     * tolerance.
     */
    private String massErrorUnits;
    private Double abundanceError;

    /**
     * The double arguments are autoboxed into the Double fields.
     */
    @SuppressWarnings("unchecked")
    public DefaultMassSpectrometerSettings(List modifications, boolean ionizationModePositive, double massError, String massErrorUnits, double abundanceError) {
        this.modifications = modifications;
        this.ionizationModePositive = ionizationModePositive;
        this.massError = massError;
        this.massErrorUnits = massErrorUnits;
        this.abundanceError = abundanceError;
    }

    /**
     * Used by getClonePrototype, so the field initializers give the prototype empty lists.
     */
    private DefaultMassSpectrometerSettings() {
    }

    public List<MassSpectrometerModification> getModifications() {
        return modifications;
    }

    public void setModifications(List<MassSpectrometerModification> modifications) {
        this.modifications = modifications;
    }

    /**
     * A null list is replaced by a new empty one, which is stored so that additions made through
     * the returned list persist.
     */
    public List<MassSpectrometerModification> getRareModifications() {
        if (rareModifications == null) {
            rareModifications = new ArrayList<MassSpectrometerModification>();
        }
        return rareModifications;
    }

    public void setRareModifications(List<MassSpectrometerModification> rareModifications) {
        this.rareModifications = rareModifications;
    }

    public boolean isIonizationModePositive() {
        return ionizationModePositive;
    }

    public void setIonizationModePositive(boolean ionModePositive) {
        this.ionizationModePositive = ionModePositive;
    }

    /**
     * Must not be null when a run is identified, because IdentificationRunTask unboxes it into a
     * double.
     */
    public Double getMassError() {
        return massError;
    }

    public void setMassError(Double massError) {
        this.massError = massError;
    }

    public String getMassErrorUnits() {
        return massErrorUnits;
    }

    public void setMassErrorUnits(String massErrorUnits) {
        this.massErrorUnits = massErrorUnits;
    }

    public Double getAbundanceError() {
        return abundanceError;
    }

    public void setAbundanceError(Double abundanceError) {
        this.abundanceError = abundanceError;
    }

    /**
     * Both lists are copied into new ArrayLists, so adding or removing entries on the clone leaves
     * this object's lists unchanged.
     */
    @SuppressWarnings("unchecked")
    protected void cloneCollections(Object clonePrototype) throws UnableToCloneException {
        DefaultMassSpectrometerSettings clone = (DefaultMassSpectrometerSettings) clonePrototype;
        clone.modifications = (List<MassSpectrometerModification>) CloningUtils.cloneCollection(modifications, ArrayList.class);
        clone.rareModifications = (List<MassSpectrometerModification>) CloningUtils.cloneCollection(rareModifications, ArrayList.class);
    }

    protected Object getClonePrototype() {
        return new DefaultMassSpectrometerSettings();
    }
}
