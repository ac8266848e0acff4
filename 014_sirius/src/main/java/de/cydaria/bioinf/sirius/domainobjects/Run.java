package de.cydaria.bioinf.sirius.domainobjects;

import java.util.List;

/**
 *	The <code>Run</code> interface represents a computation instance 
 *  on compounds contained in a project.
 */

public interface Run {
    public AlgorithmSettings getAlgorithmSettings();

    public void setAlgorithmSettings(AlgorithmSettings algorithmSettings);

    /**
     * This is a raw list, so the element type of compounds is not checked and callers must cast.
     */
    public List getCompounds();

    public void setCompounds(List compounds);

    public Project getProject();

    public void setProject(Project project);
}
