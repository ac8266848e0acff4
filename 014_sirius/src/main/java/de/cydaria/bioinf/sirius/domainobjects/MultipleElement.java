package de.cydaria.bioinf.sirius.domainobjects;

/**
 * The <code>MultipleElement</code> class represents an element in combination 
 * with the number of its occurences. For example, H5 denotes an element H
 * multiplied by 5, which is represented by the pair of (H, 5) in 
 * <code>MultipleElement</code>. 
 */
public interface MultipleElement extends Element
{
    /**
     * Gets the number of occureneces of this <code>Element</code>.
     */
    public Integer getAmount();

    /**
     * Sets the number of occureneces of this <code>Element</code>.
     */
    public void setAmount(Integer amount);
}
