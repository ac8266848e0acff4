package de.cydaria.bioinf.sirius.domainobjects;

import java.util.List;

/**
 * A formula built from other elements. SumformulaParser returns one with a null element list for
 * unparseable input, so getElements may return null.
 */
public interface ComposedElement extends Element {

	public List<Element> getElements();
	public void setElements(List<Element> elements);
	
	public String getSequence();
	public void setSequence(String sequence);
	
	public IsotopeDistribution updateIsotopeDistribution();
	public Double updateDBE();
	
	/**
	 * SumformulaParser calls this after building the list, passing the project's atom order.
	 */
	public String updateSequence(List<String> atomsOrderInChemicalSequence);
	
	/**
	 * add the elements together, ignoring there order
	 * if the elements have the same amount of atoms
	 * @param element
	 * @return new ComposedElement
	 */
	public Element add(Element element);
	/**
	 * substract the elements, ignoring there order.
	 * if the second element doesn't have less atoms 
	 * than the first one, then a new ComposedElement with
	 * negative values will be created.
	 * @param element
	 * @return new ComposedElement
	 */
	public Element substract(Element element);
	
	public Double getDBE();
}
