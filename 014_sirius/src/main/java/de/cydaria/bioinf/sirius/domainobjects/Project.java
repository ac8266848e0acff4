package de.cydaria.bioinf.sirius.domainobjects;

import java.util.List;

/**
 *	The <code>Project</code> interface represents a project with its peaks, settings and runs.
 */
public interface Project{
	/**
	 * This is the name a project gets when none is given.
	 */
	public static final String UNKNOWN_NAME = "Unnamed Project";
	
    /**
     * Gets the name of the <code>Project</code>. 
     * @return Name of the <code>Project</code>.
     */
    public String getName();

    /**
     * Sets the name of the <code>Project</code>.
     */
    public void setName(String name);

    public MassSpectrometerSettings getMsSettings();

    public void setMsSettings(MassSpectrometerSettings msSettings);

    public List<Peak> getPeaks();

    public void setPeaks(List<Peak> peaks);
    
    /**
     * This is a raw list because addRun accepts both Run and PolymerRun objects.
     */
    public List getRuns();

    public void setRuns(List runs);

    public void addRun(Run run);

    /**
     * The overload is chosen by the argument's static type at compile time.
     */
    public void addRun(PolymerRun run);
}
