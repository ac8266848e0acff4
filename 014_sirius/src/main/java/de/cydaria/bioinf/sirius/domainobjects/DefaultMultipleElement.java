package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * An element taken a number of times, e.g. H2 or, with a negative amount, a removed ion of a
 * modification. Symbol, name, valence, isotope distribution and masses are those of one
 * particle of the wrapped element; callers multiply by the amount.
 */
@XStreamAlias("DefaultMultipleElement")
public class DefaultMultipleElement extends DefaultElement implements MultipleElement {

    private Integer amount;

    public DefaultMultipleElement(Element element, Integer amount) {
        super(element.getSymbol(), element.getName(), element.getValence(), element.getIsotopeDistribution());
        this.amount = amount;
    }

    protected DefaultMultipleElement() {
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    /** The bare symbol; the amount is shown by the callers. */
    @Override
    public String toString() {
        return getSymbol();
    }

    @Override
    protected Object getClonePrototype() {
        return new DefaultMultipleElement();
    }
}
