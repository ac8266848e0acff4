package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.utils.CloningUtils;
import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Default implementation of the compound candidate
 */
@XStreamAlias("DefaultScoredCompoundCandidate")
public class DefaultScoredCompoundCandidate extends AbstractDomainObject implements ScoredCompoundCandidate
{

    /**
     * The three fields hold the references passed in. The constructor and setters do not copy
     * them, so later changes made by the caller show up here.
     */
    private Element element;
    private List<Peak> distribution;
    private List<Double> scores;
    
    /**
     * Standard constructor taking an <tt>Element</tt>, its isotopic distribution and the
     * corresponding scoring information from the annotation algorithm.
     * @param element           the <tt>Element</tt>
     * @param distribution      the isotopic distribution
     * @param scores            the scores
     */
    public DefaultScoredCompoundCandidate (Element element, List<Peak> distribution, List<Double> scores)
    {
        this.element = element;
        this.distribution = distribution;
        this.scores = scores;
    }
    
    /**
     * Private constructor for cloning a candidate.
     */
    private DefaultScoredCompoundCandidate()
    {
        
    }
    /**
     * @see ScoredCompoundCandidate for doc
     */
    public Element getElement()
    {
        return element;
    }
    
    /**
     * @see ScoredCompoundCandidate for doc
     */
    public void setElement(Element element)
    {
        this.element = element;
    }
    
    /**
     * @see ScoredCompoundCandidate for doc
     */
    public List<Double> getScores()
    {
        return scores;
    }
    
    /**
     * @see ScoredCompoundCandidate for doc
     */
    public double getScore()
    {
        // The total score is the product of all partial scores. For example, 0.5 and 0.8 give 0.4.
        // An empty list gives 1, and any zero makes the product 0. A null list throws
        // NullPointerException.
        double product = 1;
        final Iterator<Double> iter = scores.iterator();
        while (iter.hasNext())
        {
            product *= iter.next();
        }
        return product;
    }
    
    /**
     * @see ScoredCompoundCandidate for doc
     */
    public void setScores(List<Double> scores)
    {
        this.scores = scores;
    }
    
    /**
     * @see ScoredCompoundCandidate for doc
     */
    public List<Peak> getDistribution()
    {
        return distribution;
    }
    
    /**
     * @see ScoredCompoundCandidate for doc
     */
    public void setDistribution(List<Peak> distribution)
    {
        this.distribution = distribution;
    }
    
    /**
     * @see ScoredCompoundCandidate for doc
     */
    public Object getObject() 
    {
        return getDistribution();
    }
    
    /**
     * @see ScoredCompoundCandidate for doc
     */
    public void setObject(Object object) 
    {
        // An argument that is not a List leaves the distribution unchanged. The list's element
        // type is not checked here.
        if( object instanceof List )
        {
            setDistribution( (List<Peak>) object );
        }    
    }
    
    /**
     * @see AbstractDomainObject#cloneCollections(java.lang.Object)
     */
    @Override
    protected void cloneCollections(Object clonePrototype)
        throws UnableToCloneException
    {
        ((DefaultScoredCompoundCandidate)clonePrototype).setDistribution((List)CloningUtils.cloneCollection(this.distribution, ArrayList.class));
        ((DefaultScoredCompoundCandidate)clonePrototype).setScores((List)CloningUtils.cloneCollection(this.scores, ArrayList.class));
    }
    
    /**
     * @see AbstractDomainObject#getClonePrototype()
     */
    @Override
    protected Object getClonePrototype()
    {
        // This returns an instance with no fields set. cloneCollections then gives it copies of
        // the distribution and score lists.
        return new DefaultScoredCompoundCandidate();
    }
}
