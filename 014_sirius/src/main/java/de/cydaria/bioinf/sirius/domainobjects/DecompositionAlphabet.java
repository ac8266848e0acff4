package de.cydaria.bioinf.sirius.domainobjects;

import java.util.List;

/**
 * DecompositionAlphabet consists of one or more alphabet symbols, 
 * that is the names of the atoms (Hydrogen, Nitrogen etc)
 * and their masses.
 */
public interface DecompositionAlphabet {

	/**
	 * Keys for sort(int). PolymerSumFormulaRunTask sorts by MASS_TYPE before building each
	 * decomposer.
	 */
	public static final int MASS_TYPE = 1;
	public static final int NAME_TYPE = 2;
	
	public List<String> getNames();
	public void setNames(List<String> names);
	public String getName(int index);
	public int size();
	
	public List<Double> getMasses();
	public void setMasses(List<Double> masses);
	public Double getMass(int index);

	public void sort(int type);
	
	public Object clone();
	
}
