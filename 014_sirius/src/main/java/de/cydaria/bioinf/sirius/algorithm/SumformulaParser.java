/*
 * Parses a sum formula such as "C6H12O6" into a composed element that holds one counted element
 * per symbol occurrence. Each symbol is checked against the element list of the biological data
 * service. The result is ordered by the project's atom order. Null input or any unknown symbol
 * gives a composed element with a null element list, and composedElementExists treats that, or an
 * empty list, as invalid.
 */
package de.cydaria.bioinf.sirius.algorithm;

import de.cydaria.bioinf.sirius.BiologicalDataService;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.ComposedElement;
import de.cydaria.bioinf.sirius.domainobjects.DefaultComposedElement;
import de.cydaria.bioinf.sirius.domainobjects.DefaultElement;
import de.cydaria.bioinf.sirius.domainobjects.DefaultMultipleElement;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.MultipleElement;

import java.util.ArrayList;
import java.util.List;

public class SumformulaParser {
	
	/**
	 * Scans one character at a time. An uppercase letter closes the pending symbol and starts a
	 * new one, a lowercase letter extends it, digits add to its count, and any other character is
	 * ignored. For "CH4", reading H flushes C with count 1, and the end flushes H with count 4.
	 * Repeated symbols, as in "CH3CH3", become separate entries and are not summed.
	 */
	public static ComposedElement parse(String sumformula) {
		StringBuffer element = new StringBuffer();
		StringBuffer number = new StringBuffer();
		
		List<Element> ellist = new ArrayList<Element>();
		
		if (sumformula==null) {
			ComposedElement cel = new DefaultComposedElement(null);
			return cel;
		}

		for (int i=0; i<sumformula.length(); i++) {
		
			char c = sumformula.charAt(i);
			
			if (Character.isUpperCase(c)) {
				if (element.length() != 0) {
					Element el = new DefaultElement(element.toString());
					if (!elementExists(el)) {
						ComposedElement cel = new DefaultComposedElement(null);
						return cel;
					}
					if (number.length() != 0) {
						// A digit run too long for an int makes parseInt throw
						// NumberFormatException.
						int amount = Integer.parseInt(number.toString());
						MultipleElement mel = new DefaultMultipleElement(new DefaultElement(element.toString()), amount);
						ellist.add(mel);
					} else {
						MultipleElement mel = new DefaultMultipleElement(new DefaultElement(element.toString()), 1);
						ellist.add(mel);
					}
				}
				// Digits before the first uppercase letter are discarded here, so "2H" parses like
				// "H".
				element.delete(0, element.length());
				number.delete(0, number.length());
				element.append(c);
			} else if (Character.isLowerCase(c)) {
				element.append(c);
			} else if (Character.isDigit(c)) {
				number.append(c);
			}
		}
		
		// The last symbol has no uppercase letter after it to flush it, so it is handled here.
		if (element.length() != 0) {
			Element el = new DefaultElement(element.toString());
			if (!elementExists(el)) {
				ComposedElement cel = new DefaultComposedElement(null);
				return cel;
			}
			if (number.length() != 0) {
				int amount = Integer.parseInt(number.toString());
				MultipleElement mel = new DefaultMultipleElement(new DefaultElement(element.toString()), amount);
				ellist.add(mel);
			} else {
				MultipleElement mel = new DefaultMultipleElement(new DefaultElement(element.toString()), 1);
				ellist.add(mel);
			}
		}
		List<String> atomsOrderInChemicalSequence = ComponentManager.getProjectSettings().getAtomsOrderInChemicalSequence();
		ComposedElement cel = new DefaultComposedElement(ellist);
		cel.updateSequence(atomsOrderInChemicalSequence);
			
		return cel;
	}
	
	/**
	 * Compares the symbol case-sensitively with each known element symbol and keeps scanning after
	 * a match.
	 */
	private static boolean elementExists(Element el) {
		BiologicalDataService biodata = ComponentManager.getBiologicalDataService();
		List<Element> checklist = biodata.getElements(false);
		boolean check = false;
		
		for (int i=0; i<checklist.size(); i++) {
			String elsymb = el.getSymbol();
			String checksymb = checklist.get(i).getSymbol();
			if (elsymb.equals(checksymb)) 
				check = true;
		}
	
		return check;		
	}

	/**
	 * True only when parsing gives a non-null, non-empty element list, so null, empty and
	 * unknown-symbol formulas all give false.
	 */
	public static boolean composedElementExists(String sumformula) {
		ComposedElement cel = SumformulaParser.parse(sumformula);
		
		boolean check = false;
		
		if (cel.getElements()!=null && cel.getElements().size() > 0)
			check = true;
		
		return check;
	}
	
}
