/*
 * Models a chemical formula built from a list of component elements, each either a bare element or
 * a MultipleElement carrying an amount. The update methods recompute values from that list and
 * store them on this object: the formula text, the isotope distribution and the DBE value. add and
 * substract never change this object. They flatten both operands into symbol/count pairs, combine
 * the counts and build a fresh composed element through the shared factory and data service.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.utils.CloningUtils;
import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *         An element composed of other (possibly multiple) elements.
 */

@XStreamAlias("DefaultComposedElement")
public class DefaultComposedElement extends DefaultElement implements ComposedElement {

	/**
	 * Components in formula order; a component that is not a MultipleElement counts as amount 1.
	 */
	private List<Element> elements = new ArrayList<Element>();
	/**
	 * Formula text; null until passed to the constructor, set, or rebuilt by updateSequence, and
	 * returned as is by toString.
	 */
	private String sequence;
	/**
	 * Null until updateDBE runs; getDBE returns the last computed value.
	 */
	private Double dbe;

	/**
	 * Keeps the caller's list itself, so later changes to that list show up here; the sequence
	 * stays null.
	 */
	public DefaultComposedElement(List<Element> elements) {
		this.elements = elements;
	}

	public DefaultComposedElement(List<Element> elements, String sequence) {
		this.elements = elements;
		this.sequence = sequence;
	}
	
	/**
	 * Used by getClonePrototype to get an empty instance whose element list cloneCollections then
	 * fills.
	 */
	protected DefaultComposedElement() {		
	}

	/**
	 * Writes first the components matching elementsOrderInSequence, in that order, then any
	 * unmatched components in list order, with an amount only when it is above 1. Example: order
	 * [C, H, O] with components [H x2, O, C] gives CH2O. The result is also stored as the
	 * sequence.
	 */
	public String updateSequence(List<String> elementsOrderInSequence) {
		StringBuffer appendingSequence = new StringBuffer();
		// Works on a copy so matched components can be removed, which writes each one once and
		// leaves the real list intact.
		List<Element> elementsShallowCopy = new ArrayList<Element>(elements);
		Iterator<String> iterator = elementsOrderInSequence.iterator();
		while (iterator.hasNext()) {
			String symbol = iterator.next();
			Iterator<Element> it = elementsShallowCopy.iterator();
			while (it.hasNext()) {
				Element element = it.next();
				if (symbol.equals(element.getSymbol())) {
					appendingSequence.append(symbol);
					if (element instanceof MultipleElement && ((MultipleElement) element).getAmount() > 1) {
						appendingSequence.append(((MultipleElement) element).getAmount());
					}
					// Only the first component with the symbol is taken; break moves on to the
					// next symbol of the order.
					it.remove();
					break;
				}
			}
		}
		// Components whose symbols are not in the order list are appended as they stand in the
		// list.
		Iterator<Element> it = elementsShallowCopy.iterator();
		while (it.hasNext()) {
			Element subElement = it.next();
			appendingSequence.append(subElement.getSymbol());
			if (subElement instanceof MultipleElement && ((MultipleElement) subElement).getAmount() > 1) {
				appendingSequence.append(((MultipleElement) subElement).getAmount());
			}
		}
		setSequence(appendingSequence.toString());
		return appendingSequence.toString();
	}

	/**
	 * Starts from a new distribution from the factory and folds in each component's distribution,
	 * after folding that with the component's amount (1 for a bare element). The result is stored
	 * on this element and returned.
	 */
	public  IsotopeDistribution updateIsotopeDistribution() {
		IsotopeDistribution distribution = ComponentManager.getDomainObjectFactory().createIsotopeDistribution();
        Element element;
        IsotopeDistribution elementDistribution;
        Iterator<Element> iter = elements.iterator();
        while (iter.hasNext()) {
            element = iter.next();
            elementDistribution = element.getIsotopeDistribution();
            int abundance=1;
            if (element instanceof MultipleElement)
                abundance = ((MultipleElement)element).getAmount();
            distribution = distribution.fold(elementDistribution.fold(abundance));
        }		
		setIsotopeDistribution(distribution);
		return distribution;
	}

	/**
	 * Computes 1 plus the sum over components of (valence/2 - 1) times amount. Example: a
	 * component of valence 4 with amount 6 and one of valence 1 with amount 6 give 1 + 6 - 3 = 4.
	 * A nested composed component has valence 0, so it adds -1 for each unit of amount.
	 */
	@Override
	public Double updateDBE() {
		this.dbe = 1.;
        Element element;
        int amount;
        Iterator<Element> it = elements.iterator();
        while (it.hasNext()) {
            element = it.next();
            amount= 1;
            if (element instanceof MultipleElement)
                amount = ((MultipleElement)element).getAmount();
            this.dbe +=  (0.5*element.getValence() -1)*amount;
        }		
		return this.dbe;
	}

	/**
	 * Returns a new composed element whose counts are the sums of both operands; an argument that
	 * is not composed counts as one entry with its amount. The argument's symbols come first,
	 * merged or new, then this element's unmatched symbols. Example: C2H4 plus H2O yields H6, O,
	 * C2.
	 */
	@Override
	public Element add(Element element) {
		List<Object[]> result = new ArrayList<Object[]>();

		// Each entry is {symbol, count}, where count is the MultipleElement amount or 1.
		List<Object[]> thisAtoms = new ArrayList<Object[]>();
		List<Object[]> otherAtoms = new ArrayList<Object[]>();
		for (Element _element : this.getElements()) {
			Object[] elementArray = new Object[]{
					_element.getSymbol(),
					(_element instanceof MultipleElement ? ((MultipleElement) _element).getAmount() : 1)
			};
			thisAtoms.add(elementArray);
		}
		if (element instanceof ComposedElement) {
			for (Element _element : ((ComposedElement) element).getElements()) {
				Object[] elementArray = new Object[]{
						_element.getSymbol(),
						(_element instanceof MultipleElement ? ((MultipleElement) _element).getAmount() : 1)
				};
				otherAtoms.add(elementArray);
			}
		} else {
			Object[] elementArray = new Object[]{
					element.getSymbol(),
					(element instanceof MultipleElement ? ((MultipleElement) element).getAmount() : 1)
			};
			otherAtoms.add(elementArray);
		}
		for (Object[] otherAtom : otherAtoms) {
			boolean found = false;
			for (Object[] thisAtom : thisAtoms) {
				if (!thisAtom[0].equals(otherAtom[0])) continue;
				Object[] elementArray = new Object[]{
						thisAtom[0],
						((Integer) thisAtom[1] + (Integer) otherAtom[1])
				};
				result.add(elementArray);
				// Removing the matched entry keeps it out of the leftovers appended below; the
				// break leaves the loop before its iterator is used again after the removal.
				thisAtoms.remove(thisAtom);
				found = true;
				break;
			}
			if (!found) {
				result.add(otherAtom);
			}
		}
		result.addAll(thisAtoms);

		// Each pair becomes an element looked up by symbol in the data service, wrapped in a
		// MultipleElement when its count exceeds 1.
		List<Element> resultElements = new ArrayList<Element>();
		for (Object[] elementArray : result) {
			if ((Integer)elementArray[1] > 1) {
				Element e = ComponentManager.getBiologicalDataService().getElement((String)elementArray[0], false, false);
				resultElements.add(ComponentManager.getDomainObjectFactory().createMultipleElement(e, (Integer)elementArray[1]));
			} else {
				resultElements.add(ComponentManager.getBiologicalDataService().getElement((String)elementArray[0], false, false));
			}
		}

		return ComponentManager.getDomainObjectFactory().createComposedElement(resultElements);
	}

	/**
	 * Returns a new composed element with this element's counts minus the argument's, in this
	 * element's order. A symbol whose count would drop to 0 or below is left out, and symbols
	 * found only in the argument are ignored. Example: C2H6O minus H2O gives C2H4.
	 */
	@Override
	public Element substract(Element element) {
		List<Object[]> result = new ArrayList<Object[]>();

		List<Object[]> thisAtoms = new ArrayList<Object[]>();
		List<Object[]> otherAtoms = new ArrayList<Object[]>();
		for (Element _element : this.getElements()) {
			Object[] elementArray = new Object[]{
					_element.getSymbol(),
					(_element instanceof MultipleElement ? ((MultipleElement) _element).getAmount() : 1)
			};
			thisAtoms.add(elementArray);
		}
		if (element instanceof ComposedElement) {
			for (Element _element : ((ComposedElement) element).getElements()) {
				Object[] elementArray = new Object[]{
						_element.getSymbol(),
						(_element instanceof MultipleElement ? ((MultipleElement) _element).getAmount() : 1)
				};
				otherAtoms.add(elementArray);
			}
		} else {
			Object[] elementArray = new Object[]{
					element.getSymbol(),
					(element instanceof MultipleElement ? ((MultipleElement) element).getAmount() : 1)
			};
			otherAtoms.add(elementArray);
		}

		for (Object[] thisAtom : thisAtoms) {
			boolean found = false;
			for (Object[] otherAtom : otherAtoms) {
				if (!thisAtom[0].equals(otherAtom[0])) continue;
				// Only a strictly larger count survives, so equal counts remove the symbol.
				if ((Integer) thisAtom[1] > (Integer) otherAtom[1]) {
					Object[] elementArray = new Object[]{
							otherAtom[0],
							((Integer) thisAtom[1] - (Integer) otherAtom[1])
					};
					result.add(elementArray);
				}
				found = true;
				break;
			}
			if (!found) {
				result.add(thisAtom);
			}
		}

		List<Element> resultElements = new ArrayList<Element>();
		for (Object[] elementArray : result) {
			if ((Integer)elementArray[1] > 1) {
				Element e = ComponentManager.getBiologicalDataService().getElement((String)elementArray[0], false, false);
				resultElements.add(ComponentManager.getDomainObjectFactory().createMultipleElement(e, (Integer)elementArray[1]));
			} else {
				resultElements.add(ComponentManager.getBiologicalDataService().getElement((String)elementArray[0], false, false));
			}
		}

		return ComponentManager.getDomainObjectFactory().createComposedElement(resultElements);
	}

	public Double getDBE() {
		return this.dbe;
	}

	@Override
	public List<Element> getElements() {
		return this.elements;
	}

	@Override
	public void setElements(List<Element> elements) {
		this.elements = elements;
	}

	@Override
	public String getSequence() {
		return sequence;
	}

	@Override
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

    /**
     * The value 0 is what updateDBE of an enclosing composed element uses; setValence ignores its
     * argument.
     */
    @Override
    public Integer getValence() {
        return 0;
    }

    @Override
    public void setValence(Integer valence) {
    }

	/**
	 * Returns the stored sequence, which is null until one is set.
	 */
	@Override
	public String toString() {
		return sequence;
	}

	/**
	 * Gives the clone its own ArrayList, built by CloningUtils from this element's components.
	 */
	@Override
	protected void cloneCollections(Object clonePrototype)
			throws UnableToCloneException {
		((DefaultComposedElement) clonePrototype).setElements(
				(List) CloningUtils.cloneCollection(elements, ArrayList.class)
		);			
	}

	@Override
	protected Object getClonePrototype() {
		return new DefaultComposedElement();
	}
	

}
