package de.cydaria.bioinf.sirius.domainobjects;

/**
 * The DecompositionAlphabetBoundaries defines the minimal and the maximal amount of atoms
 */
public interface DecompositionAlphabetBoundaries {

	/**
	 * get the maximal amount
	 * @param symbol
	 * @return
	 */
	public int getMaximum(String symbol);

	/**
	 * get the minimal amount
	 * @param symbol
	 * @return
	 */
	public int getMinimum(String symbol);

}
