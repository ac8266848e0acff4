package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import de.cydaria.bioinf.sirius.utils.CloningUtils;
import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

import java.util.ArrayList;
import java.util.List;

/**
 * An identification analysis of a project: the compounds analysed and the algorithm settings.
 */
@XStreamAlias("DefaultRun")
public class DefaultRun extends AbstractDomainObject implements Run {

    /**
     * Back reference to the project holding this run. Like PolymerRun's, it is not written by
     * XStream and takes no part in equality, so that the project-run cycle is not followed.
     */
    @XStreamOmitField
    private Project project;
    private List compounds = new ArrayList();
    private AlgorithmSettings algorithmSettings;

    public DefaultRun(List compounds, Project project, AlgorithmSettings algorithmSettings) {
        this.compounds = compounds;
        this.project = project;
        this.algorithmSettings = algorithmSettings;
    }

    private DefaultRun() {
    }

    public AlgorithmSettings getAlgorithmSettings() {
        return algorithmSettings;
    }

    public void setAlgorithmSettings(AlgorithmSettings algorithmSettings) {
        this.algorithmSettings = algorithmSettings;
    }

    public List getCompounds() {
        return compounds;
    }

    public void setCompounds(List compounds) {
        this.compounds = compounds;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    protected void cloneCollections(Object clonePrototype) throws UnableToCloneException {
        ((DefaultRun) clonePrototype).compounds = (List) CloningUtils.cloneCollection(compounds, ArrayList.class);
    }

    protected Object getClonePrototype() {
        return new DefaultRun();
    }
}
