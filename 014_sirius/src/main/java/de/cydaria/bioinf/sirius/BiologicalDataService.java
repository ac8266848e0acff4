/*
 * Looks up chemical elements in the pool held by a deserialized instance, by symbol or optionally
 * by name, and returns either the pooled objects or clones made by the domain object factory. List
 * requests pass each entry through getElement. When a lookup that allows other properties finds no
 * direct match, getElement parses the text as a formula into a composed element. Factory calls go
 * through ComponentManager, so its startup must have created the factory first.
 */
package de.cydaria.bioinf.sirius;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.domainobjects.ComposedElement;
import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.Element;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@XStreamAlias("BiologicalDataService")
public class BiologicalDataService
{

	protected List<Element> elementsPool = new ArrayList<Element>();

    public List<Element> getElements(List symbols)
    {
        return getElements(symbols, false, true);
    }

    public List<Element> getElements()
    {
        return getElements(true);
    }

    public List<Element> getElements(boolean shouldClone)
    {
        if (!shouldClone)
        {
            // Hands out the live pool list itself, so any change the caller makes alters what
            // every later lookup sees.
            return elementsPool;
        }

        List<Element> elements = new ArrayList<Element>();
        Iterator<Element> iter = elementsPool.iterator();
        while (iter.hasNext())
        {
            elements.add(ComponentManager.getDomainObjectFactory().clone(iter.next()));
        }

		return elements;
	}


    /**
     * Entries that match nothing are skipped, so the result can be shorter than properties; with
     * shouldTryOtherProperties true nothing is skipped, because getElement then returns a composed
     * element.
     */
    public List<Element> getElements(List properties, boolean shouldTryOtherProperties, boolean shouldClone)
    {
        List<Element> elements = new ArrayList<Element>();

        Iterator iter = properties.iterator();
        while (iter.hasNext())
        {
            String property = (String)iter.next();
            Element clonedElement = getElement(property, shouldTryOtherProperties, shouldClone);
            if (clonedElement != null)
            {
                elements.add(clonedElement);
            }
        }

		return elements;
	}
	
	/**
	 * Symbols are matched by symbol only and cloned; a count above 1 wraps the clone, so C with 6
	 * becomes a multiple element of amount 6, any other count adds the bare clone, and unknown
	 * symbols are dropped.
	 */
	public List<Element> getElements(Decomposition composition) {
		List<Element> elements = new ArrayList<Element>();
		
		Iterator<String> symbols = composition.names();
		while (symbols.hasNext()) {
			String symbol = symbols.next();
			Element clonedElement = getElement(symbol, false, true);
			if (clonedElement != null) {
				int amount = composition.getAmount(symbol);
				if (amount > 1) {
					elements.add(ComponentManager.getDomainObjectFactory().createMultipleElement(clonedElement, amount));
				} else {
					elements.add(clonedElement);
				}
			}
		}
		return elements;
	}
	
    public List<Double> getMasses(List symbols, int index)
    {
        List<Double> masses = new ArrayList<Double>();

        Iterator iter = symbols.iterator();
        while (iter.hasNext())
        {
            String symbol = (String)iter.next();
            // Reads the pooled instance without cloning; unknown symbols are skipped, so masses
            // can fall out of step with symbols by position.
            Element element = getElement(symbol, false, false);

            if (element != null)
            {
                masses.add(new Double(element.getMass(index)));
            }
        }

		return masses;
	}


    public Element getElement(String property, boolean shouldTryOtherProperties, boolean shouldClone)
    {
        Element foundElement = null;

        Iterator iterator = elementsPool.iterator();
        while (iterator.hasNext())
        {
            Element element = (Element)iterator.next();
            if (property.equals(element.getSymbol()) || (shouldTryOtherProperties && property.equals(element.getName())))
            {
                if (shouldClone)
                {
                    foundElement = ComponentManager.getDomainObjectFactory().clone(element);
                }
                else
                {
                    foundElement = element;
                }
                break;
            }

        }

        if (foundElement == null && shouldTryOtherProperties)
        {
            List<Element> multipleElements = new ArrayList<Element>();

            // Each match is an uppercase letter, any lowercase letters, then any digits: "H2O"
            // gives "H2" and "O", and characters that fit no match, such as parentheses, are
            // passed over.
            Pattern symbolAndAmount = Pattern.compile("[A-Z]+?[a-z]*\\d*");
			
            Matcher m = symbolAndAmount.matcher(property);
            while (m.find())
            {
                String subsequence = m.group();
                //the rightmost character that isn't a digit ends the symbol; the digits after it are the amount
                for (int i = subsequence.length() - 1 ; i >= 0; i--)
                {
                    if (!Character.isDigit(subsequence.charAt(i)))
                    {
                        String symbol = subsequence.substring(0, i + 1);
                        // Symbol-only lookup, so parsing never recurses; a piece with an unknown
                        // symbol is dropped and the loop moves on to the next match.
                        Element clonedElement = getElement(symbol, false, true);
                        if (clonedElement == null)
                        {
                            break;
                        }
                        Integer amount = null;
                        if (i == subsequence.length() - 1)
                        {
                            amount = new Integer(1);
                        }
                        else
                        {
                            // For "H2" this yields 2; a digit run too large for an int makes
                            // parseInt throw NumberFormatException to the caller.
                            amount = Integer.parseInt(subsequence.substring(i + 1));
                        }

                        if (amount.intValue() == 1)
                        {
                            multipleElements.add(clonedElement);
                        }
                        else
                        {
                            multipleElements.add(ComponentManager.getDomainObjectFactory().createMultipleElement(clonedElement, amount));
                        }

                        break;
                    }
                }

            }

            // Built even when no piece matched, so with shouldTryOtherProperties true this method
            // never returns null; "H2O" becomes an element named H2O made of two H and one O.
            foundElement = ComponentManager.getDomainObjectFactory().createComposedElement(multipleElements, property);
            ((ComposedElement)foundElement).updateIsotopeDistribution();
        }

		return foundElement;
	}
}
