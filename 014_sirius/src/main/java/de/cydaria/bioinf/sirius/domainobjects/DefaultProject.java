/*
 * Holds a project's name, measured peaks, mass spectrometer settings and one raw list of analyses
 * that takes both Run and PolymerRun objects. The list getters replace a null field with an empty
 * list and keep it, and getName falls back to UNKNOWN_NAME, so readers such as the exporters need
 * no null checks. cloneCollections gives the clone lists made by CloningUtils.cloneCollection
 * instead of the original's fields.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.utils.CloningUtils;
import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

import java.util.ArrayList;
import java.util.List;

/**
 * A project: a named peak list measured with given mass spectrometer settings, and the analyses
 * (runs and polymer runs) made on it.
 */
@XStreamAlias("DefaultProject")
public class DefaultProject extends AbstractDomainObject implements Project {

    private String name;
    private List<Peak> peaks = new ArrayList<Peak>();
    private MassSpectrometerSettings msSettings;
    private List runs = new ArrayList();

    public DefaultProject(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public DefaultProject(String name, List peaks, MassSpectrometerSettings msSettings) {
        this.name = name;
        // Copies the given list, so later changes to the caller's list do not reach the project;
        // null gives an empty list.
        this.peaks = peaks != null ? new ArrayList<Peak>(peaks) : new ArrayList<Peak>();
        this.msSettings = msSettings;
    }

    private DefaultProject() {
    }

    /** The name, or {@link Project#UNKNOWN_NAME} if there is none. */
    public String getName() {
        return name != null ? name : UNKNOWN_NAME;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MassSpectrometerSettings getMsSettings() {
        return msSettings;
    }

    public void setMsSettings(MassSpectrometerSettings msSettings) {
        this.msSettings = msSettings;
    }

    public List<Peak> getPeaks() {
        // A null field, e.g. after setPeaks(null), is replaced and stored, so later adds stay in
        // the project.
        if (peaks == null) {
            peaks = new ArrayList<Peak>();
        }
        return peaks;
    }

    public void setPeaks(List<Peak> peaks) {
        // Keeps the given list itself, unlike the constructor, which copies it.
        this.peaks = peaks;
    }

    public List getRuns() {
        if (runs == null) {
            runs = new ArrayList();
        }
        return runs;
    }

    public void setRuns(List runs) {
        this.runs = runs;
    }

    @SuppressWarnings("unchecked")
    public void addRun(Run run) {
        // Adds through getRuns so a null list is replaced first.
        getRuns().add(run);
    }

    @SuppressWarnings("unchecked")
    public void addRun(PolymerRun run) {
        getRuns().add(run);
    }

    @Override
    public String toString() {
        return getName();
    }

    @SuppressWarnings("unchecked")
    protected void cloneCollections(Object clonePrototype) throws UnableToCloneException {
        DefaultProject clone = (DefaultProject) clonePrototype;
        clone.peaks = (List<Peak>) CloningUtils.cloneCollection(peaks, ArrayList.class);
        clone.runs = (List) CloningUtils.cloneCollection(runs, ArrayList.class);
    }

    protected Object getClonePrototype() {
        return new DefaultProject();
    }
}
