/*
 * One candidate composition, held as counts per element symbol, with lookup by symbol, a total
 * count and additions to counts.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import java.util.Iterator;
import java.util.Map;

public interface Decomposition {

	public Map<String, Integer> getAmounts();

	public void setAmounts(Map<String, Integer> amounts);

	public int getAmount(String symbol);

	public int getTotalAmount();

	public int addAmount(String symbol, Integer amount);

	public Iterator<String> names();

}
