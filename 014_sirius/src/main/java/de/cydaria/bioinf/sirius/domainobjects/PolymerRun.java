package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import de.cydaria.bioinf.sirius.utils.CloningUtils;
import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

import java.util.ArrayList;
import java.util.List;

/**
 * A polymer computation run on a project.
 */
@XStreamAlias("PolymerRun")
public class PolymerRun extends AbstractDomainObject
{
    /**
     * XStream does not write this field. After loading, project is null until setProject is
     * called.
     */
    @XStreamOmitField
    private Project project;
    
    private List<HomologuesSeries> homSeriesList;
    
    private PolymerAlgorithmSettings algorithmSettings;
    
    /**
     * setHomologuesSeriesList raises this flag and newHomologuesSeriesAvailable clears it.
     */
    private boolean newSeries = false;
    
    /**
     * Standard constructor.
     */
    public PolymerRun()
    {
    }
    
    public PolymerRun(Project project, PolymerAlgorithmSettings algorithmSettings)
    {
    	this.project = project;
    	this.algorithmSettings = algorithmSettings;
    }
    
    /**
     * Gets the polymer algorithm settings of this run.
     */
    public PolymerAlgorithmSettings getAlgorithmSettings()
    {
        return algorithmSettings;
    }
    
    /**
     * Sets the polymer algorithm settings of this run.
     */
    public void setAlgorithmSettings(PolymerAlgorithmSettings algorithmSettings)
    {
        this.algorithmSettings = algorithmSettings;
    }
    
    /**
     * Sets the list of all HomologuesSeries computed in one run.
     *
     * @param homSeries List of all HomologuesSeries computed in one run.
     */
    public void setHomologuesSeriesList(List<HomologuesSeries> homSeries)
    {
        this.homSeriesList = homSeries;
        // Every call raises the flag, even with null or with the list already stored.
        newSeries = true;
    }
    
    /**
     * Gets the list of all HomologuesSeries computed in one run.
     *
     * @return List of all HomologuesSeries computed in one run.
     */
    public List<HomologuesSeries> getHomologuesSeriesList()
    {
        return homSeriesList;
    }
    
    /**
     * Sets a flag that new Series are available to be retrieved.
     *
     * @param value the flag value
     */
    public void setNewHomologuesSeriesAvailable(boolean value)
    {
        this.newSeries = value;
    }
    
    /**
     * Gets a flags that indicates whether a new series are available
     * to be retrieved using the method <code>getHomologuesSeriesList()</code>
     * for instance. The flag is reset by this call.
     *
     * @return the flag value
     */
    public boolean newHomologuesSeriesAvailable()
    {
        // Reading the flag also clears it. Only the first call after a set returns true, and later
        // calls return false until the next set.
        if (newSeries)
        {
            newSeries  = false;
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Gets the project this run belongs to.
     */
    public Project getProject()
    {
        return project;
    }
    
    /**
     * Sets the project this run belongs to.
     */
    public void setProject(Project project)
    {
        this.project = project;
    }
    
    /**
     * @see AbstractDomainObject for doc
     */
    @Override
    protected void cloneCollections(Object clonePrototype)
        throws UnableToCloneException
    {
        ((PolymerRun)clonePrototype).setHomologuesSeriesList((List)CloningUtils.cloneCollection(this.homSeriesList,ArrayList.class));
    }
    
    /**
     * @see AbstractDomainObject for doc
     */
    @Override
    protected Object getClonePrototype()
    {
        // The prototype has no project and no settings. The cloned series list is stored through
        // setHomologuesSeriesList, so a clone reports new series available.
        return new PolymerRun();
    }
    
    /**
     * @see AbstractDomainObject for doc
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(super.toString());
        // The series list is appended only when it is not null.
        if (homSeriesList != null)
        {
        	sb.append(" ");
        	sb.append(homSeriesList.toString());
        }
        return sb.toString();
    }
}
